/*
 * Wraps one container of a docker-java client, with its id and labels fixed at construction. Port
 * bindings, environment and user come from a fresh inspect each time `containerAdditionalData` is
 * read. Copying out hands back the engine's archive stream from a task on the IO dispatcher.
 * Copying in wraps the bytes as a one-entry tar built in memory and extracts it into the parent
 * folder of the target path.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerAdditionalData
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

internal class DockerAgentContainerImpl(
  private val client: DockerClient,
  override val containerId: String,
  override val containerLabels: Map<String, String>,
) : DockerAgentContainer {
  override val containerAdditionalData: DockerAgentContainerAdditionalData?
    get() {
      // Returns null when the container no longer exists; other inspect errors propagate to the
      // caller.
      val inspect = try {
        client.inspectContainerCmd(containerId).exec()
      }
      catch (_: NotFoundException) {
        return null
      }
      // Produces one entry per host binding of each exposed port; a host port spec that is not a
      // plain integer gives a null host port.
      val portBindings = inspect.networkSettings?.ports?.bindings.orEmpty().flatMap { (port, bindings) ->
        bindings.orEmpty().map {
          DockerPortBindingImpl().apply {
            containerPort = port.port
            hostPort = it.hostPortSpec?.toIntOrNull()
            hostIp = it.hostIp
          }
        }
      }
      // Splits at the first '=', so "A=b=c" becomes name A and value "b=c", and "A" alone gets an
      // empty value.
      val envVars = inspect.config.env.orEmpty().map { DockerEnvVarImpl(it.substringBefore("="), it.substringAfter("=", "")) }
      return DockerAgentContainerAdditionalData(portBindings, envVars, inspect.config.user)
    }

  override fun copyArchiveFromContainer(path: String): CompletableFuture<InputStream> =
    CompletableFuture.supplyAsync({ client.copyArchiveFromContainerCmd(containerId, path).exec() }, Dispatchers.IO.asExecutor())

  override fun copyContentToContainer(content: ByteArray, path: String) {
    val tar = ByteArrayOutputStream()
    TarArchiveOutputStream(tar).use { out ->
      out.putArchiveEntry(TarArchiveEntry(path.substringAfterLast('/')).apply { size = content.size.toLong() })
      out.write(content)
      out.closeArchiveEntry()
    }
    // Extracts into the parent folder: "/etc/app.conf" goes to "/etc", and "/app.conf" has an
    // empty parent that becomes "/".
    client.copyArchiveToContainerCmd(containerId)
      .withTarInputStream(ByteArrayInputStream(tar.toByteArray()))
      .withRemotePath(path.substringBeforeLast('/').ifEmpty { "/" })
      .exec()
  }
}
