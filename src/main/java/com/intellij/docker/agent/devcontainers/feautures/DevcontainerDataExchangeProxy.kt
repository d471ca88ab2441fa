package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import kotlin.coroutines.CoroutineContext

/**
 * Where the feature jobs report their progress and errors.
 */
interface DevcontainerDataExchangeProxy {
  fun message(text: String)

  fun error(text: String)

  /**
   * Prints each text as a line to [handler]; errors in red.
   */
  class RemoteProxy(private val handler: TtySink) : DevcontainerDataExchangeProxy {
    override fun message(text: String) {
      handler.ttyPrint(text.removeSuffix("\n") + "\r\n")
    }

    override fun error(text: String) {
      handler.coloredTtyPrintln(text.removeSuffix("\n"), TtySink.Colors.RED)
    }
  }

  companion object {
    /**
     * The sink of the tty printer element's pipe in [context]; [TtySink.NULL] without one.
     */
    fun getCurrOutputHandler(context: CoroutineContext): TtySink = getCurrPipe(context)?.asTtySink() ?: TtySink.NULL

    fun getCurrPipe(context: CoroutineContext): DockerTerminalPipe.WithTty? = context[DockerAgentDeployment.DeployTtyPrinterKey]?.pipe
  }
}
