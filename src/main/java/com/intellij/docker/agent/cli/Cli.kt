package com.intellij.docker.agent.cli

import java.io.File
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * Runs [executable] with [environment] added to this process's environment.
 */
class Cli(private val executable: String, private val environment: Map<String, String>) {
  /**
   * The terminal size the command is told of, through `COLUMNS` and `LINES`.
   */
  data class PtyOptions(val columns: Int, val rows: Int)

  /**
   * Runs the command; each output line (with its line feed) goes to its listener as it comes.
   */
  fun execAsyncWithResult(
    command: List<String>,
    stdErrListener: ((String) -> Unit)? = null,
    stdOutListener: ((String) -> Unit)? = null,
    workDir: String? = null,
    ptyOptions: PtyOptions? = null,
  ): CompletableFuture<ProcessResult> = CompletableFuture.supplyAsync({
    val builder = ProcessBuilder(listOf(executable) + command)
    builder.environment().putAll(environment)
    ptyOptions?.let {
      builder.environment()["COLUMNS"] = it.columns.toString()
      builder.environment()["LINES"] = it.rows.toString()
    }
    workDir?.let { builder.directory(File(it)) }
    val process = builder.start()
    process.outputStream.close()
    val stderr = CompletableFuture.supplyAsync({ process.errorStream.readLines(stdErrListener) }, IO)
    val stdout = process.inputStream.readLines(stdOutListener)
    ProcessResult(process.waitFor(), stdout, stderr.join())
  }, IO)

  /**
   * `docker <type> inspect --format '{{<format>}}' <id>`: its trimmed output; fails when the command does.
   */
  fun inspect(type: String, id: String, format: String): CompletableFuture<String> =
    execAsyncWithResult(listOf(type, "inspect", "--format", "{{$format}}", id)).thenApply {
      if (it.exitCode != 0) throw IllegalStateException("docker $type inspect $id: ${it.stderr.trim()}")
      it.stdout.trim()
    }

  private fun InputStream.readLines(listener: ((String) -> Unit)?): String = buildString {
    bufferedReader().lineSequence().forEach { line ->
      append(line).append('\n')
      listener?.invoke(line + "\n")
    }
  }

  private companion object {
    val IO = Dispatchers.IO.asExecutor()
  }
}

data class ProcessResult(val exitCode: Int, val stdout: String, val stderr: String)

/**
 * Hands out the CLIs of an engine.
 */
fun interface DockerCliFacade {
  fun docker(): Cli
}
