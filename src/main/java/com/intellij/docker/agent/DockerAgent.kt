package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.InspectImageResponse
import com.intellij.docker.agent.cli.DockerCliFacade
import java.util.concurrent.CompletableFuture

/**
 * A Docker engine, reached both through docker-java and through the docker CLI.
 */
interface DockerAgent {
  val dockerClient: DockerClient

  val cliFacade: DockerCliFacade

  /**
   * The image with this id or tag, or null when the engine has no such image.
   */
  fun findImageByIdOrTag(imageIdOrTag: String): Result<InspectImageResponse?>

  fun asyncPullImage(repositoryConfig: DockerAgentRepositoryConfig): CompletableFuture<Unit>

  /**
   * All containers of the engine, running or not.
   */
  fun obtainContainers(): Result<List<DockerAgentContainer>>

  fun createDeployment(config: DockerAgentDeploymentConfig, pathMapper: DockerAgentPathMapper): DockerAgentDeployment
}
