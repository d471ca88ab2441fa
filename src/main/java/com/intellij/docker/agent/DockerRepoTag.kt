package com.intellij.docker.agent

/**
 * An image reference `repository[:tag]`; a colon before the last `/` belongs to a registry port.
 */
data class DockerRepoTag(val repository: String, val tag: String) {
  fun toAgentRepositoryConfig(): DockerAgentRepositoryConfig = DockerAgentRepositoryConfig(repository, tag)

  companion object {
    fun fromString(text: String): DockerRepoTag {
      val colon = text.lastIndexOf(':')
      return if (colon > text.lastIndexOf('/')) DockerRepoTag(text.substring(0, colon), text.substring(colon + 1))
      else DockerRepoTag(text, "latest")
    }
  }
}

data class DockerAgentRepositoryConfig(val repository: String, val tag: String) {
  override fun toString(): String = "$repository:$tag"
}
