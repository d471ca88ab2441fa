package com.intellij.docker.agent.remote

import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.model.Frame
import com.intellij.docker.agent.DockerAgent
import java.util.concurrent.CompletableFuture

/**
 * A command running in a container; [exitCode] completes when it ends.
 */
class DockerExecProcess(val exitCode: CompletableFuture<Int>)

/**
 * Runs [command] in the container; its output is discarded.
 */
fun DockerAgent.exec(containerId: String, command: Array<String>): DockerExecProcess {
  val execId = dockerClient.execCreateCmd(containerId).withCmd(*command).withAttachStdout(true).withAttachStderr(true).exec().id
  val exitCode = CompletableFuture<Int>()
  dockerClient.execStartCmd(execId).exec(object : ResultCallback.Adapter<Frame>() {
    override fun onComplete() {
      super.onComplete()
      runCatching { dockerClient.inspectExecCmd(execId).exec().exitCodeLong.toInt() }
        .fold(exitCode::complete, exitCode::completeExceptionally)
    }

    override fun onError(throwable: Throwable) {
      super.onError(throwable)
      exitCode.completeExceptionally(throwable)
    }
  })
  return DockerExecProcess(exitCode)
}
