/*
 * Binds one engine address to both a docker-java client and a docker CLI facade, and owns the
 * coroutine scope in which pulls and deployments run. Lookups and listings return Result values,
 * with cancellation rethrown by `safeCatching`. Pulls return a CompletableFuture tied to that
 * scope. Every deployment shares the single context built here.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.InspectImageResponse
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.DockerAgentRepositoryConfig
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.agent.util.safeCatching
import java.net.URI
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.future

/**
 * The agent of the engine at [dockerHost] (e.g. `unix:///var/run/docker.sock`): docker-java over the
 * zerodep transport, and the `docker` CLI with `DOCKER_HOST` set to the same engine.
 * [eventListener] receives the events that the agent itself raises.
 */
class DockerAgentImpl(
  dockerHost: URI,
  private val eventListener: (DockerEvent) -> Unit = {},
) : DockerAgent {
  // The host comes from the constructor, while the remaining client settings come from the default
  // config builder; the zerodep transport reuses the config's host and SSL settings.
  override val dockerClient: DockerClient =
    DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(dockerHost.toString()).build().let { config ->
      DockerClientImpl.getInstance(config, ZerodepDockerHttpClient.Builder().dockerHost(config.dockerHost).sslConfig(config.sslConfig).build())
    }

  // Setting `DOCKER_HOST` makes the CLI talk to the same engine as the client.
  override val cliFacade: DockerCliFacade = DockerCliFacade { Cli("docker", mapOf("DOCKER_HOST" to dockerHost.toString())) }

  // SupervisorJob keeps one failed task from cancelling the other tasks in the scope; work runs on
  // the IO dispatcher.
  private val context = DockerAgentContext(this, dockerClient, CoroutineScope(SupervisorJob() + Dispatchers.IO))

  // A missing image is a success holding null, while other errors become a failed Result.
  override fun findImageByIdOrTag(imageIdOrTag: String): Result<InspectImageResponse?> = safeCatching {
    try {
      dockerClient.inspectImageCmd(imageIdOrTag).exec()
    }
    catch (_: NotFoundException) {
      null
    }
  }

  // The repository config's string form is the image reference, and the pull output is discarded
  // through `TtySink.NULL`.
  override fun asyncPullImage(repositoryConfig: DockerAgentRepositoryConfig): CompletableFuture<Unit> = context.scope.future {
    context.pullImage(repositoryConfig.toString(), TtySink.NULL, null)
  }

  override fun obtainContainers(): Result<List<DockerAgentContainer>> = safeCatching {
    // `showAll` includes stopped containers, and null labels become an empty map.
    dockerClient.listContainersCmd().withShowAll(true).exec().map { DockerAgentContainerImpl(dockerClient, it.id, it.labels.orEmpty()) }
  }

  override fun createDeployment(config: DockerAgentDeploymentConfig, pathMapper: DockerAgentPathMapper): DockerAgentDeployment =
    DockerAgentDeploymentImpl(context, config, pathMapper)

  // Passes events that the agent raises itself straight to the listener given at construction.
  fun processSyntheticEvent(event: DockerEvent) {
    eventListener(event)
  }
}
