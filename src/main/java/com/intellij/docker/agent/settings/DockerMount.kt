package com.intellij.docker.agent.settings

import com.fasterxml.jackson.annotation.JsonCreator
import com.github.dockerjava.api.model.Mount
import com.github.dockerjava.api.model.MountType

/**
 * A mount as devcontainer.json writes it: a JSON object, or a `type=…,source=…,target=…` string.
 */
data class DockerMount @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
  val type: String = "volume",
  val source: String? = null,
  val target: String,
) {
  companion object {
    /**
     * Reads the `--mount` string form; `src`, `dst` and `destination` are accepted too, other keys
     * (such as `consistency`) are ignored.
     */
    @JvmStatic
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    fun fromString(text: String): DockerMount {
      val values = text.split(",").associate {
        it.substringBefore("=").trim() to it.substringAfter("=", "").trim()
      }
      val target = values["target"] ?: values["dst"] ?: values["destination"]
                   ?: throw IllegalArgumentException("Mount target is missing: $text")
      return DockerMount(values["type"] ?: "volume", values["source"] ?: values["src"], target)
    }

    fun toClientMount(mount: DockerMount): Mount =
      Mount().withType(MountType.valueOf(mount.type.uppercase())).withSource(mount.source).withTarget(mount.target)
  }
}
