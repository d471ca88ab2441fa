/*
 * Builds Docker images that add devcontainer features on top of a user image. createImages copies
 * each feature's install script and a generated wrapper into a temp folder, then builds a FROM
 * scratch base image holding them. It then either builds the user's Dockerfile or pulls the named
 * user image, and writes a substituted Dockerfile into the context folder that copies the scripts
 * from the base image and runs each wrapper. Feature configs read from the user image's metadata
 * label are merged into the returned model. cleanup deletes the temp folder and the substituted
 * Dockerfile, and is meant to run after the build.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.Companion.FEATURE_INSTALL_SCRIPT
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.Companion.SUBSTITUTED_DOCKER_FILE
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.FeatureConfig
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.impl.DockerDefaultImageBuilder
import kotlinx.coroutines.future.await
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class DevcontainerFeatureBuilder(
  private val contextDir: File,
  private val agent: DockerAgent,
  private val model: DevcontainerJsonModel,
  private val proxy: DevcontainerDataExchangeProxy,
) {
  /**
   * Builds a RemoteProxy from the output handler found in the given coroutine context, so messages
   * and errors go to that handler.
   */
  constructor(
    contextDir: File,
    coroutineContext: CoroutineContext,
    agent: DockerAgent,
    model: DevcontainerJsonModel
  ) : this(contextDir, agent, model, DevcontainerDataExchangeProxy.RemoteProxy(DevcontainerDataExchangeProxy.getCurrOutputHandler(coroutineContext)))

  /**
   * Set by createBaseImageFiles, which createImages calls before any path is built from it.
   */
  private var tempPath: Path? = null

  private var substitutedDockerFile: Path? = null


  suspend fun createImages(): DevcontainerJsonModel {
    // With a null or empty feature list the model is returned unchanged, nothing is built and
    // cleanup has nothing to delete.
    model.featureSet?.features?.takeIf { it.isNotEmpty() } ?: return model
    createBaseImageFiles()
    val baseDockerFile = Path.of(tempPath.toString(), BASE_DOCKERFILE).toFile()

    // The base image is built before the user branch is chosen, so it still exists when the
    // missing-option or missing-file errors below return early.
    val baseImageName = getBaseImageName()
    createImage(baseImageName, baseDockerFile)

    val userImage = model.featureSet?.userImage
    val userDockerFile = model.featureSet?.userDockerFile
    if (userImage == null) {
      if (userDockerFile == null) {
        proxy.error(DockerAgentBundle.message("devcontainers.feature.missing.image.dockerfile.options"))
        return model
      }
      val userDockerFilePath = Path.of(contextDir.path, userDockerFile)
      if (!Files.exists(userDockerFilePath)) {
        proxy.error(DockerAgentBundle.message("devcontainer.features.user.docker.file.is.not.found", userDockerFile))
        return model
      }

      // compute image name from @Dockerfile.
      val userImageName = getUserImageName(userDockerFilePath)
      // The name comes from a hash of the Dockerfile text, so any edit to that file yields a new
      // image name.
      createImage(userImageName, userDockerFilePath.toFile())

      val userImageLabels = readFeatureConfigsFromLabel(userImageName)
      createSubstitutedDockerFile(userImageName)
      return this.model.mergeConfigs(userImageLabels)
    }
    // create a Dockerfile with user & feature images.
    createSubstitutedDockerFile(userImage)

    // The image must be present locally before its labels can be inspected, so the pull comes
    // before the label read.
    pullImage(userImage)
    // get data from the label
    val userImageLabels = readFeatureConfigsFromLabel(userImage)
    return this.model.mergeConfigs(userImageLabels)
  }

  private suspend fun pullImage(userImage: String) {
    val cli = agent.cliFacade.docker()
    cli.execAsyncWithResult(
      command = mutableListOf("pull", userImage),
      stdErrListener = { proxy.error(it) }, stdOutListener = { proxy.message(it) }
    ).await()
  }

  private suspend fun readFeatureConfigsFromLabel(userImage: String): List<FeatureConfig> {
    val json = agent.cliFacade.docker().inspect("image", userImage,
                                                "index .Config.Labels \"$METADATA_LABEL\"").await()
    // Blank inspect output means the image has no metadata label, so there are no configs to
    // merge.
    if (json.isBlank()) return emptyList()
    return DevcontainerFeature.jsonMapper.readValue(json, object : TypeReference<List<FeatureConfig>>() {})
  }

  @Throws(IOException::class)
  fun cleanup() {
    // Each step does nothing when its file or folder was not written.
    substitutedDockerFile?.let { Files.deleteIfExists(it) }
    tempPath?.let { FileUtils.deleteDirectory(it.toFile()) }
  }

  /**
   * Hashes the context path followed by each feature ref in order. The same context and feature
   * list always give the same name, which lets the COPY --from in the substituted Dockerfile point
   * at the image built here.
   */
  private fun getBaseImageName() = buildString {
    append(contextDir.path)
    model.featureSet?.features?.forEach {
      append(it.ref)
    }
  }.let { "$BASE_IMAGE_PREFIX-${getHash(it)}" }

  private fun getUserImageName(userDockerfile: Path) = Files.readString(userDockerfile)
    .let { getHash(it) }
    .let { "$USER_IMAGE_PREFIX-$it" }

  /**
   * BigInteger(1, ...) reads the digest as positive, and toString(16) drops leading zeros, so a
   * digest starting with byte 0x0a yields text starting with "a", and names can be shorter than 32
   * hex digits.
   */
  private fun getHash(text: String) = MessageDigest.getInstance("MD5")
    .digest(text.toByteArray())
    .let { BigInteger(1, it).toString(16) }

  private suspend fun createImage(imageName: String, dockerFile: File) {
    proxy.message(DockerAgentBundle.message("devcontainers.feature.creating.base.image", imageName))
    val deploymentConfig = object : DockerAgentDeploymentConfig {
      override fun imageId() = imageName
      override fun dockerFilePath() = dockerFile.absolutePath
    }
    // Needs a pipe in the current coroutine context; the !! throws when there is none.
    val builder = DockerDefaultImageBuilder(DevcontainerDataExchangeProxy.getCurrPipe(coroutineContext)!!.asTtySink(), agent.dockerClient, deploymentConfig, agent)
    builder.build()
  }

  private fun createBaseImageFiles() {
    tempPath = Files.createTempDirectory("devcontainer-features-image-temp-")
    model.featureSet?.features?.forEach {
      createFeatureFiles(it)
    }

    createBaseDockerfile()
  }

  private fun createFeatureFiles(f: DevcontainerFeature) {
    val cachePath = f.cachePath
    // A feature without a cache path is reported and skipped, so no folder is created for it.
    if (cachePath == null) {
      proxy.error(DockerAgentBundle.message("devcontainers.feature.installation.data.not.found", f.ref.id))
      return
    }
    val destPath = Path.of(tempPath.toString(), f.featureFolderName)
    FileUtils.forceMkdir(destPath.toFile())

    val sourceInstallScript = Path.of(cachePath, FEATURE_INSTALL_SCRIPT)
    if (!Files.exists(sourceInstallScript)) {
      proxy.error(DockerAgentBundle.message("devcontainers.feature.install.script.is.missing", f.ref.id))
      return
    }

    // Files.copy throws if the target already exists, for example when two features share a folder
    // name.
    Files.copy(sourceInstallScript, Path.of(destPath.toString(), FEATURE_INSTALL_SCRIPT))
    createInstallScriptWrapper(f, destPath)
  }

  private fun createBaseDockerfile() {
    val dockerContent = buildString {
      // The scratch image only carries files: COPY . puts every feature folder under
      // FEATURE_SETUP_DIR.
      appendLine("FROM scratch")
      append("COPY . $FEATURE_SETUP_DIR")
    }
    Files.write(Path.of(tempPath.toString(), BASE_DOCKERFILE), dockerContent.toByteArray())
  }

  private fun createInstallScriptWrapper(f: DevcontainerFeature, destPath: Path) {
    val scriptPath = Path.of(destPath.toString(), WRAPPER_SCRIPT)
    val script = buildString {
      appendLine("echo Installing ${f.config.id} feature...")
      // Values are single-quoted, and each inner quote becomes '\'' (close, escaped quote,
      // reopen), so it's is written as 'it'\''s'. A null value is written as the text null.
      f.getFeatureEnv()?.forEach { appendLine("export ${it.name}='${it.value?.replace("'", "'\\''")}'") }
      appendLine("chmod +x ./$FEATURE_INSTALL_SCRIPT")
      append("./$FEATURE_INSTALL_SCRIPT")
    }
    Files.write(scriptPath, script.toByteArray())
  }

  private fun getExtendedDockerContent(): String {
    return buildString {
      // Copies the scripts from the base image into the same path in the new image.
      appendLine("COPY --from=${getBaseImageName()} $FEATURE_SETUP_DIR $FEATURE_SETUP_DIR/")
      model.featureSet?.features?.forEach { f ->
        val installDir = "$FEATURE_SETUP_DIR/${f.featureFolderName}"
        appendLine()
        f.config.containerEnv?.let {
          // Each containerEnv entry becomes an unquoted ENV line placed before that feature's RUN
          // step.
          val envSection = it.map { (key, value) -> "ENV $key=$value" }.joinToString("\n")
          appendLine(envSection)
        }
        // Each feature gets its own RUN step, in list order, that makes its folder executable and
        // runs its wrapper from inside that folder.
        append(
          """
        RUN chmod -R 0755 $installDir \
        && cd $installDir \
        && chmod +x ./$WRAPPER_SCRIPT \
        && ./$WRAPPER_SCRIPT
      """.trimIndent()
        )
      }
    }
  }

  private fun createSubstitutedDockerFile(baseImageName: String) {
    val dockerfile = Path.of(contextDir.path, SUBSTITUTED_DOCKER_FILE)
    val dockerfileContent = buildString {
      append("FROM $baseImageName\n")
      append(getExtendedDockerContent())
    }
    Files.write(dockerfile, dockerfileContent.toByteArray())
    // Recorded so that cleanup can delete the generated file.
    this.substitutedDockerFile = dockerfile
  }

  companion object {
    const val WRAPPER_SCRIPT = "devcontainer-feature-setup.sh"
    const val FEATURE_SETUP_DIR = "/tmp/jb-devcontainer-features"
    const val BASE_DOCKERFILE = "Dockerfile.features"
    const val BASE_IMAGE_PREFIX = "jb-devcontainer-features"
    const val USER_IMAGE_PREFIX = "user-dockerfile-image"
    /**
     * Label key passed to the inspect template in readFeatureConfigsFromLabel.
     */
    private const val METADATA_LABEL = "devcontainer.metadata"
  }
}
