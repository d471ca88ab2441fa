/*
 * Models one dev container feature: a parsed reference plus a mutable configuration that starts
 * from the user's JSON and is later completed from the feature's own metadata. extractFrom turns a
 * JsonModel into a feature through FeatureExtractor, which parses the reference and stores the raw
 * option values. downloadAndExtract fetches the feature, records cachePath and merges the
 * extracted devcontainer-feature.json into config. getFeatureEnv exposes the options as
 * environment variables, so called before the download it sees only user values, without metadata
 * defaults. Metadata is read with the shared lenient jsonMapper.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerMount
import io.ktor.util.toUpperCasePreservingASCIIRules
import java.nio.file.Files
import java.nio.file.Path

class DevcontainerFeature(val ref: FeatureRef, val config: FeatureConfig) {
  companion object {
    const val FEATURE_INSTALL_SCRIPT = "install.sh"

    /**
     * File name of the processed ("substituted") Dockerfile.
     */
    const val SUBSTITUTED_DOCKER_FILE: String = ".features.temp.dockerfile"

    const val OVERRIDE_FEATURE_INSTALL_ORDER_KEY: String = "overrideFeatureInstallOrder"

    /**
     * Lenient mapper for hand-written JSON: comments, single quotes, unquoted names and trailing
     * commas are accepted, unknown properties are ignored, and the Kotlin module lets data classes
     * with default arguments be built.
     */
    val jsonMapper: ObjectMapper = JsonFactory.builder().apply {
        enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
        enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
        enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
        enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
        enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)
        enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
        enable(JsonReadFeature.ALLOW_LEADING_DECIMAL_POINT_FOR_NUMBERS)
      }.build()
        .let { factory ->
          ObjectMapper(factory).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }
        .registerKotlinModule()

    fun extractFrom(jsonParser: JsonParser, jsonModel: JsonModel): DevcontainerFeature = FeatureExtractor(jsonParser).extractFrom(jsonModel)

    /**
     * Scans the features object for the override key; if it is absent the result is empty. An
     * array yields its elements' text values in order, and any other node throws, including a JSON
     * null, which Jackson gives as a node rather than Kotlin null.
     */
    fun extractOverrideInstallOrder(jsonParser: JsonParser, featuresNode: JsonNode): List<String> {
      val key = featuresNode.fields().asSequence().find { it.key == OVERRIDE_FEATURE_INSTALL_ORDER_KEY } ?: return emptyList()

      return when (val orderRootNode = key.value) {
        null -> emptyList()

        is ArrayNode -> orderRootNode.asSequence().map { it.textValue() }.toList()

        else -> throw JsonMappingException(jsonParser, "Invalid definition in '${OVERRIDE_FEATURE_INSTALL_ORDER_KEY}'")
      }
    }
  }

  @JsonIgnore
  fun getFeatureEnv(): Array<DockerEnvVar>? = config.options?.map { (optionName, optionVal) ->
    DockerEnvVarImpl(getEnvVarName(optionName), optionVal.value)
  }?.toTypedArray()

  /**
   * Every character outside [A-Za-z0-9_] becomes "_", then a leading run of digits and underscores
   * collapses to a single "_", and the result is upper-cased. E.g. "my-option" gives "MY_OPTION"
   * and "2fa" gives "_FA".
   */
  private fun getEnvVarName(optionName: String): String {
    val nonWordCharRegex = "[^\\w_]".toRegex()
    val leadingDigitsRegex = "^[\\d_]+".toRegex()
    return optionName
      .replace(nonWordCharRegex, "_")
      .replace(leadingDigitsRegex, "_")
      .toUpperCasePreservingASCIIRules()
  }


  /**
   * Path of the extracted feature; stays null until downloadAndExtract gets a result from the
   * downloader.
   */
  internal var cachePath: String? = null

  suspend fun downloadAndExtract(workingDir: Path, proxy: DevcontainerDataExchangeProxy) {
    val downloader = DevcontainerFeatureDownloader.create(workingDir, this, proxy)
    cachePath = downloader.downloadAndExtract()?.toString()
    cachePath?.let { path ->
      // the feature json config file should be downloaded and extracted as well
      val configPath = Path.of(path, "devcontainer-feature.json")
      loadConfig(configPath, proxy)?.let { config ->
        mergeConfig(config)
      }
    }
  }

  /**
   * Replaces each listed field with the metadata value, nulls included, so user settings in those
   * fields do not survive. Options are the exception: they are merged, and left as they are when
   * the metadata has none. id, entrypoints and isRequired are not touched.
   */
  private fun mergeConfig(metaConfig: FeatureConfig) {
    config.apply {
      version = metaConfig.version
      name = metaConfig.name
      description = metaConfig.description
      documentationURL = metaConfig.documentationURL
      licenseURL = metaConfig.licenseURL
      metaConfig.options?.let { options = mergeOptions(it) }
      containerEnv = metaConfig.containerEnv
      mounts = metaConfig.mounts
      init = metaConfig.init
      privileged = metaConfig.privileged
      capAdd = metaConfig.capAdd
      securityOpt = metaConfig.securityOpt
      entrypoint = metaConfig.entrypoint
      installsAfter = metaConfig.installsAfter
      deprecated = metaConfig.deprecated
      legacyIds = metaConfig.legacyIds
    }
  }

  /**
   * Starts from the user's options and walks the metadata options. E.g. user {version: "1.2"} and
   * metadata {version: type string, default "latest"; arch: default "x64"} give version with value
   * "1.2" and metadata type, and arch with value "x64". User options that the metadata lacks are
   * kept unchanged.
   */
  private fun mergeOptions(options: Map<String, FeatureOption>): Map<String, FeatureOption> {
    return (config.options?.toMutableMap() ?: mutableMapOf()).apply {
      options.entries.forEach { (optKey, optValue) ->
        put(optKey, get(optKey)?.mergeWith(optValue) ?: optValue.transform())
      }
    }
  }

  /**
   * A missing file is reported through the proxy and yields null, leaving config as it was;
   * malformed content makes the mapper throw.
   */
  private fun loadConfig(configPath: Path, proxy: DevcontainerDataExchangeProxy): FeatureConfig? {
    if (!Files.exists(configPath)) {
      proxy.error(DockerAgentBundle.message("devcontainer.features.file.not.found", configPath))
      return null
    }
    return Files.readString(configPath)
      .let { jsonMapper.readValue<FeatureConfig>(it) }
  }

  override fun toString() = ref.toString()

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  data class JsonModel(val id: String? = null,
                       val options: Map<String, String>? = null)

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  data class FeatureConfig(
    val id: String? = null,
    var version: String? = null,
    var name: String? = null,
    var description: String? = null,
    var documentationURL: String? = null,
    var licenseURL: String? = null,
    var options: Map<String, FeatureOption>? = null,
    var containerEnv: Map<String, String>? = null,
    var mounts: List<DockerMount>? = null,
    var init: Boolean? = null,
    var privileged: Boolean? = null,
    var capAdd: List<String>? = null,
    var securityOpt: List<String>? = null,
    var entrypoint: String? = null,
    var entrypoints: List<String>? = null,
    var installsAfter: List<FeatureRef>? = null,
    var deprecated: Boolean? = null,
    var legacyIds: List<String>? = null,
    val isRequired: Boolean = true) {
    // Combines another configuration into this one. init and privileged become true if either side
    // is true and false otherwise, never null. Capability and security lists are concatenated and
    // deduplicated. A single entrypoint on either side is folded into the list, and the single
    // field is cleared. containerEnv entries from the other config overwrite ours on equal keys.
    fun mergeWith(otherConfig: FeatureConfig) {
      init = init == true || otherConfig.init == true
      privileged = privileged == true || otherConfig.privileged == true
      capAdd = mergeLists(capAdd, otherConfig.capAdd)?.distinct()
      securityOpt = mergeLists(securityOpt, otherConfig.securityOpt)?.distinct()
      otherConfig.mounts?.let { mergeMounts(it) } // we inherit always the base feature mounts
      val ourEntrypoints = entrypoints ?: entrypoint?.let { listOf(it) }
      val otherEntrypoints = otherConfig.entrypoints ?: otherConfig.entrypoint?.let { listOf(it) }
      entrypoints = mergeLists(ourEntrypoints, otherEntrypoints)
      entrypoint = null
      otherConfig.containerEnv?.let { containerEnv = containerEnv?.plus(it) ?: it }
    }

    // Null only when both lists are null; otherwise l1 followed by l2, e.g. [a] and null give [a],
    // null and [b] give [b].
    private fun <T> mergeLists(l1: List<T>?, l2: List<T>?): List<T>? {
      return l1?.let {
        it + (l2 ?: listOf())
      } ?: l2
    }

    // Base mounts whose source matches any overriding mount are dropped and copies of the
    // overriding ones are appended. With no base mounts the overriding list is taken as is,
    // without copies.
    private fun mergeMounts(overriding: List<DockerMount>) {
      mounts = mounts?.let { origMounts ->
        mutableListOf<DockerMount>().apply {
          addAll(origMounts.filter { baseMount -> overriding.find { it.source == baseMount.source } == null })
          addAll(overriding.map { it.copy() })
        }
      } ?: overriding
    }
  }

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  data class FeatureOption(
    val type: String? = null,
    val default: String? = null,
    val value: String?) {
    /**
     * value falls back to the other option's default, not its value. type and default prefer this
     * option's own.
     */
    fun mergeWith(other: FeatureOption): FeatureOption {
      val mergedType = type ?: other.type
      val mergedDefault = default ?: other.default
      val mergedValue = value ?: other.default
      return FeatureOption(mergedType, mergedDefault, mergedValue)
    }

    /**
     * Merging with itself fills a missing value from the default, e.g. type "string", default
     * "1.0", value null gives value "1.0".
     */
    fun transform(): FeatureOption = mergeWith(this)
  }

  data class FeatureRef(
    val registry: String,
    val namespace: String,
    val id: String,
    val tag: String) {
    private constructor(ref: FeatureRef) : this(ref.registry, ref.namespace, ref.id, ref.tag)

    @JsonCreator
    constructor(text: String) : this(extractRef(text))

    @get:JsonIgnore
    val dependencyId
      get() = "$registry/$namespace/$id"

    override fun toString(): String {
      return "$dependencyId/${tag}"
    }

    val source: FeatureSource
      /**
       * The sentinel registry names set by extractRef select the source, and anything else is
       * taken as an OCI registry.
       */
      @JsonIgnore get() = when (registry) {
        DIRECT_TARBALL -> FeatureSource.DirectTarball
        LOCAL_DIR -> FeatureSource.Local
        else -> FeatureSource.OCIRegistry
      }

    companion object {
      private const val HTTPS_PREFIX = "https://"
      private const val DIRECT_TARBALL = "tarball"
      private const val LOCAL_DIR = "local"

      const val TARBALL_SUFFIX = ".tgz"
      const val TARBALL_PREFIX = "devcontainer-feature-"
      private const val DEFAULT_TAG = "latest"

      /**
       * Failures raise IllegalStateException via error(). Only the registry form reads a tag, and
       * the other two always use "latest".
       */
      private fun extractRef(id: String): FeatureRef {
        when {
          // The namespace is the text after the prefix up to the character before the file prefix,
          // and the id is the text between the file prefix and the last ".tgz".
          id.startsWith(HTTPS_PREFIX) -> {
            val tarSuffixInd = id.lastIndexOf(TARBALL_SUFFIX)
            if (tarSuffixInd < 0) error("Directly referenced feature must have $TARBALL_SUFFIX extension")
            val filePrefixInd = id.lastIndexOf(TARBALL_PREFIX)
            if (filePrefixInd < 0) error("Directly referenced feature must contain $TARBALL_PREFIX")
            if (filePrefixInd > tarSuffixInd) error("Unrecognized directly referenced feature format $id")
            val namespace = id.substring(HTTPS_PREFIX.length, filePrefixInd - 1)
            val shortId = id.substring(filePrefixInd + TARBALL_PREFIX.length, tarSuffixInd)
            return FeatureRef(DIRECT_TARBALL, namespace, shortId, DEFAULT_TAG)
          }
          // E.g. "./features/a" gives namespace "./features/", keeping the trailing slash, and id
          // "a". A trailing "/" is rejected because the id would be empty.
          id.startsWith(".") -> {
            val lastSepInd = id.lastIndexOf('/')
            if (lastSepInd < 0) error("A local feature path must contain at least one / character")
            if (lastSepInd == id.length - 1) error("Missing feature directory/id")
            val namespace = id.substring(0, lastSepInd + 1)
            val shortId = id.substring(lastSepInd + 1)
            return FeatureRef(LOCAL_DIR, namespace, shortId, DEFAULT_TAG)
          }
          else -> {
            // E.g. "ghcr.io/devcontainers/features/go:1" gives registry "ghcr.io", namespace
            // "devcontainers/features", id "go" and tag "1". At least three path segments are
            // required. A colon before the last / is a registry port, not a tag.
            val colonPos = id.lastIndexOf(':').takeIf { it > id.lastIndexOf('/') } ?: -1

            val source: String
            val tag: String
            if (colonPos >= 0) {
              source = id.substring(0, colonPos)
              tag = id.substring(colonPos + 1)
            } else {
              source = id
              tag = DEFAULT_TAG
            }

            // Middle segments join into the namespace, e.g. "a/b/c/d" gives registry "a",
            // namespace "b/c" and id "d".
            val chunks = source.split("/")
            if (chunks.size < 3) error(DockerAgentBundle.message("devcontainer.invalid.feature.reference"))
            return FeatureRef(chunks[0], chunks.subList(1, chunks.size - 1).joinToString("/"), chunks[chunks.size - 1], tag)
          }
        }
      }
    }
  }

  enum class FeatureSource {
    Local,
    DirectTarball,
    OCIRegistry
  }

  /**
   * Fields match those of an OCI image manifest, with its config descriptor and layer descriptors.
   */
  data class Manifest(
    val schemaVersion: Int,
    val mediaType: String,
    val config: ManifestConfig,
    val layers: List<ManifestLayer>)

  data class ManifestConfig(
    val digest: String,
    val mediaType: String,
    val size: Int)

  data class ManifestLayer(
    val mediaType: String,
    val digest: String,
    val size: Int)

  @get:JsonIgnore
  val featureFolderName get() = "${ref.registry}-${ref.namespace}-${ref.id}-${ref.tag}".replace('/', '-')


  private class FeatureExtractor(val jsonParser: JsonParser) {
    /**
     * A missing id fails with a mapping exception tied to the parser's location. A malformed id
     * fails inside FeatureRef instead.
     */
    fun extractFrom(jsonModel: JsonModel): DevcontainerFeature {
      if (jsonModel.id == null) {
        throw JsonMappingException(jsonParser, DockerAgentBundle.message("devcontainer.feature.missing.mandatory.identifier"))
      }
      val ref = FeatureRef(jsonModel.id)
      val result = DevcontainerFeature(ref, FeatureConfig(id = ref.id))
      jsonModel.options?.let { rawOptions ->
        result.config.options = extractOptions(rawOptions)
      }
      return result
    }

    /**
     * Raw values carry no type or default; mergeOptions fills those in from the metadata after
     * download.
     */
    private fun extractOptions(rawOptions: Map<String, String>): Map<String, FeatureOption> = rawOptions.mapValues { (_, rawValue) ->
      FeatureOption(value = rawValue)
    }
  }
}
