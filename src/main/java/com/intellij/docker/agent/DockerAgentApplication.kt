package com.intellij.docker.agent

interface DockerAgentApplication {
  interface ContainerUpdateResult {
    val imageId: String

    /**
     * Null when only the image was built or pulled.
     */
    val newAgentContainer: DockerAgentContainer?
  }
}
