package com.intellij.docker.agent

import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface DockerAgentDeployment {
  /**
   * Deploys the config's image or Dockerfile; [imageBuilder] replaces the default Dockerfile build.
   */
  suspend fun deploy(imageBuilder: DockerImageBuilder?): DockerAgentApplication.ContainerUpdateResult

  fun deployAsync(imageBuilder: DockerImageBuilder?): CompletableFuture<DockerAgentApplication.ContainerUpdateResult>

  /**
   * In the coroutine context of [deploy], prints the deployment's progress to [pipe] under [displayName].
   */
  class DeployTtyPrinter(val displayName: String?, val pipe: DockerTerminalPipe.WithTty?) :
    AbstractCoroutineContextElement(DeployTtyPrinterKey)

  object DeployTtyPrinterKey : CoroutineContext.Key<DeployTtyPrinter>
}
