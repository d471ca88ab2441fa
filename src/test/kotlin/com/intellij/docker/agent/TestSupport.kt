package com.intellij.docker.agent

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import java.net.URI

val LOCAL_ENGINE: URI = URI("unix:///var/run/docker.sock")

const val CURSOR = "\u001b[?25l"

/**
 * Keeps all that is printed to it.
 */
class RecordingPipe : DockerTerminalPipe.WithTty {
  val text = StringBuffer()

  override fun print(text: String) {
    this.text.append(text)
  }

  override fun printError(text: String) {
    this.text.append(text)
  }

  override val terminalColumns = 80

  override val terminalRows = 24

  fun printer() = DockerAgentDeployment.DeployTtyPrinter("app", this)
}
