/*
 * Wraps a container made from a devcontainer.json and reads its settings back from the container's
 * labels and environment: the backend port, shutdown action, display name and backend environment.
 * It also runs lifecycle scripts through `exec` and waits for the engine to publish the backend
 * port. The JSON config file is read as a tar archive copied out of the container, and written
 * back whole. `containerAdditionalData` is fetched from the engine on each access, so every
 * property built on it makes a fresh call.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.hasRootUser
import com.intellij.docker.agent.remote.exec
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.util.TarCompressionUtil
import com.intellij.docker.agent.util.mapJsonTo
import com.intellij.docker.agent.util.toJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A container created from a devcontainer.json.
 */
class Devcontainer(val agentContainer: DockerAgentContainer) {
  /**
   * The JSON config file that `DEVCONTAINER_CONFIG_PATH` names in the container.
   */
  data class Config(val connectionParams: Map<String, String> = emptyMap()) {
    companion object {
      fun decodeFromString(text: String): Config = text.mapJsonTo()

      fun encodeToString(config: Config): String = toJson(config)
    }
  }
}

/**
 * Starts each command in its own `async` child. `supervisorScope` returns only after all of them
 * finish, and a failure in one does not cancel the others. Exit codes are only logged, so a
 * non-zero code never fails the script.
 */
internal suspend fun DevcontainerJsonModel.LifecycleScript.execute(container: DockerAgentContainer, agent: DockerAgent) {
  supervisorScope {
    commands.forEach { command ->
      async {
        // The shell form joins the argument list with spaces into one `sh -c` string; for example,
        // ["npm", "install"] becomes `sh -c "npm install"`.
        val exitCode = if (command.useShell) {
          agent.exec(
            container.containerId,
            arrayOf("sh", "-c", command.command.joinToString(" "))
          ).exitCode.await()
        }
        else {
          agent.exec(
            container.containerId,
            command.command.toTypedArray()
          ).exitCode.await()
        }
        DevcontainerFromModelBuilder.logger.info(
          "Launch container lifecycle script command: ${command.command.joinToString(" ")}, " +
          "name: ${command.name ?: "unknown"}, shell: ${command.useShell}, exit code: $exitCode"
        )
      }
    }
  }
}

/**
 * Stops when the label is absent or is `stopCompose` or `stopContainer`; any other value keeps the
 * container running.
 */
internal fun Devcontainer.shouldStopAfterShutdown(): Boolean {
  val shutdownAction = agentContainer.containerLabels["com.intellij.devcontainer.shutdown.action"]
  return shutdownAction == "stopCompose" ||
         shutdownAction == "stopContainer" ||
         shutdownAction == null
}

/**
 * Checks every 500 ms for a binding whose container port is `backendPort`, for up to 10 s. On
 * timeout it fails with an error rather than returning null.
 */
internal suspend fun Devcontainer.waitForHostPort(): Int {
  return withTimeoutOrNull(10000L) {
    flow<DockerPortBinding> {
      // Poll until the backend port is published on the host.
      while (true) {
        agentContainer.containerAdditionalData?.portBindings
          ?.firstOrNull { it.containerPort == backendPort }
          ?.let { emit(it) }
        delay(500)
      }
    }.first().hostPort
  } ?: error("Cannot find exposed container port")
}

/**
 * The devcontainer label wins over `IDEA_BACKEND_PORT`. A non-numeric value makes `toInt` throw.
 */
internal val Devcontainer.backendPort: Int
  get() {
    val labels = agentContainer.containerLabels
    labels["com.intellij.devcontainer.backend.port"]?.let {
      return it.toInt()
    }
    return labels["IDEA_BACKEND_PORT"]?.toInt()
           ?: error("Backend port is not specified")
  }

internal val Devcontainer.hasRootUser: Boolean get() = agentContainer.hasRootUser

/**
 * Null when the label is absent. Both keys and values are resolved; for example,
 * `${containerEnv:HOME}` with HOME=/root gives `/root`, and `${containerEnv:X:dflt}` with X unset
 * gives `dflt`.
 */
internal val Devcontainer.backendEnvs: Map<String, String>?
  get() {
    val value = agentContainer.containerLabels["com.intellij.devcontainer.backend.envs"] ?: return null
    val env = value.mapJsonTo<Map<String, String>>()
    val containerEnvs = agentContainer.containerAdditionalData?.envVars?.associate {
      it.name to it.value
    } ?: emptyMap()

    // Resolves ${containerEnv:NAME} and ${containerEnv:NAME:default} against the container environment;
    // unresolvable references are left untouched.
    fun String.normalizeRemoteEnv(containerEnvs: Map<String, String>): String {
      return replace(Regex("\\$\\{containerEnv:(\\w+)(?::([^}]+))?}")) { match ->
        val variableName = match.groupValues[1]
        val defaultValue = match.groupValues[2]
        containerEnvs[variableName] ?: defaultValue.takeIf { it.isNotEmpty() } ?: match.value
      }
    }

    return env.mapKeys { it.key.normalizeRemoteEnv(containerEnvs) }
      .mapValues { it.value.normalizeRemoteEnv(containerEnvs) }
  }

/**
 * When a name appears more than once in the environment, `associate` keeps its last value.
 */
internal val Devcontainer.configPath: String?
  get() = agentContainer.containerAdditionalData?.envVars?.associate { it.name to it.value }
    ?.get("DEVCONTAINER_CONFIG_PATH")

/**
 * Fails when `DEVCONTAINER_CONFIG_PATH` is unset. Only the first tar entry is read, and its bytes
 * are decoded as UTF-8.
 */
internal suspend fun Devcontainer.readConfig(): Devcontainer.Config {
  val containerConfig = configPath ?: error("Cannot find devcontainer config file path")
  val configFileBytes = withContext(Dispatchers.IO) {
    val configContentTar = agentContainer.copyArchiveFromContainer(containerConfig).await()
    with(TarCompressionUtil) { configContentTar.tarEntries() }.first().stream.readAllBytes()
  }
  val configContent = configFileBytes.toString(Charsets.UTF_8)
  return Devcontainer.Config.decodeFromString(configContent)
}

internal suspend fun Devcontainer.getConnectionParams(): Map<String, String> {
  return readConfig().connectionParams
}

/**
 * Reads the config, applies `modify`, and overwrites the same path with the re-encoded JSON;
 * `configPath` is fetched from the engine again for the write.
 */
internal suspend fun Devcontainer.modifyConfigFile(modify: (Devcontainer.Config) -> Devcontainer.Config) {
  val fileContent = modify(readConfig()).let {
    Devcontainer.Config.encodeToString(it).toByteArray()
  }
  agentContainer.copyContentToContainer(fileContent, configPath!!)
}

internal val Devcontainer.presentableName: String?
  get() = agentContainer.containerLabels["com.intellij.devcontainer.presentable.name"]
