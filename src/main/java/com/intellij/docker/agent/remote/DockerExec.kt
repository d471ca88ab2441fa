package com.intellij.docker.agent.remote

import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.model.Frame
import com.intellij.docker.agent.DockerAgent
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * A command running in a container; [exitCode] completes when it ends.
 */
class DockerExecProcess(val exitCode: CompletableFuture<Int>)

/**
 * Runs [command] in the container; its output is discarded.
 */
fun DockerAgent.exec(containerId: String, command: Array<String>): DockerExecProcess {
  val execId = dockerClient.execCreateCmd(containerId).withCmd(*command).withAttachStdout(true).withAttachStderr(true).exec().id
  val callback = dockerClient.execStartCmd(execId).exec(ResultCallback.Adapter<Frame>())
  return DockerExecProcess(CompletableFuture.supplyAsync({
    callback.awaitCompletion()
    dockerClient.inspectExecCmd(execId).exec().exitCodeLong.toInt()
  }, Dispatchers.IO.asExecutor()))
}
