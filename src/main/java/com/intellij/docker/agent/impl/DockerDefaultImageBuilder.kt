/*
 * Builds an image from a Dockerfile with docker-java and returns its id. The Dockerfile comes from
 * `file` or else from `dockerFilePath`, and the context folder defaults to the Dockerfile's
 * parent. Build args, the two supported build options and the tags are applied to the command
 * before it runs on the IO dispatcher.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.BuildImageResultCallback
import com.github.dockerjava.api.model.BuildResponseItem
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.TtySink
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the config's Dockerfile with docker-java, streaming the build output to [sink].
 */
@Suppress("unused")
class DockerDefaultImageBuilder(
  private val sink: TtySink,
  private val client: DockerClient,
  private val config: DockerAgentDeploymentConfig,
  private val agent: DockerAgent,
) : DockerImageBuilder {
  override suspend fun build(): String {
    val dockerFile = config.file ?: config.dockerFilePath()?.let(::File) ?: throw ApiTaskException("Dockerfile is not specified")
    val cmd = client.buildImageCmd().withBaseDirectory(config.customContextFolder ?: dockerFile.absoluteFile.parentFile).withDockerfile(dockerFile)
    config.buildArgs?.forEach { cmd.withBuildArg(it.name, it.value) }
    // Splits "--target=dev" into name and value so that it pairs the same way as the two entries
    // "--target", "dev"; any other option name throws.
    val options = config.customBuildOptions.orEmpty().flatMap { it.split("=", limit = 2) }
    options.chunked(2).forEach { (name, value) ->
      when (name) {
        "--target" -> cmd.withTarget(value)
        "--cache-from" -> cmd.withCacheFrom(value.split(",").toSet())
        else -> throw ApiTaskException("Unsupported build option: $name")
      }
    }
    // Uses the non-empty tag list, or else the image id if one is set, or else no tag.
    cmd.withTags(config.imageTags?.toSet()?.takeIf { it.isNotEmpty() } ?: setOfNotNull(config.imageId()))
    val callback = object : BuildImageResultCallback() {
      override fun onNext(item: BuildResponseItem) {
        // Build output chunks get `\r\n` line ends for the terminal.
        item.stream?.let { sink.ttyPrint(it.replace("\n", "\r\n")) }
        // The superclass call is what lets `awaitImageId` learn the built id.
        super.onNext(item)
      }
    }
    // `awaitImageId` blocks until the build ends, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) { cmd.exec(callback).awaitImageId() }
  }
}
