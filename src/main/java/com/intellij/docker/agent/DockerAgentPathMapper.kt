package com.intellij.docker.agent

/**
 * Maps a local path to the Docker host's, for bind-mount sources.
 */
fun interface DockerAgentPathMapper {
  fun toDockerHostPath(localPath: String): String
}
