/*
 * Turns a devcontainer lifecycle script value into commands: an object gives one named command per
 * entry, an array gives one unnamed command of its items, and a string gives one unnamed command
 * holding that string. The boolean on each command is true only for the string forms.
 */
package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode

internal object LifecycleScriptDeserializer : JsonDeserializer<DevcontainerJsonModel.LifecycleScript>() {
  override fun deserialize(
    p: JsonParser,
    ctxt: DeserializationContext,
  ): DevcontainerJsonModel.LifecycleScript {
    val node: JsonNode = p.codec.readTree(p)
    // Any other node kind (number, boolean, null) throws, as does an object entry that is neither
    // string nor array.
    return when {
      node.isObject -> {
        DevcontainerJsonModel.LifecycleScript(
          node.fields().asSequence()
            .map { (name, element) ->
              when {
                element.isTextual -> DevcontainerJsonModel.LifecycleScript.Command(name, true, listOf(element.asText()))
                element.isArray -> DevcontainerJsonModel.LifecycleScript.Command(name, false, element.map { it.asText() })
                else -> throw JsonMappingException(p, "Cannot parse lifecycle script")
              }
            }
            .toList()
        )
      }
      // Items are read with asText, so a nested object or array item becomes an empty string
      // rather than failing.
      node.isArray -> {
        DevcontainerJsonModel.LifecycleScript(
          listOf(
            DevcontainerJsonModel.LifecycleScript.Command(null, false, node.map { it.asText() })
          )
        )
      }
      node.isTextual -> {
        DevcontainerJsonModel.LifecycleScript(
          listOf(
            DevcontainerJsonModel.LifecycleScript.Command(null, true, listOf(node.asText()))
          )
        )
      }
      else -> throw JsonMappingException(p, "Cannot parse lifecycle script")
    }
  }

}
