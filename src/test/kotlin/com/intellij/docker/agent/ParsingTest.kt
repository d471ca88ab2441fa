/*
 * Unit tests for the parsers, none of which needs a Docker engine. They cover ls -l style lines,
 * tar streams and extraction, devcontainer.json and its lenient syntax, feature references and
 * option env names, config merging, and feature install order. Each test builds its input in
 * memory or in a temp folder and compares the parsed result. JSON is read with the same mapper the
 * feature code uses.
 */
package com.intellij.docker.agent

import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel.LifecycleScript.Command
import com.intellij.docker.agent.devcontainers.feautures.*
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.*
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeatureOrderResolver.CycleDetectionException
import com.intellij.docker.agent.fs.parseLsEntry
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.util.TarCompressionUtil.tarEntries
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ParsingTest {
  @Test
  fun `ls lines`() {
    // The line holds mode, link count, numeric owner and group, size, date, time with a nanosecond
    // fraction and zone offset, then a name with its folder. lastModified is in epoch millis, with
    // the fraction cut to milliseconds and the +0300 offset moving the hour back three.
    val file = parseLsEntry("-rw-r--r--        1 1000 1000          123 2023-03-20 10:15:34.104523700 +0300 .idea/workspace.json")!!
    assertEquals(".idea/workspace.json", file.name)
    assertEquals(123L, file.length)
    assertEquals(Instant.parse("2023-03-20T07:15:34.104Z").toEpochMilli(), file.lastModified)
    // A symlink line is split at ' -> ' into name and target.
    val link = parseLsEntry("lrwxrwxrwx 1 0 0 1 2023-03-20 10:15:34 +0000 a -> b")!!
    assertEquals(listOf("a", "b", true), listOf(link.name, link.target, link.isSymlink))
    // Lines such as the 'total' header give null rather than an error.
    assertNull(parseLsEntry("total 12"))
  }

  /**
   * Sizes are set from text.length, which equals the byte count for the ASCII texts used here.
   */
  private fun tar(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    TarArchiveOutputStream(bytes).use { out ->
      entries.forEach { (name, text) ->
        out.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
        out.write(text.toByteArray())
        out.closeArchiveEntry()
      }
    }
  }.toByteArray()

  @Test
  fun `tar entries and extraction`() = runBlocking {
    val bytes = tar("a.txt" to "one", "dir/b.txt" to "two")
    // Each stream is read fully inside map, before toList asks for the next entry, because a
    // stream is valid only until then.
    val entries = ByteArrayInputStream(bytes).tarEntries().map { it.entry.name to String(it.stream.readAllBytes()) }.toList()
    assertEquals(listOf("a.txt" to "one", "dir/b.txt" to "two"), entries)

    val target = Files.createTempDirectory("extract").resolve("t").also { Files.createDirectories(it.resolve("dir")) }
    // ../evil points outside target; extraction writes dir/b.txt but nothing may appear beside
    // target.
    extractTar(ByteArrayInputStream(tar("dir/b.txt" to "two", "../evil" to "x")), target.toString())
    assertEquals("two", Files.readString(target.resolve("dir/b.txt")))
    assertFalse(Files.exists(target.resolveSibling("evil")))
  }

  private fun read(json: String) = DevcontainerFeature.jsonMapper.readValue<DevcontainerJsonModel>(json)

  @Test
  fun `devcontainer json`() {
    // The input has a // comment and trailing commas, which the mapper must accept.
    // overrideFeatureInstallOrder sits inside features but is read into the feature set, not as a
    // feature.
    val model = read("""
      {
        // a comment
        "image": "busybox",
        "features": {
          "ghcr.io/devcontainers/features/go:1": { "version": "1.22", },
          "./local/foo": {},
          "overrideFeatureInstallOrder": ["ghcr.io/devcontainers/features/go"],
        },
        "postStartCommand": { "a": "echo a", "b": ["touch", "b"] },
        "dockerComposeFile": "compose.yml",
        "mounts": ["type=bind,source=/src,target=/dst", { "type": "volume", "source": "v", "target": "/v" }],
      }""")
    val features = model.featureSet!!
    // A feature id is the last path segment, without its tag.
    assertEquals(listOf("go", "foo"), features.features.map { it.ref.id })
    assertEquals("1.22", features.features[0].config.options!!["version"]!!.value)
    assertEquals(listOf("ghcr.io/devcontainers/features/go"), features.overrideFeatureInstallOrder)
    // In the object form each command keeps its name; a string value becomes string form (true)
    // and an array becomes argv form (false).
    assertEquals(listOf(Command("a", true, listOf("echo a")),
                        Command("b", false, listOf("touch", "b"))),
                 model.postStartCommand!!.commands)
    // dockerComposeFile accepts one string or an array and always comes out as a list; mounts
    // accept both the string and the object form.
    assertEquals(listOf("compose.yml"), model.dockerComposeFiles)
    assertEquals(listOf(DockerMount("bind", "/src", "/dst"), DockerMount("volume", "v", "/v")), model.mounts)

    val other = read("""{ "postStartCommand": "echo x", "dockerComposeFile": ["a.yml", "b.yml"] }""")
    assertEquals(listOf(Command(null, true, listOf("echo x"))), other.postStartCommand!!.commands)
    assertEquals(listOf("a.yml", "b.yml"), other.dockerComposeFiles)
    val array = read("""{ "postStartCommand": ["ls", "-a"] }""")
    assertEquals(listOf(Command(null, false, listOf("ls", "-a"))), array.postStartCommand!!.commands)

    assertThrows<JsonMappingException> {
      // An empty object cannot be extracted into a feature and raises JsonMappingException.
      DevcontainerFeature.extractFrom(DevcontainerFeature.jsonMapper.createParser("{}"), DevcontainerFeature.JsonModel())
    }
  }

  @Test
  fun `feature references, env and config merges`() {
    val oci = FeatureRef("ghcr.io/devcontainers/features/go:1")
    // An OCI ref splits into registry, namespace, id and tag.
    assertEquals(listOf("ghcr.io", "devcontainers/features", "go", "1", FeatureSource.OCIRegistry),
                 listOf(oci.registry, oci.namespace, oci.id, oci.tag, oci.source))
    val tarball = FeatureRef("https://example.com/some/devcontainer-feature-x.tgz")
    // For a tarball URL the namespace is host plus path, and the id comes from the
    // devcontainer-feature-<id>.tgz file name.
    assertEquals(listOf("example.com/some", "x", FeatureSource.DirectTarball), listOf(tarball.namespace, tarball.id, tarball.source))
    val local = FeatureRef("./local/foo")
    // A local path keeps its ./ and trailing slash in the namespace.
    assertEquals(listOf("./local/", "foo", FeatureSource.Local), listOf(local.namespace, local.id, local.source))
    // A ref with only two segments is rejected.
    assertThrows<IllegalStateException> { FeatureRef("two/segments") }

    val options = mapOf("my-opt" to FeatureOption(value = "1"), "2fast" to FeatureOption(value = "2"))
    val feature = DevcontainerFeature(oci, FeatureConfig(id = "go", options = options, containerEnv = mapOf("F" to "f"),
                                                         capAdd = listOf("SYS_PTRACE"), entrypoint = "/feature.sh"))
    // Option names become env names: upper-cased, with - turned into _ and a leading digit
    // replaced by _, so my-opt gives MY_OPT and 2fast gives _FAST.
    assertEquals(listOf("MY_OPT=1", "_FAST=2"), feature.getFeatureEnv()!!.map { "${it.name}=${it.value}" })

    val model = DevcontainerJsonModel(featureSet = DevcontainerFeatureSet(listOf(feature)), containerEnv = mapOf("A" to "model"),
                                      capAdd = listOf("NET_ADMIN"))
    // init set in the base config stays true, privileged is false when no config sets it, and
    // capAdd lists the base entries before the model's. In containerEnv the model wins for A while
    // B comes from the base, and the feature's entrypoint is collected.
    val merged = model.mergeConfigs(listOf(FeatureConfig(init = true, containerEnv = mapOf("A" to "base", "B" to "base"),
                                                         capAdd = listOf("SYS_PTRACE"))))
    assertEquals(true, merged.init)
    assertEquals(false, merged.privileged)
    assertEquals(listOf("SYS_PTRACE", "NET_ADMIN"), merged.capAdd)
    assertEquals(mapOf("A" to "model", "B" to "base"), merged.containerEnv)
    assertEquals(listOf("/feature.sh"), merged.featureSet!!.entrypoints)
  }

  /**
   * Builds a feature under reg/ns whose installsAfter refers to the given ids under the same
   * prefix.
   */
  private fun feature(id: String, vararg after: String) =
    DevcontainerFeature(FeatureRef("reg/ns/$id"), FeatureConfig(id, installsAfter = after.map { FeatureRef("reg/ns/$it") }))

  @Test
  fun `feature install order`() {
    // a installs after b and after implicit, which is not in the set.
    val a = feature("a", "b", "implicit")
    val b = feature("b")
    val standalone = feature("s")
    fun order(vararg override: String) = DevcontainerFeatureSet(listOf(a, b, standalone), override.map { "reg/ns/$it" })
      .resolveDependencies().map { it.ref.id }
    // By default b comes before a, because a installs after b; overriding with a moves a ahead of
    // b, so the override beats installsAfter.
    assertEquals(listOf("s", "b", "a"), order())
    assertEquals(listOf("s", "a", "b"), order("a"))
    val cycle = DevcontainerFeatureSet(listOf(feature("x", "y"), feature("y", "x")))
    // x and y each install after the other, which forms a cycle.
    assertThrows<CycleDetectionException> { cycle.resolveDependencies() }
  }
}
