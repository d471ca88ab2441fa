/*
 * Turns docker run options into settings on a docker-java CreateContainerCmd and its HostConfig.
 * parse checks each option name against FLAGS and OPTIONS, resolves its value, and passes the pair
 * to apply, which appends to lists or overwrites single values. Relative --env-file paths start
 * from the folder given to setContextFolder, so set it before parse.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.Capability
import com.github.dockerjava.api.model.PortBinding
import com.intellij.docker.agent.impl.publish
import com.intellij.docker.agent.settings.DockerMount
import java.io.File

/**
 * Reads `docker run` options, as `--opt value` or `--opt=value`, into a [CreateContainerCmd] that
 * has a host config; an unknown option is an error.
 */
class DockerRunCliParser {
  private var contextFolder: File? = null

  /**
   * The folder that relative `--env-file` paths start from.
   */
  fun setContextFolder(folder: File?) {
    contextFolder = folder
  }

  fun parse(cmd: CreateContainerCmd, args: Array<String>) {
    var i = 0
    while (i < args.size) {
      // For example ["-p", "80:80", "--init", "-e=A=1"] gives -p the next word 80:80, --init the
      // value "true", and -e the value "A=1", the text after the first equals sign.
      val arg = args[i++]
      val name = arg.substringBefore("=")
      require(name in FLAGS || name in OPTIONS) { "Unknown docker run option: $arg" }
      val value = when {
        "=" in arg -> arg.substringAfter("=")
        name in FLAGS -> "true"
        // The next word is taken as the value even if it starts with a dash.
        i < args.size -> args[i++]
        else -> throw IllegalArgumentException("Option $name needs a value")
      }
      apply(cmd, name, value)
    }
  }

  private fun apply(cmd: CreateContainerCmd, name: String, value: String) {
    // Throws IllegalStateException when cmd has no host config.
    val host = checkNotNull(cmd.hostConfig)
    // Repeated list options such as -e, -v or --label accumulate, while --name and other single
    // values keep the last one; --cap-add "cap_net_admin" becomes NET_ADMIN, and a label without
    // "=" gets an empty value.
    when (name) {
      "-p", "--publish" -> cmd.publish(PortBinding.parse(value))
      "-e", "--env" -> cmd.withEnv(cmd.env.orEmpty().toList() + value)
      "--env-file" -> cmd.withEnv(cmd.env.orEmpty().toList() + readEnvFile(value))
      "-v", "--volume" -> host.withBinds(host.binds.orEmpty().toList() + Bind.parse(value))
      "--mount" -> host.withMounts(host.mounts.orEmpty() + DockerMount.toClientMount(DockerMount.fromString(value)))
      "-l", "--label" -> cmd.withLabels(cmd.labels.orEmpty() + (value.substringBefore("=") to value.substringAfter("=", "")))
      "--name" -> cmd.withName(value)
      "--cap-add" -> host.withCapAdd(*host.capAdd.orEmpty(), Capability.valueOf(value.uppercase().removePrefix("CAP_")))
      "--security-opt" -> host.withSecurityOpts(host.securityOpts.orEmpty() + value)
      "--privileged" -> host.withPrivileged(value.toBooleanStrict())
      "--init" -> host.withInit(value.toBooleanStrict())
      "--network" -> host.withNetworkMode(value)
      "-u", "--user" -> cmd.withUser(value)
      "-w", "--workdir" -> cmd.withWorkingDir(value)
      "--entrypoint" -> cmd.withEntrypoint(value)
      "--platform" -> cmd.withPlatform(value)
      "-h", "--hostname" -> cmd.withHostName(value)
    }
  }

  /**
   * `NAME=value` lines; blank lines and `#` comments are skipped.
   */
  private fun readEnvFile(path: String): List<String> {
    // A relative path with no context folder resolves against the process working directory,
    // because File treats a null parent as absent.
    val file = File(path).takeIf { it.isAbsolute } ?: File(contextFolder, path)
    // Lines are kept as written after trimming, with no handling of quotes.
    return file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
  }

  private companion object {
    /**
     * A flag may appear alone, meaning true, or as --flag=false.
     */
    val FLAGS = setOf("--privileged", "--init")
    val OPTIONS = setOf("-p", "--publish", "-e", "--env", "--env-file", "-v", "--volume", "--mount", "-l", "--label",
                        "--name", "--cap-add", "--security-opt", "--network", "-u", "--user", "-w", "--workdir",
                        "--entrypoint", "--platform", "-h", "--hostname")
  }
}
