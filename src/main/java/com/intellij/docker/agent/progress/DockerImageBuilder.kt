package com.intellij.docker.agent.progress

fun interface DockerImageBuilder {
  /**
   * Builds the image and returns its id.
   */
  suspend fun build(): String
}
