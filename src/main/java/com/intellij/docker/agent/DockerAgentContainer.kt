package com.intellij.docker.agent

import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerPortBinding
import java.io.InputStream
import java.util.concurrent.CompletableFuture

interface DockerAgentContainer {
  val containerId: String

  val containerLabels: Map<String, String>

  /**
   * Read from the engine at each access; null when the engine no longer knows the container.
   */
  val containerAdditionalData: DockerAgentContainerAdditionalData?

  /**
   * The engine's tar archive of [path].
   */
  fun copyArchiveFromContainer(path: String): CompletableFuture<InputStream>

  /**
   * Writes [content] as the file [path]; done when it returns.
   */
  fun copyContentToContainer(content: ByteArray, path: String)
}

/**
 * [portBindings] are the published ports with the host ports the engine gave.
 */
class DockerAgentContainerAdditionalData(
  val portBindings: List<DockerPortBinding>,
  val envVars: List<DockerEnvVar>,
  val user: String?,
)

val DockerAgentContainer.hasRootUser: Boolean
  get() = containerAdditionalData?.user?.let { it.isEmpty() || it == "root" || it == "0" } ?: false
