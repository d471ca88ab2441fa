package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.i18n.DockerAgentBundle
import java.io.File
import java.nio.file.Path
import kotlin.coroutines.coroutineContext

/**
 * This function downloads features into [workingDir] and switches the model to the features dockerfile
 */
internal suspend fun DevcontainerJsonModel.setupFeatures(
  workingDir: File
): DevcontainerJsonModel = setupFeatures(
  workingDir = workingDir.toPath(),
  proxy = DevcontainerDataExchangeProxy.RemoteProxy(DevcontainerDataExchangeProxy.getCurrOutputHandler(coroutineContext))
)

internal suspend fun DevcontainerJsonModel.setupFeatures(
  workingDir: Path,
  proxy: DevcontainerDataExchangeProxy
): DevcontainerJsonModel {

  val featuresSet = featureSet
  // With no feature set or an empty one, the model is returned unchanged and nothing is
  // downloaded.
  if (featuresSet == null || featuresSet.features.isEmpty()) return this
  proxy.message(DockerAgentBundle.message("devcontainer.features.setting.up"))

  // Download features
  for (f in featuresSet.features) {
    f.downloadAndExtract(workingDir, proxy)
  }

  // compose dockerfile
  val resolvedFeatures = featuresSet.resolveDependencies()
  val resolvedFeatureSet = featuresSet.copy(
    features = resolvedFeatures,
    userImage = this.image,
    // A top-level dockerFile takes precedence over build.dockerfile.
    userDockerFile = this.dockerFile ?: this.build?.dockerfile
  )

  // The image is cleared so the build goes through the generated dockerfile. The original image
  // lives on in resolvedFeatureSet.
  return copy(
    dockerFile = DevcontainerFeature.SUBSTITUTED_DOCKER_FILE,
    build = build?.copy(dockerfile = null),
    image = null,
    featureSet = resolvedFeatureSet
  )
}

/**
 * Merges feature and supplied configs into current.
 * For details of merging see each config type it's contract section, see also [DevcontainerFeature.FeatureConfig.mergeWith]
 */
internal fun DevcontainerJsonModel.mergeConfigs(baseConfigs: List<DevcontainerFeature.FeatureConfig>): DevcontainerJsonModel {
  // Merge order is base configs, then features, then this model. Later merges have priority.
  val fc = DevcontainerFeature.FeatureConfig()
  baseConfigs.forEach { fc.mergeWith(it) }
  val features = this.featureSet
  features?.features?.forEach { feature ->
    // ignore container env for features. that's by contract
    fc.mergeWith(feature.config.copy(containerEnv = null))
  }
  // finally add the current model to merge - this should be done last to have priority by contract
  fc.mergeWith(
    DevcontainerFeature.FeatureConfig(
      init = init,
      privileged = privileged,
      capAdd = capAdd,
      securityOpt = securityOpt,
      containerEnv = containerEnv,
      mounts = mounts
    )
  )
  // Entrypoints default to an empty list. The featureSet stays null when there is none.
  return copy(
    init = fc.init,
    containerEnv = fc.containerEnv,
    mounts = fc.mounts,
    privileged = fc.privileged,
    capAdd = fc.capAdd,
    securityOpt = fc.securityOpt,
    featureSet = this.featureSet?.copy(entrypoints = fc.entrypoints ?: emptyList())
  )
}
