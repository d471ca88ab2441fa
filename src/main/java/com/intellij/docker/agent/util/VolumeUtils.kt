/*
 * Runs commands against Docker volumes in a throwaway helper container, pulling the helper image
 * first if it is missing. The volume overload and the create-then-run helper both go through the
 * id-based function, which returns the CLI result.
 */
package com.intellij.docker.agent.util

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.cli.ProcessResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

private const val HELPER_IMAGE_TAG = "busybox"

suspend fun DockerAgent.performCommandOnVolume(
  volumeId: String,
  command: Array<String>
): ProcessResult {
  // Download helper image if necessary
  if (findImageByIdOrTag(HELPER_IMAGE_TAG).getOrThrow() == null) {
    // Awaiting the pull makes the image present before the run below starts.
    asyncPullImage(DockerRepoTag.fromString(HELPER_IMAGE_TAG).toAgentRepositoryConfig()).await()
  }

  // This path is both the mount target and the working directory, so relative paths in the command
  // resolve inside the volume.
  val workDir = "/tmp/cf7684e9-8b94-474c-81e6-9f7dce065121"

  return withContext(Dispatchers.IO) {
    val cli = cliFacade.docker()
    // --rm removes the container when the command exits. The command array follows the image name,
    // so its first element is the program run inside the container.
    val volumeMountCmd = listOf("run",
                                "--rm",
                                "--workdir", workDir,
                                "--mount", "src=$volumeId,dst=$workDir,type=volume",
                                HELPER_IMAGE_TAG, *command)
    cli.execAsyncWithResult(volumeMountCmd).await()
  }
}

suspend fun DockerAgent.performCommandOnVolume(
  volume: DockerAgentVolume,
  command: Array<String>
): ProcessResult {
  val volumeId = volume.volume.name
  return performCommandOnVolume(volumeId, command)
}

suspend fun DockerAgent.createVolumeAndPerformCommand(
  name: String,
  command: Array<String>
): Pair<String, ProcessResult> {
  // Create volume
  val volume = dockerClient.createVolumeCmd().withName(name).execOnIO()
  // The name Docker reports for the created volume, not the argument, is what gets mounted and
  // returned.
  val newVolume = volume.name!!
  return Pair(newVolume, performCommandOnVolume(newVolume, command))
}
