/*
 * Jackson model of devcontainer.json, in which unset keys stay null and are left out when written
 * back. The keys features, service, dockerComposeFile and runServices map to other property names.
 * appPort, dockerComposeFile and build.cacheFrom accept a single value as a one-element list, so
 * "appPort": "3000" reads as ["3000"]. features and postStartCommand are read by custom
 * deserializers.
 */
package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeatureSet
import com.intellij.docker.agent.settings.DockerMount

/**
 * The content of devcontainer.json, read with `DevcontainerFeature.jsonMapper`.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class DevcontainerJsonModel(
  val name: String? = null,
  val image: String? = null,
  val dockerFile: String? = null,
  val build: Build? = null,
  @JsonFormat(with = [JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY])
  val appPort: List<String>? = null,
  val runArgs: List<String>? = null,
  val mounts: List<DockerMount>? = null,
  val workspaceMount: DockerMount? = null,
  val overrideCommand: Boolean? = null,
  @JsonProperty("features")
  @JsonDeserialize(using = FeatureListDeserializer::class)
  val featureSet: DevcontainerFeatureSet? = null,
  val shutdownAction: ShutdownAction? = null,
  @JsonDeserialize(using = LifecycleScriptDeserializer::class)
  val postStartCommand: LifecycleScript? = null,
  val remoteEnv: Map<String, String>? = null,
  val containerUser: String? = null,
  val containerEnv: Map<String, String>? = null,
  val init: Boolean? = null,
  val privileged: Boolean? = null,
  val capAdd: List<String>? = null,
  val securityOpt: List<String>? = null,
  @JsonProperty("service")
  val dockerComposeService: String? = null,
  @JsonProperty("dockerComposeFile")
  @JsonFormat(with = [JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY])
  val dockerComposeFiles: List<String>? = null,
  @JsonProperty("runServices")
  val dockerComposeRunServices: List<String>? = null,
) {
  @JsonInclude(JsonInclude.Include.NON_NULL)
  data class Build(
    val dockerfile: String? = null,
    val args: Map<String, String>? = null,
    val target: String? = null,
    @JsonFormat(with = [JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY])
    val cacheFrom: List<String>? = null,
  )

  /**
   * Entry names are lowercase to match the JSON strings exactly; the same names are written as the
   * shutdown action label and compared as text when the container shuts down.
   */
  @Suppress("EnumEntryName")
  enum class ShutdownAction {
    /**
     * Any action other than stopContainer or stopCompose, such as none, leaves the container
     * running.
     */
    none,
    stopContainer,
    stopCompose
  }

  /**
   * A lifecycle command such as postStartCommand: a string runs in a shell, an array runs as is,
   * an object holds named commands of either kind.
   */
  data class LifecycleScript(val commands: List<Command>) {
    /**
     * With useShell the parts are joined with spaces and run through sh -c, otherwise they run as
     * one argument array; name is null for unnamed commands.
     */
    data class Command(val name: String?, val useShell: Boolean, val command: List<String>)
  }
}
