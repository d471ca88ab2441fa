package com.intellij.docker.agent.terminal.pipe

import com.intellij.docker.agent.progress.TtySink

/**
 * Where a command's output goes; the caller of the library hands it in.
 */
interface DockerTerminalPipe {
  fun print(text: String)

  fun printError(text: String)

  interface WithTty : DockerTerminalPipe {
    val terminalColumns: Int

    val terminalRows: Int

    fun asTtySink(): TtySink = TtySink { print(it) }
  }
}
