/*
 * Shared helpers for the agent: running blocking docker-java commands on the IO dispatcher, and
 * JSON through one Jackson mapper with Kotlin support. It also holds Result wrappers that let
 * coroutine cancellation propagate, and reads compose data from container labels.
 */
package com.intellij.docker.agent.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.dockerjava.api.command.SyncDockerCmd
import com.intellij.docker.agent.DockerAgentContainer
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> SyncDockerCmd<T>.execOnIO(): T = withContext(Dispatchers.IO) { exec() }

@PublishedApi
internal val agentJsonMapper: ObjectMapper = jacksonObjectMapper()

inline fun <reified T> String.mapJsonTo(): T = agentJsonMapper.readValue(this)

fun toJson(value: Any?): String = agentJsonMapper.writeValueAsString(value)

/**
 * Turns an empty list into null and returns any other list unchanged.
 */
fun <T> List<T>.nullize(): List<T>? = ifEmpty { null }

/**
 * Like [runCatching], but cancellation is rethrown.
 */
inline fun <R> safeCatching(block: () -> R): Result<R> = try {
  Result.success(block())
}
catch (e: CancellationException) {
  throw e
}
catch (e: Throwable) {
  Result.failure(e)
}

/**
 * On failure, runs the transform under `safeCatching`, so an exception thrown by the transform
 * becomes the new failure; a success is returned as is.
 */
inline fun <R> Result<R>.recoverSafeCatching(transform: (Throwable) -> R): Result<R> =
  exceptionOrNull()?.let { safeCatching { transform(it) } } ?: this

/**
 * The compose files and service of a container that compose created.
 */
data class DockerComposeData(val files: List<File>, val service: String)

val DockerAgentContainer.composeData: DockerComposeData?
  get() {
    /**
     * Both compose labels must be present; the config files label is a comma-separated list of
     * paths.
     */
    val files = containerLabels["com.docker.compose.project.config_files"] ?: return null
    val service = containerLabels["com.docker.compose.service"] ?: return null
    return DockerComposeData(files.split(",").map(::File), service)
  }
