package com.intellij.docker.agent.events

sealed class DockerEvent {
  sealed class Image : DockerEvent() {
    /**
     * An image was built or tagged.
     */
    data class Tag(val imageId: String) : Image()
  }
}
