/*
 * Turns a devcontainer model into a deployment config and deploys it as a container.
 * `createContainer` first prepares the model's features, lets the feature builder produce images
 * and a resulting model, and converts that model with `toDeploymentConfig`. It then deploys the
 * result and cleans the builder up afterwards. `toDeploymentConfig` resolves the Dockerfile,
 * mounts and ports up front, picks a free container port for the backend, and returns a config
 * whose getters read the model lazily.
 */
package com.intellij.docker.agent.devcontainers

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Capability
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.DockerAgentSourceType
import com.intellij.docker.agent.cli.model.DockerRunCliParser
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeatureBuilder
import com.intellij.docker.agent.devcontainers.feautures.setupFeatures
import com.intellij.docker.agent.impl.CreateContainerCmdConfig
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerLabel
import com.intellij.docker.agent.settings.DockerLabelImpl
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.util.toJson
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
      // `deploy(null)` keeps the default build. Because the config is never build-only, a
      // deployment is expected to yield a container; `checkNotNull` throws if it does not.
      return checkNotNull(agent.createDeployment(config, pathMapper).deploy(null).newAgentContainer)
    }
    finally {
      // Runs even when image creation or deployment fails or is cancelled.
      featureBuilder.cleanup()
    }
  }
}

internal fun DevcontainerJsonModel.toDeploymentConfig(
  devcontainerDir: File,
  labels: Map<String, String>,
  contextDir: File
): DockerAgentDeploymentConfig {
  // `dockerFile` takes precedence over `build.dockerfile`.
  val dockerFileName = this.dockerFile ?: this.build?.dockerfile
  // Strips one leading backslash and then one slash to get a path relative to `devcontainerDir`;
  // for example, "/Dockerfile" becomes "Dockerfile". The walk then matches it against each file's
  // relative path.
  val dockerFileFullPath = dockerFileName?.removePrefix("\\")?.removePrefix("/")
  val dockerFile: File? =
    devcontainerDir.walk().firstOrNull { devcontainerDir.toPath().relativize(it.toPath()).toString() == dockerFileFullPath }

  // An image wins over a Dockerfile; with neither, this throws.
  val sourceType = if (this.image != null) DockerAgentSourceType.IMAGE.name else dockerFile?.let { DockerAgentSourceType.FILE.name }
                   ?: throw IllegalStateException("Any build args is not specified")


  val mounts: List<DockerMount> = buildList {
    this@toDeploymentConfig.mounts?.let {
      addAll(it)
    }
    workspaceMount?.let { add(it) }
  }

  // `appPort` entries that `fromString` cannot parse are silently dropped.
  val userPorts: List<DockerPortBindingImpl> =
    this.appPort?.mapNotNull { runCatching { DockerPortBindingImpl.fromString(it) }.getOrNull() }.orEmpty()

  // Parses `runArgs` into a throwaway command only to collect the container ports they bind, so
  // that the backend port avoids them.
  val portsFromRunOptions = runArgs?.let { runArgs ->
    val cmdConfig = CreateContainerCmdConfig()
    DockerRunCliParser().apply {
      setContextFolder(contextDir)
    }.parse(cmdConfig, runArgs.toTypedArray())
    cmdConfig.hostConfig?.portBindings?.bindings?.keys?.map { it.port }?.toSet()
  }.orEmpty()


  val backendAgentPort = findAvailableBackendPort(userPorts.map { it.containerPort }.toSet() + portsFromRunOptions)

  return object : DockerAgentDeploymentConfig {

    override fun isBuildImageOnly(): Boolean = false

    override fun getCustomContextFolder(): File = contextDir

    override fun getBuildArgs(): Array<DockerEnvVar>? {
      return build?.args?.map { DockerEnvVarImpl(it.key, it.value) }?.toTypedArray()
    }

    override fun getCustomBuildOptions(): Array<String> {
      return buildList {
        build?.target?.let {
          add("--target")
          add(it)
        }
        build?.cacheFrom?.takeIf { it.isNotEmpty() }?.let {
          add("--cache-from")
          add(it.joinToString(","))
        }
      }.toTypedArray()
    }

    override fun getEntrypoint(): Array<String>? {
      // Paired with `DEFAULT_OVERRIDE_COMMAND`, which holds the arguments to `/bin/sh`. There is
      // no entrypoint only when `overrideCommand` is false and no feature declares one.
      return if (overrideCommand == false && featureSet?.entrypoints.isNullOrEmpty()) null else arrayOf("/bin/sh")
    }

    override fun getCommand(): Array<String>? {
      // A feature's override command takes precedence over both `overrideCommand` and the default.
      featureSet?.getOverrideCommand()?.let {
        return it.toTypedArray()
      }
      return if (overrideCommand == false) null else DevcontainerFromModelBuilder.DEFAULT_OVERRIDE_COMMAND
    }

    // Later labels come after the caller's, and `getFullySpecifiedCreateContainerCmd` builds a map
    // in which the last value wins. So a caller label using one of these keys is overwritten.
    override fun getLabels(): Array<DockerLabel> {
      return buildList {
        addAll(super.getLabels() ?: emptyArray())
        addAll(labels.map { (key, value) -> dockerLabel(key, value) })
        // Read back by `Devcontainer.backendPort`.
        add(dockerLabel("com.intellij.devcontainer.backend.port", backendAgentPort.containerPort.toString()))
        shutdownAction?.let {
          add(dockerLabel("com.intellij.devcontainer.shutdown.action", it.name))
        }
        this@toDeploymentConfig.postStartCommand?.let {
          add(dockerLabel("com.intellij.devcontainer.on.start", toJson(it)))
        }
        this@toDeploymentConfig.remoteEnv?.let {
          // Read back, with container-env substitution, by `Devcontainer.backendEnvs`.
          add(dockerLabel("com.intellij.devcontainer.backend.envs", toJson(it)))
        }
        this@toDeploymentConfig.name?.let { add(dockerLabel("com.intellij.devcontainer.presentable.name", it)) }
      }.toTypedArray()
    }

    // These options are parsed again when the full create command is built, this time into the
    // real command.
    override fun getCustomRunOptions(): Array<String> {
      return this@toDeploymentConfig.runArgs?.toTypedArray() ?: emptyArray()
    }

    override fun getUser(): String? {
      return this@toDeploymentConfig.containerUser
    }

    override fun getEnvVars(): Array<DockerEnvVar>? {
      return this@toDeploymentConfig.containerEnv?.map { (key, value) -> DockerEnvVarImpl(key, value) }?.toTypedArray()
    }

    override fun getFile(): File? {
      return dockerFile
    }

    override fun getPortBindings(): Array<DockerPortBinding> {
      // The backend binding has no host port, so the engine assigns one, which `waitForHostPort`
      // later polls for.
      return (userPorts + backendAgentPort).toTypedArray()
    }

    override fun sourceType(): String {
      return sourceType
    }

    override fun getImageTags(): Array<String> {
      return this@toDeploymentConfig.image?.let { arrayOf(it) } ?: emptyArray()
    }

    // `CreateContainerCmdConfig` starts with a host config. `Capability.valueOf` throws on any
    // name that is not an exact enum constant, such as a misspelled one.
    override fun getContainerCmdConfig(): CreateContainerCmd {
      return super.getContainerCmdConfig().apply {
        hostConfig?.let { hostConfig ->
          hostConfig.withInit(this@toDeploymentConfig.init == true)
          hostConfig.withPrivileged(this@toDeploymentConfig.privileged == true)
          hostConfig.withSecurityOpts(this@toDeploymentConfig.securityOpt ?: emptyList())
          hostConfig.withMounts(mounts.map(DockerMount.Companion::toClientMount))
          hostConfig.withCapAdd(*(this@toDeploymentConfig.capAdd?.mapNotNull { Capability.valueOf(it) }?.toTypedArray() ?: emptyArray()))
        }
      }
    }
  }
}

private fun dockerLabel(key: String, value: String): DockerLabel {
  return DockerLabelImpl().apply {
    this.key = key
    this.value = value
  }
}

/**
 * Searches upward from 12345 for a port not in the set; for example, {12345, 12346} gives 12347.
 * The binding listens on all host interfaces.
 */
private fun findAvailableBackendPort(ports: Set<Int>): DockerPortBindingImpl {
  var port = 12345
  while (ports.contains(port)) {
    port++
  }
  return DockerPortBindingImpl().apply {
    this.containerPort = port
    hostIp = "0.0.0.0"
  }
}
