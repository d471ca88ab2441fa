/*
 * Tests how devcontainer features are fetched, parsed and built into images. setup parses a
 * busybox model with the given features text and calls setupFeatures, using dir as the working
 * folder and a proxy that records error texts. Features come from three sources: a gzipped tarball
 * served by a local HTTPS server, an OCI artifact pushed through the registry's HTTP API, and
 * folders under dir. After each test, images are removed by comparing against the id set taken
 * when the test object was created.
 */
package com.intellij.docker.agent

import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.feautures.*
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.agent.impl.DockerDefaultImageBuilder
import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.agent.util.toJson
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.*
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class FeaturesTest {
  private val agent = DockerAgentImpl(LOCAL_ENGINE)
  private val imagesBefore = agent.dockerClient.imageIds()
  private val dir = Files.createTempDirectory("features").toFile()
  /**
   * Error texts passed to the proxy, in order; plain messages are dropped.
   */
  private val errors = mutableListOf<String>()
  private val proxy = object : DevcontainerDataExchangeProxy {
    override fun message(text: String) {}

    override fun error(text: String) {
      errors += text
    }
  }

  @AfterEach
  fun removeImages() {
    agent.dockerClient.removeImagesExcept(imagesBefore)
  }

  /**
   * A feature that writes its `greeting` option (default "hello") into `/greeting-<id>`.
   */
  private fun featureFolder(id: String): File = File(dir, "features/$id").apply {
    // Besides the greeting option, each feature adds an env var named after its upper-cased id and
    // the SYS_PTRACE capability, which the image test checks after merging.
    mkdirs()
    resolve("devcontainer-feature.json").writeText("""{ "id": "$id", "options": { "greeting": { "type": "string", "default": "hello" } },
      "containerEnv": { "FEATURE_${id.uppercase()}": "on" }, "capAdd": ["SYS_PTRACE"] }""")
    // \$ keeps $GREETING for the shell, so the option value is read from the environment when the
    // script runs.
    resolve("install.sh").writeText("#!/bin/sh\necho \"\$GREETING\" > /greeting-$id\n")
  }

  /**
   * Writes each listed file under its bare name into an uncompressed tar, so install.sh and
   * devcontainer-feature.json sit at the archive root.
   */
  private fun tar(folder: File): ByteArray = ByteArrayOutputStream().also { bytes ->
    TarArchiveOutputStream(bytes).use { out ->
      folder.listFiles()!!.forEach { out.putArchiveEntry(out.createArchiveEntry(it, it.name)); out.write(it.readBytes()); out.closeArchiveEntry() }
    }
  }.toByteArray()

  private fun model(features: String) = DevcontainerFeature.jsonMapper.readValue<DevcontainerJsonModel>("""{ "image": "busybox", "features": { $features } }""")

  private suspend fun setup(features: String) = model(features).setupFeatures(dir.toPath(), proxy)

  @Test
  fun `tarball feature`() = runBlocking {
    // The tar of feature x, gzipped, to serve as the .tgz the feature URL points at.
    val tgz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(tar(featureFolder("x"))) } }.toByteArray()
    // Loads the server key from keystore.p12 next to the file named by the
    // javax.net.ssl.trustStore property, so the test needs that property set.
    val keys = KeyStore.getInstance("PKCS12").apply {
      File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("keystore.p12").inputStream().use { load(it, PASSWORD) }
    }
    val ssl = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASSWORD) }.keyManagers, null, null)
    }
    // Port 0 lets the system choose a free port, which is read back from server.address below.
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      httpsConfigurator = HttpsConfigurator(ssl)
      // Serves only the exact tarball path, sending the full length before the body.
      createContext("/some/path/devcontainer-feature-x.tgz") { it.sendResponseHeaders(200, tgz.size.toLong()); it.responseBody.use { out -> out.write(tgz) } }
      start()
    }
    try {
      val model = setup(""""https://127.0.0.1:${server.address.port}/some/path/devcontainer-feature-x.tgz": {}""")
      val feature = model.featureSet!!.features.single()
      // Options are given as {}, so greeting falls back to the default from the feature JSON.
      assertEquals("hello", feature.config.options!!["greeting"]!!.value)
      assertTrue(File(feature.cachePath!!, "install.sh").exists())
      assertEquals(emptyList<String>(), errors)
    }
    finally {
      // stop(0) shuts the server down without waiting for open exchanges.
      server.stop(0)
    }
  }

  @Test
  fun `OCI feature`() = runBlocking {
    // A random namespace keeps the pushes of different runs apart in the registry.
    val repo = "ns-${UUID.randomUUID()}/features/y"
    pushFeature(repo, tar(featureFolder("y")))
    // Tag 1 matches the manifest pushed below, and the given greeting overrides the default.
    val feature = setup(""""127.0.0.1:5443/$repo:1": { "greeting": "oci" }""").featureSet!!.features.single()
    assertEquals(listOf("oci", "y"), listOf(feature.config.options!!["greeting"]!!.value, feature.config.id))
    assertTrue(File(feature.cachePath!!, "install.sh").exists())
    assertEquals(emptyList<String>(), errors)
  }

  /**
   * Pushes a feature as an OCI artifact: one config blob of empty JSON and one tar layer, each
   * started by a POST that returns an upload Location and finished by a PUT with the digest. A
   * manifest listing both is then stored under tag 1.
   */
  private fun pushFeature(repo: String, layer: ByteArray) {
    val client = HttpClient.newHttpClient()
    fun send(request: HttpRequest.Builder) = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
      .also { assertTrue(it.statusCode() in 200..299, it.body()) }
    fun blob(bytes: ByteArray, mediaType: String): Map<String, Any> {
      // The digest is sha256: followed by the lowercase hex of the hash, two digits per byte.
      val digest = "sha256:" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
      val location = send(HttpRequest.newBuilder(URI("$REGISTRY/v2/$repo/blobs/uploads/")).POST(HttpRequest.BodyPublishers.noBody()))
        .headers().firstValue("Location").get()
      // The whole blob is sent in this one PUT, with its digest added to the upload location.
      send(HttpRequest.newBuilder(URI("$location&digest=$digest")).PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)))
      // The descriptor the manifest uses to refer to this blob.
      return mapOf("mediaType" to mediaType, "digest" to digest, "size" to bytes.size)
    }
    val manifest = mapOf("schemaVersion" to 2, "mediaType" to MANIFEST_TYPE,
                         "config" to blob("{}".toByteArray(), "application/vnd.devcontainers"),
                         "layers" to listOf(blob(layer, "application/vnd.devcontainers.layer.v1+tar")))
    send(HttpRequest.newBuilder(URI("$REGISTRY/v2/$repo/manifests/1")).header("Content-Type", MANIFEST_TYPE)
           .PUT(HttpRequest.BodyPublishers.ofString(toJson(manifest))))
  }

  @Test
  fun `feature images`() = runBlocking {
    featureFolder("hello")
    val pipe = RecordingPipe()
    withContext(pipe.printer()) {
      val model = setup(""""./features/hello": { "greeting": "hi there" }""")
      // setupFeatures turns the image-based model into one built from the generated temp
      // Dockerfile, and keeps busybox as the user image.
      assertEquals(listOf(".features.temp.dockerfile", null, "busybox"), listOf(model.dockerFile, model.image, model.featureSet!!.userImage))
      // value is the user's setting and default comes from the feature JSON.
      assertEquals(listOf("hi there", "hello"), model.featureSet!!.features.single().config.options!!["greeting"]!!.let { listOf(it.value, it.default) })
      val builder = DevcontainerFeatureBuilder(dir, coroutineContext, agent, model)
      // createImages returns the merged config, and SYS_PTRACE in it comes from the feature.
      val merged = builder.createImages()
      assertEquals(listOf("SYS_PTRACE"), merged.capAdd)
      // Builds the substituted Dockerfile with dir as context, which yields an image with the
      // feature installed.
      val image = DockerDefaultImageBuilder(TtySink.NULL, agent.dockerClient, object : DockerAgentDeploymentConfig {
        override fun getFile() = File(dir, DevcontainerFeature.SUBSTITUTED_DOCKER_FILE)
        override fun getCustomContextFolder() = dir
      }, agent).build()
      // The output shows that the install script saw the option value and that the feature's
      // containerEnv reached the image; --rm removes the container afterwards.
      val run = agent.cliFacade.docker().execAsyncWithResult(listOf("run", "--rm", image, "sh", "-c", "cat /greeting-hello; echo \$FEATURE_HELLO")).await()
      assertEquals("hi there\non\n", run.stdout, run.stderr)
      // cleanup deletes the generated Dockerfile, as the next line checks.
      builder.cleanup()
      assertFalse(File(dir, DevcontainerFeature.SUBSTITUTED_DOCKER_FILE).exists())
    }
    // The progress text reaches the pipe through the printer set by withContext.
    assertTrue("Creating image jb-devcontainer-features-" in pipe.text, pipe.text.toString())
  }

  @Test
  fun `missing features are reported`() = runBlocking {
    featureFolder("hello")
    // noscript has its JSON but no install.sh, and nope has no folder at all.
    featureFolder("noscript").resolve("install.sh").delete()
    val model = setup(""""./features/hello": {}, "./features/nope": {}, "./features/noscript": {}""")
    // The missing feature keeps its place at index 1 with no cache path instead of being dropped.
    assertNull(model.featureSet!!.features[1].cachePath)
    withContext(RecordingPipe().printer()) {
      DevcontainerFeatureBuilder(dir, agent, model, proxy).createImages()
    }
    // setup reports the missing folder first, then createImages reports missing data for nope and
    // the missing script for noscript.
    assertEquals(listOf("Feature $dir/./features/nope can't be found", "Installation data of feature nope is not found",
                        "The install script of feature noscript is missing"), errors)
  }

  private companion object {
    const val REGISTRY = "https://127.0.0.1:5443"
    const val MANIFEST_TYPE = "application/vnd.oci.image.manifest.v1+json"
    /**
     * Opens both the keystore and the key inside it.
     */
    val PASSWORD = "changeit".toCharArray()
  }
}
