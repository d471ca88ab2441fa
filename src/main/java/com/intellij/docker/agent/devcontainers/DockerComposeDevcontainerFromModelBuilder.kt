/*
 * Starts a dev container from a compose-based model by running `docker compose up` with the
 * model's compose files plus a temporary override file, streaming output to the deployment
 * terminal when one is in the coroutine context. After a zero exit code, it lists the agent's
 * containers and returns the one whose compose data names both the override file and the model's
 * service. A nonzero exit or a missing match ends in an exception.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.composeData
import com.intellij.docker.agent.util.nullize
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.future.await

class DockerComposeDevcontainerFromModelBuilder(
  model: DevcontainerJsonModel,
) : DevcontainerFromModelBuilder(model) {
  override suspend fun createContainer(agent: DockerAgent, devcontainerDir: File, labels: Map<String, String>, pathMapper: DockerAgentPathMapper, contextDir: File): DockerAgentContainer {
    // Null when no tty printer is in the coroutine context; output is then dropped and no pty
    // options are passed.
    val pipe: DockerTerminalPipe.WithTty? = coroutineContext[DockerAgentDeployment.DeployTtyPrinterKey]?.pipe
    val cli = agent.cliFacade.docker()
    val service = checkNotNull(model.dockerComposeService) { "Cannot find compose service in the model" }
    val files = checkNotNull(model.dockerComposeFiles) { "Cannot find compose files in the model" }
    check(files.isNotEmpty())

    // The main service is appended and duplicates dropped, e.g. ["app","db"] plus "app" gives
    // ["app","db"]. With no run services, no names follow, so compose starts every service.
    val runServices = model.dockerComposeRunServices?.nullize()?.let { it + service }?.distinct()?.toTypedArray() ?: emptyArray()
    val overrideFile = createTempOverrideFile(contextDir = contextDir, model, labels, pathMapper)
    // The override file comes last, so compose merges it over the model's files, e.g. `compose -f
    // a.yml -f <override> up -d --force-recreate db app`.
    val args = listOf("compose") +
               (files + overrideFile.toString()).flatMap { listOf("-f", it) } +
                 listOf("up", "-d", "--force-recreate") +
                 runServices
    val result = try {
      cli.execAsyncWithResult(args,
                              stdErrListener = { err -> pipe?.printError(err) },
                              stdOutListener = { out -> pipe?.print(out) },
                              workDir = devcontainerDir.path,
                              ptyOptions = pipe?.let { Cli.PtyOptions(it.terminalColumns, it.terminalRows) }).await()
    }
    finally {
      // Deleted before the exit code is checked, so a failed, unstarted or cancelled run also
      // removes it. Matching below uses only the path string.
      Files.deleteIfExists(overrideFile)
    }
    if (result.exitCode != 0) {
      throw RuntimeException("`docker-compose` process finished with exit code ${result.exitCode}")
    }
    // A failed container listing is rethrown here.
    val containers = agent.obtainContainers().getOrThrow()
    // the created container is recognized by the override file among its compose files
    return containers
             .asSequence()
             .mapNotNull { container -> container.composeData?.let { container to it } }
             .firstOrNull { (_, data) -> data.files.map { it.path }.contains(overrideFile.toString()) && data.service == service }
             ?.first
           ?: error("Cannot find created docker compose devcontainer")
  }
}
