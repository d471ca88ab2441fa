/*
 * Shared test helpers: the local engine socket URI, a pipe that records terminal output, and
 * functions that take a snapshot of image ids and later remove every image added since.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import java.net.URI

val LOCAL_ENGINE: URI = URI("unix:///var/run/docker.sock")

/**
 * The escape that shows the cursor, expected at the very end of deploy output.
 */
const val CURSOR = "\u001b[?25h"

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

  /**
   * Wraps this pipe in a deploy printer for a deployment named 'app'.
   */
  fun printer() = DockerAgentDeployment.DeployTtyPrinter("app", this)
}

fun DockerClient.imageIds(): Set<String> = listImagesCmd().withShowAll(true).exec().map { it.id }.toSet()

/**
 * Removes the images that are not in [kept], children before their parents.
 */
fun DockerClient.removeImagesExcept(kept: Set<String>) {
  while (true) {
    val images = listImagesCmd().withShowAll(true).exec().filter { it.id !in kept }
    // A leaf is a remaining image that no other remaining image names as its parent. Removing
    // leaves first keeps parents from being removed while children still exist, and the loop
    // returns once nothing is left outside kept.
    val leaf = images.firstOrNull { image -> images.none { it.parentId == image.id } } ?: return
    removeImageCmd(leaf.id).withForce(true).exec()
  }
}
