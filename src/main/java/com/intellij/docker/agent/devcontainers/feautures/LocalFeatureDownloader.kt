package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.i18n.DockerAgentBundle
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves features from local sources under the working dir;
 * the feature path is its namespace followed by its id, e.g.
 * ```
 * section1/feature-id
 * section1/feature-id/devcontainer-feature.json
 * ```
 */
internal class LocalFeatureDownloader(feature: DevcontainerFeature, workingDir: Path, proxy: DevcontainerDataExchangeProxy) :
  DevcontainerFeatureDownloader(feature, workingDir, proxy) {

  override suspend fun downloadAndExtract(): Path? {
    // Namespace and id are joined with no separator between them. Each '/' becomes the platform
    // separator.
    val localPath = (feature.ref.namespace + feature.ref.id)
      .split("/").joinToString(File.separator)
    val local = Path.of(workingDir.toString(), localPath)
    // A missing path is reported through the proxy and yields null instead of throwing.
    if (!Files.exists(local)) {
      proxy.error(DockerAgentBundle.message("devcontainers.feature.can.t.be.found", local))
      return null
    }

    return local
  }

}
