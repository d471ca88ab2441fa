/*
 * Runs the volume helpers against a local Docker daemon on its Unix socket. Each test makes a
 * volume under a fresh name, runs commands in it and checks exit code and output; removeVolume
 * deletes it afterward.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.agent.util.createVolumeAndPerformCommand
import com.intellij.docker.agent.util.performCommandOnVolume
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class VolumeUtilsTest {
  private val agent = DockerAgentImpl(URI("unix:///var/run/docker.sock"))
  /**
   * JUnit builds a new instance per test, so every test gets its own random name.
   */
  private val name = "volume-test-${UUID.randomUUID()}"

  @AfterEach
  fun removeVolume() {
    agent.dockerClient.removeVolumeCmd(name).exec()
  }

  @Test
  fun `commands on a volume`() = runBlocking {
    val (volume, created) = agent.createVolumeAndPerformCommand(name, arrayOf("sh", "-c", "echo one > a; echo two > b"))
    assertEquals(name to 0, volume to created.exitCode)
    val cat = agent.performCommandOnVolume(name, arrayOf("cat", "a", "b"))
    assertEquals(0 to "one\ntwo\n", cat.exitCode to cat.stdout)
    // Passes an inspected volume instead of a name; files from the first command must still be
    // there.
    val ls = agent.performCommandOnVolume(DockerAgentVolume(agent.dockerClient.inspectVolumeCmd(name).exec()), arrayOf("ls"))
    assertEquals("a\nb\n", ls.stdout)
  }

  @Test
  fun `a failing command gives its exit code and message`() = runBlocking {
    val (_, result) = agent.createVolumeAndPerformCommand(name, arrayOf("cat", "missing"))
    assertNotEquals(0, result.exitCode)
    assertTrue("missing" in result.stderr, result.stderr)
  }

  @Test
  fun `the helper image is pulled when missing`() = runBlocking {
    // Forced removal makes the next call start without busybox, which must be present afterward.
    agent.dockerClient.removeImageCmd("busybox").withForce(true).exec()
    val (_, result) = agent.createVolumeAndPerformCommand(name, arrayOf("true"))
    assertEquals(0, result.exitCode)
    assertNotNull(agent.findImageByIdOrTag("busybox").getOrThrow())
  }
}
