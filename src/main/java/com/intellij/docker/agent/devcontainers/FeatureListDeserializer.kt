package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeatureSet

/**
 * Custom deserializer for the devcontainer list of features.
 * Every entry of the features object except "overrideFeatureInstallOrder" is read as a feature
 * with its options converted to strings, and the install order override is read separately.
 * If this fails, the node is parsed into [DevcontainerFeatureSet] by a plain Kotlin-aware [ObjectMapper].
 */
internal object FeatureListDeserializer : JsonDeserializer<DevcontainerFeatureSet>() {

  @Suppress("TooGenericExceptionCaught")
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DevcontainerFeatureSet {
    // The whole tree is read up front so the fallback can re-parse the same content after the
    // stream has been consumed.
    val node: JsonNode = p.codec.readTree(p)
    // This check sits outside the try, so a non-object reaches the caller as an error instead of
    // the fallback.
    if (!node.isObject) {
      throw JsonMappingException(p, "Json object is expected")
    }
    // Any failure, including an Error, switches to a fresh mapper that ignores this context's
    // configuration.
    return try {
      DevcontainerFeatureSet(
        features = node.fields().asSequence()
          .filter { it.key != DevcontainerFeature.OVERRIDE_FEATURE_INSTALL_ORDER_KEY }
          .map { (name, element) ->
            DevcontainerFeature.extractFrom(p, DevcontainerFeature.JsonModel(
              name,
              element.fields().asSequence().associate { it.key to it.value.asText() }
            ))
          }
          .toList(),
        DevcontainerFeature.extractOverrideInstallOrder(p, node)
      )
    }
    catch (_: Throwable) {
      //fall back to the default deserializer
      ObjectMapper().registerKotlinModule().readValue<DevcontainerFeatureSet>(node.toString())
    }
  }

}
