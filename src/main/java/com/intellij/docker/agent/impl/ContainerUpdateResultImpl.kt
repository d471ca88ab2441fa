/*
 * Holds the outcome of an image update: the image id is fixed at construction, while the new agent
 * container stays null until `setNewAgentContainer` stores one.
 */
package com.intellij.docker.agent.impl

import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.progress.DockerImageBuilder

internal class ContainerUpdateResultImpl(override val imageId: String) : DockerAgentApplication.ContainerUpdateResult {
  private var container: DockerAgentContainer? = null

  override val newAgentContainer: DockerAgentContainer?
    get() = container

  fun setNewAgentContainer(container: DockerAgentContainer?) {
    this.container = container
  }
}

/**
 * The receiver string becomes the image id, and the context is not read.
 */
@Suppress("UNUSED_PARAMETER")
internal fun String.toDeployResult(context: DockerAgentContext): DockerAgentApplication.ContainerUpdateResult =
  ContainerUpdateResultImpl(this)

/**
 * Returns whatever id the given builder produces.
 */
internal suspend fun buildImage(builder: DockerImageBuilder): String = builder.build()
