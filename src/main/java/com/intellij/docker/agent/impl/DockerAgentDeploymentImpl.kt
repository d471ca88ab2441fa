/*
 * Deploys a configuration by pulling an existing image or building one, then usually creating a
 * container from it, and reports progress to a terminal sink. deploy and deployAsync both hand
 * doDeploy to an API task. doDeploy wraps runDeploy with start, success and failure messages.
 * runDeploy chooses a path from the configured source type, the build-only flag and the pull
 * policy, and attaches any new container to the result before returning it.
 */
package com.intellij.docker.agent.impl

import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.DockerAgentSourceType
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.agent.util.recoverSafeCatching
import com.intellij.docker.agent.util.safeCatching
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.coroutineContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class DockerAgentDeploymentImpl(
  private val context: DockerAgentContext,
  private val config: DockerAgentDeploymentConfig,
  private val pathMapper: DockerAgentPathMapper,
) : DockerAgentDeployment {

  init {
    LOGGER.debug("DockerAgentDeploymentImpl:<init>: {}", this)
  }

  override suspend fun deploy(imageBuilder: DockerImageBuilder?): DockerAgentApplication.ContainerUpdateResult {
    // The printer is read from the caller's coroutine context. Without one, output goes to
    // TtySink.NULL and the display name is null, so doDeploy prints no start, success or failure
    // lines.
    val printer = coroutineContext[DockerAgentDeployment.DeployTtyPrinterKey]
    val displayName = printer?.displayName
    val ttySink = printer?.pipe?.asTtySink() ?: TtySink.NULL
    return ApiTask { doDeploy(ttySink, displayName, imageBuilder) }.perform().getOrThrow()
  }

  /**
   * No printer is available here, so the null sink and a null display name are passed and nothing
   * is printed.
   */
  override fun deployAsync(imageBuilder: DockerImageBuilder?): CompletableFuture<DockerAgentApplication.ContainerUpdateResult> =
    promiseApiTask(context) {
      doDeploy(TtySink.NULL, null, imageBuilder)
    }

  private suspend fun doDeploy(
    ttySink: TtySink,
    displayName: String?,
    imageBuilder: DockerImageBuilder?,
  ): DockerAgentApplication.ContainerUpdateResult {
    if (displayName != null) {
      ttySink.coloredTtyPrintln(
        DockerAgentBundle.message("DockerAgentDeploymentImpl.deploying", displayName),
        TtySink.Colors.BLUE
      )
    }
    try {
      val result = runDeploy(ttySink, imageBuilder)
      if (displayName != null) {
        ttySink.coloredTtyPrintln(DockerAgentBundle.message("DockerAgentDeploymentImpl.deployed.successfully", displayName),
                                  TtySink.Colors.GREEN)
      }
      return result
    }
    catch (error: Exception) {
      // Cancellation gets a fixed localized message. Other messages have carriage returns removed
      // and each newline turned into CRLF, so "a\r\nb" becomes "a\nb" and then "a\r\nb", and each
      // terminal line starts at column zero.
      val errorMessage = if (error is CancellationException)
        DockerAgentBundle.message("DockerAgentDeploymentImpl.interrupted.by.user")
      else
        error.message?.replace("\r", "")?.replace("\n", "\r\n") ?: "Unknown error"
      if (displayName != null) {
        val reason = DockerAgentBundle.message("DockerAgentDeploymentImpl.failed.to.deploy", displayName, errorMessage)
        ttySink.coloredTtyPrint(reason, TtySink.Colors.RED)
      }
      // The original exception is rethrown after it is reported, so callers still see the failure.
      throw error
    }
    finally {
      // Runs on success, failure and cancellation alike, and leaves the cursor visible.
      ttySink.ttyCursorShow(true)
    }
  }

  private suspend fun runDeploy(
    ttySink: TtySink,
    imageBuilder: DockerImageBuilder?,
  ): DockerAgentApplication.ContainerUpdateResult {
    // valueOf throws IllegalArgumentException if the configured string matches no constant.
    val sourceType = DockerAgentSourceType.valueOf(config.sourceType())
    val cmdConfig = getFullySpecifiedCreateContainerCmd(config)

    if (sourceType == DockerAgentSourceType.IMAGE) {
      // Implicitly required images are pulled first, each only if needed, for the platform taken
      // from the create-container config.
      config.implicitlyRequiredImages?.let { requiredImages ->
        ttySink.coloredTtyPrintln(
          DockerAgentBundle.message("DockerAgentDeploymentImpl.checking.implicitly.required.image.dependencies",
                                    requiredImages.joinToString(", ")),
          TtySink.Colors.BLUE
        )
        requiredImages.forEach { requiredImage ->
          context.pullImageIfNeeded(
            requiredImage, ttySink, cmdConfig.platform)
        }
      }
      // Only the first configured tag is used. A null or empty tag list fails with
      // ApiTaskException.
      val imageTag = config.imageTags?.firstOrNull()
                     ?: throw ApiTaskException(DockerAgentBundle.message("DockerAgentDeploymentImpl.either.image.tag.or.id.is.required"))
      if (config.isBuildImageOnly) {
        // In build-only mode the image is only made present; no container is created.
        return context.pullImageIfNeeded(imageTag, ttySink, cmdConfig.platform)
      }
      if (config.pullImage == DockerAgentDeploymentConfig.PullImage.ALWAYS) {
        // The cast to ContainerUpdateResultImpl is what allows the new container to be attached to
        // the pull result.
        val imageDeployResult = context.pullImage(imageTag, ttySink, cmdConfig.platform) as ContainerUpdateResultImpl
        imageDeployResult.setNewAgentContainer(
          context.createContainer(imageDeployResult.imageId, ttySink, config, pathMapper, cmdConfig))
        return imageDeployResult
      }
      // The first attempt pulls only if needed. If that attempt or createContainer fails, the
      // recovery block forces a pull and creates the container again, and getOrThrow rethrows any
      // error from that retry.
      return safeCatching {
        val imageDeployResult = context.pullImageIfNeeded(imageTag, ttySink, cmdConfig.platform) as ContainerUpdateResultImpl
        imageDeployResult.setNewAgentContainer(
          context.createContainer(imageDeployResult.imageId, ttySink, config, pathMapper, cmdConfig))
        imageDeployResult
      }.recoverSafeCatching {
        val imageDeployResult = context.pullImage(imageTag, ttySink, cmdConfig.platform) as ContainerUpdateResultImpl
        imageDeployResult.setNewAgentContainer(
          context.createContainer(imageDeployResult.imageId, ttySink, config, pathMapper, cmdConfig))
        imageDeployResult
      }.getOrThrow()
    }

    // Other source types build an image, using the given builder or a default one made from the
    // sink, client, config and agent.
    val imageId: String = buildImage(imageBuilder ?: DockerDefaultImageBuilder(ttySink, context.client, config, context.agent))
    // Without configured tags, emit a synthetic tag event for the built image
    if (config.imageTags.isNullOrEmpty()) {
      (context.agent as? DockerAgentImpl)?.processSyntheticEvent(DockerEvent.Image.Tag(imageId))
    }
    // The built image id is wrapped into a result of the same implementation type, so a container
    // can be attached to it later.
    val deployResult = imageId.toDeployResult(context) as ContainerUpdateResultImpl
    if (config.isBuildImageOnly) {
      return deployResult
    }
    val newContainer = context.createContainer(imageId, ttySink, config, pathMapper, cmdConfig)
    deployResult.setNewAgentContainer(newContainer)
    return deployResult
  }

  override fun toString(): String {
    // The string is based on identity, such as "DockerAgentDeploymentImpl$1b6d3586", which tells
    // instances apart in the debug log.
    return javaClass.simpleName + "$" + Integer.toHexString(System.identityHashCode(this))
  }

  companion object {
    private val LOGGER: Logger = LoggerFactory.getLogger(DockerAgentDeploymentImpl::class.java)
  }
}
