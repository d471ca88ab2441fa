/*
 * Pulls images and creates and starts containers through the docker-java client. pullImageIfNeeded
 * asks the agent for a local image and falls back to pullImage, which streams pull status to a
 * TtySink, waits, then inspects the image for its id. createContainer copies chosen fields of a
 * prepared command, maps bind sources, then creates and starts the container.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.command.PullImageResultCallback
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.MountType
import com.github.dockerjava.api.model.PullResponseItem
import com.intellij.docker.agent.impl.DockerAgentContainerImpl
import com.intellij.docker.agent.impl.toDeployResult
import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.agent.util.execOnIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What a deployment works with: the agent, its client and the scope of its asynchronous tasks.
 */
class DockerAgentContext(val agent: DockerAgent, val client: DockerClient, val scope: CoroutineScope) {
  /**
   * The local image with this tag, pulled first when the engine has none.
   */
  suspend fun pullImageIfNeeded(imageTag: String, sink: TtySink, platform: String?): DockerAgentApplication.ContainerUpdateResult =
    agent.findImageByIdOrTag(imageTag).getOrThrow()?.id?.toDeployResult(this) ?: pullImage(imageTag, sink, platform)

  suspend fun pullImage(imageTag: String, sink: TtySink, platform: String?): DockerAgentApplication.ContainerUpdateResult {
    // A reference like "localhost:5000/app" has its only colon before the last slash, so it pulls
    // repository "localhost:5000/app" with tag "latest".
    val repoTag = DockerRepoTag.fromString(imageTag)
    val callback = object : PullImageResultCallback() {
      override fun onNext(item: PullResponseItem) {
        // Items without a status print nothing; others print as "id: status", or just the status
        // when id is null, ending in CRLF for the terminal.
        item.status?.let { sink.ttyPrint(listOfNotNull(item.id, it).joinToString(": ") + "\r\n") }
        super.onNext(item)
      }
    }
    client.pullImageCmd(repoTag.repository).withTag(repoTag.tag).withPlatform(platform).exec(callback)
    // exec only starts the pull, so this waits on the IO dispatcher until the callback completes.
    withContext(Dispatchers.IO) { callback.awaitCompletion() }
    // The image is inspected by repository:tag to get its id; checkNotNull throws if the engine
    // reports none.
    return checkNotNull(client.inspectImageCmd("${repoTag.repository}:${repoTag.tag}").execOnIO().id).toDeployResult(this)
  }

  /**
   * Creates a container of [imageId] with the settings of [cmd], bind sources mapped by [pathMapper],
   * and starts it.
   */
  @Suppress("UNUSED_PARAMETER")
  suspend fun createContainer(
    imageId: String,
    sink: TtySink,
    config: DockerAgentDeploymentConfig,
    pathMapper: DockerAgentPathMapper,
    cmd: CreateContainerCmd,
  ): DockerAgentContainer {
    // Only the host config and the fields copied below are taken from cmd, and that host config
    // object is itself modified by mapBindSources.
    val create = client.createContainerCmd(imageId).withHostConfig(cmd.hostConfig?.mapBindSources(pathMapper))
    cmd.name?.let(create::withName)
    cmd.hostName?.let(create::withHostName)
    cmd.user?.let(create::withUser)
    cmd.workingDir?.let(create::withWorkingDir)
    cmd.platform?.let(create::withPlatform)
    cmd.entrypoint?.let { create.withEntrypoint(*it) }
    cmd.cmd?.let { create.withCmd(*it) }
    cmd.env?.let { create.withEnv(*it) }
    cmd.labels?.let(create::withLabels)
    cmd.exposedPorts?.let { create.withExposedPorts(*it) }
    val containerId = create.execOnIO().id
    client.startContainerCmd(containerId).execOnIO()
    sink.ttyPrint("Container $containerId started\r\n")
    return DockerAgentContainerImpl(client, containerId, cmd.labels.orEmpty())
  }

  /**
   * Mutates this HostConfig in place: each bind is rebuilt with its mapped path and every other
   * bind attribute kept, and only bind-type mounts get their source replaced.
   */
  private fun HostConfig.mapBindSources(pathMapper: DockerAgentPathMapper): HostConfig = apply {
    binds?.let { binds ->
      withBinds(binds.map { Bind(pathMapper.toDockerHostPath(it.path), it.volume, it.accessMode, it.secMode, it.noCopy, it.propagationMode) })
    }
    mounts?.forEach { if (it.type == MountType.BIND) it.source?.let { source -> it.withSource(pathMapper.toDockerHostPath(source)) } }
  }
}
