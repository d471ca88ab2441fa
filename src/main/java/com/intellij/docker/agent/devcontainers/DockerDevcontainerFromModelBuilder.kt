package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeatureBuilder
import com.intellij.docker.agent.devcontainers.feautures.setupFeatures
import java.io.File
import kotlin.coroutines.coroutineContext

/**
 * Builds the container of an image or Dockerfile devcontainer, with its features.
 */
class DockerDevcontainerFromModelBuilder(model: DevcontainerJsonModel) : DevcontainerFromModelBuilder(model) {
  override suspend fun createContainer(
    agent: DockerAgent,
    devcontainerDir: File,
    labels: Map<String, String>,
    pathMapper: DockerAgentPathMapper,
    contextDir: File,
  ): DockerAgentContainer {
    val featuresModel = model.setupFeatures(devcontainerDir)
    val featureBuilder = DevcontainerFeatureBuilder(contextDir, coroutineContext, agent, featuresModel)
    try {
      val config = featureBuilder.createImages().toDeploymentConfig(devcontainerDir, labels, contextDir)
      return checkNotNull(agent.createDeployment(config, pathMapper).deploy(null).newAgentContainer)
    }
    finally {
      featureBuilder.cleanup()
    }
  }
}
