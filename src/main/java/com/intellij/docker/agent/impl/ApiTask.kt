package com.intellij.docker.agent.impl

import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.util.safeCatching
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.future

/**
 * A task of the API: its failures come back as a failed [Result]; cancellation is rethrown.
 */
internal class ApiTask<T>(private val task: suspend () -> T) {
  suspend fun perform(): Result<T> = safeCatching { task() }
}

/**
 * Runs [task] in the context's scope.
 */
internal fun <T> promiseApiTask(context: DockerAgentContext, task: suspend () -> T): CompletableFuture<T> =
  context.scope.future { task() }
