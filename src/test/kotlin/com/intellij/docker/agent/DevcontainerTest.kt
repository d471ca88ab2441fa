/*
 * Creates devcontainers from inline devcontainer.json text on the local Docker engine, then checks
 * the containers, their labels and the Devcontainer helper that reads those labels back. create
 * parses the JSON with the feature JSON mapper and picks the plain or the compose builder. It runs
 * that builder with a RecordingPipe printer in the coroutine context, using dir as both project
 * and context folder. Cleanup actions are queued in cleanups and run in reverse order after each
 * test, so the resources added last are removed first.
 */
package com.intellij.docker.agent

import com.fasterxml.jackson.module.kotlin.readValue
import com.github.dockerjava.api.model.Capability
import com.intellij.docker.agent.devcontainers.*
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel.LifecycleScript
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature
import com.intellij.docker.agent.impl.DockerAgentContainerImpl
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.agent.remote.exec
import com.intellij.docker.agent.util.mapJsonTo
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DevcontainerTest {
  private val agent = DockerAgentImpl(LOCAL_ENGINE)
  private val dir = Files.createTempDirectory("devcontainer").toFile()
  private val cleanups = mutableListOf<() -> Unit>()

  @AfterEach
  fun cleanup() = cleanups.reversed().forEach { it() }

  private suspend fun create(json: String, compose: Boolean = false): DockerAgentContainer {
    val model = DevcontainerFeature.jsonMapper.readValue<DevcontainerJsonModel>(json)
    val builder = if (compose) DockerComposeDevcontainerFromModelBuilder(model) else DockerDevcontainerFromModelBuilder(model)
    // The given map shows up as container labels (checked as given = 1). Plain containers are
    // queued for forced removal here, while the compose test queues its own 'compose down'.
    return withContext(RecordingPipe().printer()) { builder.createContainer(agent, dir, mapOf("given" to "1"), { it }, dir) }
      .also { if (!compose) cleanups += { agent.dockerClient.removeContainerCmd(it.containerId).withForce(true).exec() } }
  }

  /**
   * Runs the script with sh -c inside the container and returns its exit code, so 0 means every
   * check in the script passed.
   */
  private suspend fun DockerAgentContainer.run(script: String) = agent.exec(containerId, arrayOf("sh", "-c", script)).exitCode.await()

  @Test
  fun `image devcontainer and its helpers`() = runBlocking {
    // appPort publishes 12345 and -p publishes 12346, and the builder adds 12347 as the backend
    // port. remoteEnv H refers to containerEnv HOME, while X falls back to /x because NOPE is not
    // set.
    val container = create("""{ "name": "box", "image": "busybox", "appPort": [12345], "runArgs": ["-p", "12346"],
      "capAdd": ["SYS_PTRACE"], "securityOpt": ["seccomp=unconfined"], "init": true,
      "mounts": ["type=bind,source=$dir,target=/data"], "shutdownAction": "none", "postStartCommand": "touch /started",
      "remoteEnv": { "H": "${'$'}{containerEnv:HOME}", "X": "${'$'}{containerEnv:NOPE:/x}" },
      "containerEnv": { "HOME": "/home/me", "DEVCONTAINER_CONFIG_PATH": "/config.json" } }""")
    val labels = container.containerLabels
    assertEquals(listOf("1", "12347", "none", "box"), listOf("given", "backend.port", "shutdown.action", "presentable.name")
      .map { labels[if (it == "given") it else "com.intellij.devcontainer.$it"] })
    // The postStartCommand string is stored as JSON in the on-start label: one unnamed command,
    // with true marking the string form.
    assertEquals(listOf(LifecycleScript.Command(null, true, listOf("touch /started"))),
                 labels["com.intellij.devcontainer.on.start"]!!.mapJsonTo<LifecycleScript>().commands)
    val host = agent.dockerClient.inspectContainerCmd(container.containerId).exec().hostConfig
    assertEquals(listOf(true, false, listOf("seccomp=unconfined"), "/data", listOf(Capability.SYS_PTRACE)),
                 listOf(host.init, host.privileged, host.securityOpts, host.mounts!!.single().target, host.capAdd!!.toList()))
    assertEquals(setOf(12345, 12346, 12347), container.containerAdditionalData!!.portBindings.map { it.containerPort }.toSet())

    val devcontainer = Devcontainer(container)
    assertEquals(12347, devcontainer.backendPort)
    // waitForHostPort returns the host port that was published for the backend port.
    assertEquals(container.containerAdditionalData!!.portBindings.single { it.containerPort == 12347 }.hostPort, devcontainer.waitForHostPort())
    assertEquals(mapOf("H" to "/home/me", "X" to "/x"), devcontainer.backendEnvs)
    // shutdownAction none makes shouldStopAfterShutdown false.
    assertEquals(listOf(false, "box", true), listOf(devcontainer.shouldStopAfterShutdown(), devcontainer.presentableName, devcontainer.hasRootUser))
    // Seeds the file at the path given by DEVCONTAINER_CONFIG_PATH. modifyConfigFile then reads
    // it, applies the function and writes it back, so the seeded a survives next to the added b.
    container.copyContentToContainer("""{"connectionParams": {"a": "1"}}""".toByteArray(), devcontainer.configPath!!)
    devcontainer.modifyConfigFile { Devcontainer.Config(it.connectionParams + ("b" to "2")) }
    assertEquals(mapOf("a" to "1", "b" to "2"), devcontainer.getConnectionParams())
  }

  @Test
  fun `dockerfile devcontainer with a feature`() = runBlocking {
    File(dir, "Dockerfile").writeText("FROM busybox\nRUN touch /built\n")
    File(dir, "features/hello").mkdirs()
    File(dir, "features/hello/install.sh").writeText("touch /greeting-\$GREETING\n")
    File(dir, "features/hello/devcontainer-feature.json").writeText("""{ "id": "hello", "options": { "greeting": { "default": "hi" } } }""")
    // Takes a snapshot of the image ids first, so cleanup can remove every image the build and the
    // feature add, children before parents.
    val images = agent.dockerClient.imageIds()
    cleanups += { agent.dockerClient.removeImagesExcept(images) }
    // The relative feature path is resolved against dir. With no options, greeting takes its
    // default hi, so install.sh touches /greeting-hi.
    val container = create("""{ "build": { "dockerfile": "Dockerfile" }, "features": { "./features/hello": {} } }""")
    assertEquals(0, container.run("test -f /built && test -f /greeting-hi"))
    // The generated Dockerfile used for features must be gone once the container exists.
    assertFalse(File(dir, DevcontainerFeature.SUBSTITUTED_DOCKER_FILE).exists())
  }

  @Test
  fun `lifecycle script`() = runBlocking {
    val container = create("""{ "image": "busybox" }""")
    // The first command is in string form and its parts are run as one shell line, so > redirects
    // and /a holds 'a'. The second is in argv form, and the third is named.
    LifecycleScript(listOf(LifecycleScript.Command(null, true, listOf("echo a", ">", "/a")), LifecycleScript.Command(null, false, listOf("touch", "/b")),
                           LifecycleScript.Command("c", true, listOf("touch /c")))).execute(container, agent)
    assertEquals(0, container.run("test \"$(cat /a)\" = a && test -f /b && test -f /c"))
  }

  @Test
  fun `compose devcontainer`() = runBlocking {
    File(dir, "docker-compose.yml").writeText("services:\n  app:\n    image: busybox\n    command: sleep 300\n")
    // The compose project is torn down with 'compose down' in dir rather than by container id.
    cleanups += { agent.cliFacade.docker().execAsyncWithResult(listOf("compose", "down"), workDir = dir.path).join() }
    val container = create("""{ "dockerComposeFile": "docker-compose.yml", "service": "app", "runServices": [] }""", compose = true)
    // With no published ports, the backend port label is 12345.
    assertEquals("12345", container.containerLabels["com.intellij.devcontainer.backend.port"])
    assertEquals(0, container.run("true"))
    // The compose builder must leave nothing in dir besides the user's compose file.
    assertEquals(listOf("docker-compose.yml"), dir.list()!!.toList())
    val error = runCatching { create("""{ "dockerComposeFile": "docker-compose.yml", "service": "nope" }""", compose = true) }
    // An unknown service makes docker-compose exit with code 1, and that exit code ends up in the
    // error message.
    assertEquals("`docker-compose` process finished with exit code 1", error.exceptionOrNull()!!.message)
  }

  @Test
  fun `missing labels and config path`() = runBlocking {
    // A container id that does not exist, with no labels: backendPort and readConfig fail with
    // descriptive messages instead of returning null.
    val devcontainer = Devcontainer(DockerAgentContainerImpl(agent.dockerClient, "no-such-container", emptyMap()))
    assertEquals("Backend port is not specified", runCatching { devcontainer.backendPort }.exceptionOrNull()!!.message)
    assertEquals("Cannot find devcontainer config file path", runCatching { devcontainer.readConfig() }.exceptionOrNull()!!.message)
  }
}
