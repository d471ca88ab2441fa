/*
 * Exercises deployments end to end against the local Docker engine, then inspects the results with
 * the raw docker-java client. Each test writes a DockerAgentDeploymentConfig as an anonymous
 * object that overrides only the getters it needs, and runs it through agent.createDeployment.
 * Output printed during a deploy goes to a RecordingPipe printer put into the coroutine context.
 * Tests can therefore check the colored start, success, failure and interruption lines. Container
 * ids and image ids or tags recorded in the containers and images lists are force-removed after
 * each test.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.model.Capability
import com.github.dockerjava.api.model.ExposedPort
import com.intellij.docker.agent.cli.model.DockerRunCliParser
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.impl.CreateContainerCmdConfig
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.settings.*
import com.intellij.docker.agent.util.TarCompressionUtil.tarEntries
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Assertions.*

class DeploymentTest {
  // Collects, in order, every event the agent passes to its callback; the dockerfile test expects
  // exactly one image tag event here.
  private val events = mutableListOf<DockerEvent>()
  private val agent = DockerAgentImpl(LOCAL_ENGINE) { events += it }
  private val client = agent.dockerClient
  private val containers = mutableListOf<String>()
  // Image ids or tags to force-remove in cleanup; a tag is added before deploying so that it is
  // removed even when later steps fail.
  private val images = mutableListOf<String>()

  @AfterEach
  fun cleanup() {
    // Containers are removed first, so that no container still uses an image when the image
    // removal runs.
    containers.forEach { client.removeContainerCmd(it).withForce(true).exec() }
    images.forEach { client.removeImageCmd(it).withForce(true).exec() }
  }

  // Registers the new container, if any, for cleanup and returns the same result so it can be
  // chained after a deploy; a build-only result has no container and registers nothing.
  private fun DockerAgentApplication.ContainerUpdateResult.track() = apply { newAgentContainer?.let { containers += it.containerId } }

  // The deploy output is written through the pipe's printer, which is in the coroutine context;
  // the identity lambda is createDeployment's second argument. The optional builder goes to
  // deploy, and the cancellation test passes one that never finishes.
  private suspend fun deploy(config: DockerAgentDeploymentConfig, pipe: RecordingPipe, builder: DockerImageBuilder? = null) =
    withContext(pipe.printer()) { agent.createDeployment(config) { it }.deploy(builder) }.track()

  @Test
  fun `image deployment`() = runBlocking {
    val pipe = RecordingPipe()
    // Mixes typed settings with custom run options, and the assertions check that both sources
    // apply: env A=1 comes from -e and B=2 from getEnvVars, label k from -l and config from
    // getLabels, port 8081 from -p and 8080 from the typed binding.
    val result = deploy(object : DockerAgentDeploymentConfig {
      override fun getImageTags() = arrayOf("busybox")
      override fun getCommand() = arrayOf("sleep", "300")
      override fun getLabels() = arrayOf(DockerLabelImpl().apply { key = "config"; value = "yes" })
      override fun getEnvVars() = arrayOf<DockerEnvVar>(DockerEnvVarImpl("B", "2"))
      override fun getUser() = "1000"
      override fun getPortBindings() = arrayOf<DockerPortBinding>(DockerPortBindingImpl().apply { containerPort = 8080 })
      override fun getCustomRunOptions() = arrayOf("-e", "A=1", "-l", "k=v", "-p", "8081", "--cap-add", "SYS_PTRACE", "--init")
    }, pipe)
    // Non-null because this config is not build-only.
    val container = result.newAgentContainer!!
    assertEquals(agent.findImageByIdOrTag("busybox").getOrThrow()!!.id, result.imageId)
    val inspect = client.inspectContainerCmd(container.containerId).exec()
    val config = inspect.config
    assertEquals(true, inspect.state.running)
    assertEquals(listOf("sleep", "300"), config.cmd!!.toList())
    assertEquals(listOf("yes", "v"), listOf(config.labels!!["config"], config.labels!!["k"]))
    assertTrue(config.env!!.toList().containsAll(listOf("A=1", "B=2")))
    assertEquals("1000", config.user)
    assertEquals(listOf(Capability.SYS_PTRACE), inspect.hostConfig.capAdd!!.toList())
    assertEquals(true, inspect.hostConfig.init)
    val published = container.containerAdditionalData!!.portBindings
    // Neither port names a host port, yet each must still end up published with a host port, which
    // the next line checks.
    assertEquals(setOf(8080, 8081), published.map { it.containerPort }.toSet())
    assertTrue(published.all { it.hostPort != null })
    // The output must start with the colored 'Deploying' line and end with the success line and
    // then the escape that shows the cursor, with \r\n line ends as a tty writes them.
    assertTrue(pipe.text.startsWith("\u001b[34mDeploying 'app'...\u001b[0m\r\n"), pipe.text.toString())
    assertTrue(pipe.text.endsWith("\u001b[32m'app' deployed successfully\u001b[0m\r\n$CURSOR"), pipe.text.toString())
  }

  @Test
  fun `dockerfile deployment`() = runBlocking {
    val dir = Files.createTempDirectory("deploy").toFile()
    // The Dockerfile sits in a subfolder while the context is dir, so file and context must be
    // honored separately. The three stages let --target final show that only the chosen stage is
    // built, and ${'$'} leaves a literal $ so that RUN sees the GREETING build arg.
    File(dir, "sub/Dockerfile").apply { parentFile.mkdirs() }.writeText("""
      FROM busybox AS base
      ARG GREETING
      RUN echo ${'$'}GREETING > /greeting
      FROM base AS final
      RUN echo final > /stage
      FROM base AS other
      RUN echo other > /stage
    """.trimIndent())
    val result = deploy(object : DockerAgentDeploymentConfig {
      override fun getFile() = File(dir, "sub/Dockerfile")
      override fun getCustomContextFolder() = dir
      override fun getBuildArgs() = arrayOf<DockerEnvVar>(DockerEnvVarImpl("GREETING", "hello"))
      override fun getCustomBuildOptions() = arrayOf("--target", "final")
      override fun getCommand() = arrayOf("sleep", "300")
    }, RecordingPipe())
    // The built image is registered by id so that cleanup removes it.
    images += result.imageId
    assertEquals(listOf(DockerEvent.Image.Tag(result.imageId)), events)
    val container = result.newAgentContainer!!
    // Copies one path out of the container as a tar stream and reads the data of its first entry,
    // the file itself; the data is read before any next entry is asked for, as TarEntryWrapper
    // requires.
    suspend fun read(path: String) = container.copyArchiveFromContainer(path).await().tarEntries().first().stream.readAllBytes().decodeToString()
    // /stage holds 'final' rather than 'other', so the build stopped at the target stage.
    assertEquals(listOf("hello\n", "final\n"), listOf(read("/greeting"), read("/stage")))
  }

  @Test
  fun `async deployment pulls always and builds only`() = runBlocking {
    // The registry is part of the tag; the tag is added to images up front so that cleanup removes
    // it even if the deployment fails.
    val tag = "127.0.0.1:5000/library/busybox"
    images += tag
    // deployAsync returns a future that is awaited here; null means no custom builder.
    val result = agent.createDeployment(object : DockerAgentDeploymentConfig {
      override fun getImageTags() = arrayOf(tag)
      override fun getPullImage() = DockerAgentDeploymentConfig.PullImage.ALWAYS
      override fun getCommand() = arrayOf("sleep", "300")
    }) { it }.deployAsync(null).await().track()
    assertEquals(agent.findImageByIdOrTag(tag).getOrThrow()!!.id, result.imageId)
    assertNotNull(result.newAgentContainer)
    val buildOnly = agent.createDeployment(object : DockerAgentDeploymentConfig {
      override fun getImageTags() = arrayOf(tag)
      override fun isBuildImageOnly() = true
    }) { it }.deployAsync(null).await()
    // Build-only mode on an existing tag must return the same image id and create no container, so
    // the pair compares to (id, null).
    assertEquals(result.imageId to null, buildOnly.imageId to buildOnly.newAgentContainer)
  }

  @Test
  fun `failed and cancelled deployments`() = runBlocking {
    val pipe = RecordingPipe()
    // An empty config has neither tag nor id. Deploy throws ApiTaskException with the bundle
    // message, and the printer's last line is the red failure line, followed by the cursor escape.
    val error = runCatching { deploy(object : DockerAgentDeploymentConfig {}, pipe) }.exceptionOrNull()
    val message = DockerAgentBundle.message("DockerAgentDeploymentImpl.either.image.tag.or.id.is.required")
    assertEquals(ApiTaskException::class to message, error!!::class to error.message)
    assertTrue(pipe.text.endsWith("\u001b[31mFailed to deploy 'app': $message\u001b[0m$CURSOR"), pipe.text.toString())

    val cancelled = RecordingPipe()
    val started = CompletableDeferred<Unit>()
    // With source type FILE the deployment reaches the builder, which signals started and then
    // suspends until cancelled. Awaiting started before cancelling makes the cancel land
    // mid-deploy rather than before the deploy starts.
    val job = launch {
      deploy(object : DockerAgentDeploymentConfig {
        override fun sourceType() = "FILE"
      }, cancelled) { started.complete(Unit); awaitCancellation() }
    }
    started.await()
    job.cancelAndJoin()
    // Even a cancelled deploy must print its interruption line and restore the cursor.
    assertTrue(cancelled.text.endsWith("Interrupted by user\u001b[0m$CURSOR"), cancelled.text.toString())
  }

  @Test
  fun `run options`() {
    val dir = Files.createTempDirectory("run").toFile()
    File(dir, "vars.env").writeText("X=1\n# comment\n")
    val cmd = CreateContainerCmdConfig()
    // vars.env is resolved against the context folder, and its comment line is skipped, leaving
    // only X=1.
    DockerRunCliParser().apply { setContextFolder(dir) }.parse(cmd, arrayOf(
      "--publish=127.0.0.1:8080:80", "--env-file", "vars.env", "-v", "/a:/b:ro", "--mount", "type=volume,source=v,target=/v",
      "--name=n", "--privileged", "--network", "host", "-w", "/w", "--entrypoint", "/e"))
    val host = cmd.hostConfig!!
    // --publish with host ip, host port and container port yields one binding of that host ip and
    // port for container TCP port 80.
    assertEquals("127.0.0.1:8080", host.portBindings!!.bindings[ExposedPort.tcp(80)]!!.single().toString())
    assertEquals(listOf("X=1"), cmd.env!!.toList())
    assertEquals("/a:/b:ro", host.binds!!.single().toString())
    assertEquals(listOf("v", "/v"), host.mounts!!.single().let { listOf(it.source, it.target) })
    assertEquals(listOf("n", "/w", "/e", true, "host"), listOf(cmd.name, cmd.workingDir, cmd.entrypoint!!.single(), host.privileged, host.networkMode))
    // An unknown option fails with IllegalArgumentException rather than being ignored.
    assertThrows<IllegalArgumentException> { DockerRunCliParser().parse(cmd, arrayOf("--bogus", "x")) }
  }
}
