/*
 * Holds the features, override install order, image, Dockerfile and entrypoint lines read from a
 * dev container config; Jackson leaves null fields out when writing it. resolveDependencies passes
 * the whole set to DevcontainerFeatureOrderResolver for install order, and getOverrideCommand
 * turns the entrypoints into shell arguments.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Combination of all features that are defined in devcontainers.json.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class DevcontainerFeatureSet(
  val features: List<DevcontainerFeature> = emptyList(),
  val overrideFeatureInstallOrder: List<String> = emptyList(),
  val userImage: String? = null,
  val userDockerFile: String? = null,
  val entrypoints: List<String> = emptyList()
) {

  fun resolveDependencies(): List<DevcontainerFeature> {
    val resolver = DevcontainerFeatureOrderResolver(this)
    return resolver.order()
  }

  @JsonIgnore
  fun getOverrideCommand(): List<String>? {
    if (entrypoints.isNotEmpty()) {
      return buildList {
        add("-c")
        add(
          """echo Container started
          trap "exit 0" 15
          ${entrypoints.joinToString("\n")}
          exec "$@"
          while sleep 1 & wait $!; do :; done""".trimIndent()
        )
        // For sh -c this "-" becomes $0, so any arguments after it form "$@" for the exec; with
        // none, the sleep loop keeps the process alive.
        add("-")
      }
    }
    else {
      return null
    }
  }
}
