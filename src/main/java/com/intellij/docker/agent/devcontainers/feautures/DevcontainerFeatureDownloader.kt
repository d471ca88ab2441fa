/*
 * Turns a devcontainer feature into an extracted folder under the working directory, choosing a
 * fetcher by the reference's source. The HTTP fetchers share one flow: create
 * `workingDir/featureFolderName`, open a tar stream through `fetchTar`, extract it there and
 * return the folder. Any exception is reported through the proxy as a localized message and yields
 * null. The tarball fetcher gunzips a single https download. The OCI fetcher reads the manifest
 * and then downloads its first layer, retrying a request once with a bearer token after a 401
 * challenge and keeping that token for its later requests.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.i18n.DockerAgentBundle
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a feature's files into [workingDir] and gives their folder, or null after reporting a failure
 * through [proxy].
 */
abstract class DevcontainerFeatureDownloader(
  protected val feature: DevcontainerFeature,
  protected val workingDir: Path,
  protected val proxy: DevcontainerDataExchangeProxy,
) {
  abstract suspend fun downloadAndExtract(): Path?

  companion object {
    // The `when` covers every source, so each source maps to exactly one fetcher class.
    fun create(workingDir: Path, feature: DevcontainerFeature, proxy: DevcontainerDataExchangeProxy): DevcontainerFeatureDownloader =
      when (feature.ref.source) {
        DevcontainerFeature.FeatureSource.Local -> LocalFeatureDownloader(feature, workingDir, proxy)
        DevcontainerFeature.FeatureSource.DirectTarball -> TarballFeatureDownloader(feature, workingDir, proxy)
        DevcontainerFeature.FeatureSource.OCIRegistry -> OciFeatureDownloader(feature, workingDir, proxy)
      }
  }
}

/**
 * Extracts a tar fetched over https into `workingDir/<featureFolderName>`.
 */
private abstract class HttpFeatureDownloader(feature: DevcontainerFeature, workingDir: Path, proxy: DevcontainerDataExchangeProxy) :
  DevcontainerFeatureDownloader(feature, workingDir, proxy) {
  /**
   * Each HTTP fetcher builds its own client; NORMAL redirects follow everything except a switch
   * from https to http.
   */
  protected val client: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

  protected abstract fun fetchTar(): InputStream

  /**
   * Runs on the IO dispatcher because sending and extracting block the thread.
   */
  override suspend fun downloadAndExtract(): Path? = withContext(Dispatchers.IO) {
    try {
      val target = workingDir.resolve(feature.featureFolderName)
      Files.createDirectories(target)
      // `use` closes the stream even when extraction throws; for the tarball fetcher, closing the
      // gzip wrapper also closes the response body.
      fetchTar().use { extractTar(it, target.toString()) }
      target
    }
    catch (e: Exception) {
      proxy.error(DockerAgentBundle.message("devcontainers.feature.download.failed", feature.ref, e.message))
      null
    }
  }

  /**
   * The Accept and Authorization headers are added only when their arguments are non-null.
   */
  protected fun get(url: String, accept: String? = null, token: String? = null): HttpResponse<InputStream> {
    val request = HttpRequest.newBuilder(URI(url)).apply {
      accept?.let { header("Accept", it) }
      token?.let { header("Authorization", "Bearer $it") }
    }.build()
    return client.send(request, HttpResponse.BodyHandlers.ofInputStream())
  }

  /**
   * On a status other than 200, the body is closed before throwing, so the connection is not left
   * open; a 404 gives "GET <uri> answered 404".
   */
  protected fun HttpResponse<InputStream>.bodyIfOk(): InputStream {
    if (statusCode() != 200) {
      body().close()
      throw IOException("GET ${uri()} answered ${statusCode()}")
    }
    return body()
  }
}

/**
 * `https://<namespace>/devcontainer-feature-<id>.tgz`
 */
private class TarballFeatureDownloader(feature: DevcontainerFeature, workingDir: Path, proxy: DevcontainerDataExchangeProxy) :
  HttpFeatureDownloader(feature, workingDir, proxy) {
  override fun fetchTar(): InputStream {
    val ref = feature.ref
    // The namespace is used as host and path, and the id sits between the two tarball constants of
    // `FeatureRef`.
    val url = "https://${ref.namespace}/${DevcontainerFeature.FeatureRef.TARBALL_PREFIX}${ref.id}${DevcontainerFeature.FeatureRef.TARBALL_SUFFIX}"
    return GZIPInputStream(get(url).bodyIfOk())
  }
}

/**
 * The first layer of the feature's OCI manifest; a Bearer challenge is answered with an anonymous token.
 */
private class OciFeatureDownloader(feature: DevcontainerFeature, workingDir: Path, proxy: DevcontainerDataExchangeProxy) :
  HttpFeatureDownloader(feature, workingDir, proxy) {
  private var token: String? = null

  override fun fetchTar(): InputStream {
    val ref = feature.ref
    val base = "https://${ref.registry}/v2/${ref.namespace}/${ref.id}"
    // Asks for the OCI manifest media type and parses the body with the shared feature JSON
    // mapper.
    val manifest = getAuthorized("$base/manifests/${ref.tag}", MANIFEST_TYPE).bodyIfOk().use {
      DevcontainerFeature.jsonMapper.readValue(it, DevcontainerFeature.Manifest::class.java)
    }
    // Only the first layer is fetched; a manifest with an empty layer list ends in an IOException,
    // which `downloadAndExtract` reports.
    val layer = manifest.layers.firstOrNull() ?: throw IOException("The manifest of $ref has no layers")
    return getAuthorized("$base/blobs/${layer.digest}").bodyIfOk()
  }

  /**
   * Retries at most once: the second response is returned whatever its status.
   */
  private fun getAuthorized(url: String, accept: String? = null): HttpResponse<InputStream> {
    val response = get(url, accept, token)
    val challenge = response.headers().firstValue("WWW-Authenticate").orElse(null)
    // Responses other than a 401 with a Bearer challenge pass through unchanged, including any
    // non-200 status, which `bodyIfOk` rejects later.
    if (response.statusCode() != 401 || challenge == null || !challenge.startsWith("Bearer ")) return response
    response.body().close()
    val params = CHALLENGE_PARAM.findAll(challenge).associate { it.groupValues[1] to it.groupValues[2] }
    val realm = params["realm"] ?: throw IOException("No realm in the challenge: $challenge")
    val query = listOfNotNull(params["service"]?.let { "service=$it" }, params["scope"]?.let { "scope=$it" }).joinToString("&")
    val answer = get(if (query.isEmpty()) realm else "$realm?$query").bodyIfOk().use { DevcontainerFeature.jsonMapper.readTree(it) }
    // Accepts either a `token` or an `access_token` field; if neither is present, the token
    // becomes null.
    token = (answer["token"] ?: answer["access_token"])?.asText()
    return get(url, accept, token)
  }

  private companion object {
    const val MANIFEST_TYPE = "application/vnd.oci.image.manifest.v1+json"
    /**
     * A key is a run of word characters, and its value is everything between the double quotes.
     */
    val CHALLENGE_PARAM = Regex("(\\w+)=\"([^\"]*)\"")
  }
}
