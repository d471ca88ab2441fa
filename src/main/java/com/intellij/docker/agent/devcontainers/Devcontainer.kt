package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.mapJsonTo
import com.intellij.docker.agent.util.toJson

/**
 * A container created from a devcontainer.json.
 */
class Devcontainer(val agentContainer: DockerAgentContainer) {
  /**
   * The JSON config file that `DEVCONTAINER_CONFIG_PATH` names in the container.
   */
  data class Config(val connectionParams: Map<String, String> = emptyMap()) {
    companion object {
      fun decodeFromString(text: String): Config = text.mapJsonTo()

      fun encodeToString(config: Config): String = toJson(config)
    }
  }
}
