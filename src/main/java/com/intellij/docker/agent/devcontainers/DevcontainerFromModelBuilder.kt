package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.util.toJson
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Creates the container that a devcontainer.json describes.
 */
abstract class DevcontainerFromModelBuilder(val model: DevcontainerJsonModel) {
  abstract suspend fun createContainer(
    agent: DockerAgent,
    devcontainerDir: File,
    labels: Map<String, String>,
    pathMapper: DockerAgentPathMapper,
    contextDir: File,
  ): DockerAgentContainer

  /**
   * A compose file (JSON, which compose reads as YAML) that gives the model's service the labels and
   * published ports of [toDeploymentConfig] and, unless `overrideCommand` is false, a command that
   * keeps it running.
   */
  @Suppress("UNUSED_PARAMETER")
  fun createTempOverrideFile(contextDir: File, model: DevcontainerJsonModel, labels: Map<String, String>, pathMapper: DockerAgentPathMapper): Path {
    val service = checkNotNull(model.dockerComposeService) { "Cannot find compose service in the model" }
    // The service keeps its own image: the one named here only lets the deployment config be made.
    val config = model.copy(image = service).toDeploymentConfig(contextDir, labels, contextDir)
    val override = buildMap<String, Any> {
      put("labels", config.labels.associate { it.key to it.value })
      put("ports", config.portBindings.map { it.toComposePort() })
      config.entrypoint?.let { put("entrypoint", it) }
      config.command?.let { put("command", it) }
    }
    val file = Files.createTempFile(contextDir.toPath(), "devcontainer-compose-override-", ".json")
    // Compose interpolates `$` in every value; `$$` keeps it literal.
    Files.writeString(file, toJson(mapOf("services" to mapOf(service to override))).replace("$", "$$"))
    return file
  }

  private fun DockerPortBinding.toComposePort(): String =
    listOfNotNull(hostIp, hostPort?.toString() ?: hostIp?.let { "" }, containerPort.toString()).joinToString(":")

  companion object {
    val logger: Logger = LoggerFactory.getLogger(DevcontainerFromModelBuilder::class.java)

    /**
     * Arguments of `/bin/sh` that keep the container running until it is stopped.
     */
    val DEFAULT_OVERRIDE_COMMAND: Array<String> =
      arrayOf("-c", "echo Container started\ntrap \"exit 0\" 15\nwhile sleep 1 & wait \$!; do :; done")
  }
}
