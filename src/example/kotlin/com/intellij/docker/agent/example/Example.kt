/*
 * Command-line entry point that reaches the local Docker engine over its Unix socket and branches
 * on the first argument. The volume branch runs a command through createVolumeAndPerformCommand
 * and prints its exit code and output. The devcontainer branch reads
 * DIR/.devcontainer/devcontainer.json, picks a plain or compose builder, and creates the container
 * inside a DeployTtyPrinter context so progress reaches ConsolePipe.
 */
package com.intellij.docker.agent.example

import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.DockerComposeDevcontainerFromModelBuilder
import com.intellij.docker.agent.devcontainers.DockerDevcontainerFromModelBuilder
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.createVolumeAndPerformCommand
import java.io.File
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * `volume NAME CMD…`: runs the command on the volume (created first);
 * `devcontainer DIR`: creates the container of `DIR/.devcontainer/devcontainer.json`.
 */
fun main(args: Array<String>): Unit = runBlocking {
  val agent = DockerAgentImpl(URI("unix:///var/run/docker.sock"))
  when {
    args.size >= 3 && args[0] == "volume" -> {
      // Everything after the volume name is the command, so "volume data ls -l" uses volume "data"
      // and runs ["ls", "-l"].
      val (_, result) = agent.createVolumeAndPerformCommand(args[1], args.drop(2).toTypedArray())
      println("exit code: ${result.exitCode}")
      print(result.stdout)
      System.err.print(result.stderr)
    }
    args.size == 2 && args[0] == "devcontainer" -> {
      val dir = File(args[1], ".devcontainer")
      val model = DevcontainerFeature.jsonMapper.readValue<DevcontainerJsonModel>(File(dir, "devcontainer.json"))
      // A null or empty dockerComposeFile list selects the plain image or Dockerfile builder.
      val builder = if (model.dockerComposeFiles.isNullOrEmpty()) DockerDevcontainerFromModelBuilder(model)
      else DockerComposeDevcontainerFromModelBuilder(model)
      // Without a name in the model, the display name is DIR's own folder name, the parent of
      // .devcontainer.
      val container = withContext(DockerAgentDeployment.DeployTtyPrinter(model.name ?: dir.absoluteFile.parentFile.name, ConsolePipe)) {
        // No extra labels, an identity path mapper, and the .devcontainer folder as build context.
        builder.createContainer(agent, dir, emptyMap(), { it }, dir)
      }
      println("container: ${container.containerId}")
      container.containerAdditionalData?.portBindings?.forEach { println("port ${it.containerPort} -> ${it.hostIp}:${it.hostPort}") }
    }
    else -> {
      System.err.println("usage: volume NAME CMD... | devcontainer DIR")
      exitProcess(2)
    }
  }
}

private object ConsolePipe : DockerTerminalPipe.WithTty {
  override fun print(text: String) {
    kotlin.io.print(text)
  }

  override fun printError(text: String) {
    System.err.print(text)
  }

  /**
   * The terminal size is fixed at 80 columns by 24 rows; the console's real size is not queried.
   */
  override val terminalColumns = 80

  override val terminalRows = 24
}
