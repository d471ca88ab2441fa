/*
 * Builds all terminal output on the single `ttyPrint` method. Colored text is wrapped between a
 * color code and a reset, so the text after it keeps the default color. Cursor visibility uses the
 * standard show and hide escape sequences.
 */
package com.intellij.docker.agent.progress

/**
 * Text for a terminal: lines end with `\r\n`, colors are ANSI codes.
 */
fun interface TtySink {
  fun ttyPrint(text: String)

  fun coloredTtyPrint(text: String, color: Colors) {
    ttyPrint(color.code + text + RESET)
  }

  fun coloredTtyPrintln(text: String, color: Colors) {
    coloredTtyPrint(text, color)
    ttyPrint("\r\n")
  }

  fun ttyCursorShow(show: Boolean) {
    ttyPrint(if (show) "\u001b[?25h" else "\u001b[?25l")
  }

  enum class Colors(val code: String) {
    BLUE("\u001b[34m"),
    GREEN("\u001b[32m"),
    RED("\u001b[31m")
  }

  companion object {
    private const val RESET = "\u001b[0m"

    /**
     * Drops all text.
     */
    val NULL: TtySink = TtySink { }
  }
}
