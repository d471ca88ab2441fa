package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.PortBinding
import com.github.dockerjava.api.model.Ports
import com.github.dockerjava.core.command.CreateContainerCmdImpl
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.cli.model.DockerRunCliParser

/**
 * A create-container command that only holds settings (with a host config from the start); it
 * cannot be executed: `DockerAgentContext.createContainer` creates the container from them.
 */
class CreateContainerCmdConfig : CreateContainerCmdImpl(
  CreateContainerCmd.Exec { throw UnsupportedOperationException("CreateContainerCmdConfig only holds settings") }, null, ""
)

/**
 * The config's container command with its run options, entrypoint, command, labels, env, user and
 * port bindings applied, in that order.
 */
internal fun getFullySpecifiedCreateContainerCmd(config: DockerAgentDeploymentConfig): CreateContainerCmd {
  val cmd = config.containerCmdConfig
  config.customRunOptions?.let { options ->
    DockerRunCliParser().apply { setContextFolder(config.customContextFolder) }.parse(cmd, options)
  }
  config.entrypoint?.let { cmd.withEntrypoint(*it) }
  config.command?.let { cmd.withCmd(*it) }
  config.labels?.let { labels -> cmd.withLabels(cmd.labels.orEmpty() + labels.associate { it.key to it.value }) }
  config.envVars?.let { vars -> cmd.withEnv(cmd.env.orEmpty().toList() + vars.map { "${it.name}=${it.value.orEmpty()}" }) }
  config.user?.let(cmd::withUser)
  config.portBindings?.forEach {
    cmd.publish(PortBinding(Ports.Binding(it.hostIp, it.hostPort?.toString()), ExposedPort.tcp(it.containerPort)))
  }
  return cmd
}

/**
 * Exposes the binding's container port and publishes it.
 */
internal fun CreateContainerCmd.publish(binding: PortBinding) {
  val hostConfig = checkNotNull(hostConfig)
  hostConfig.withPortBindings((hostConfig.portBindings ?: Ports()).apply { add(binding) })
  withExposedPorts(exposedPorts.orEmpty().toList() + binding.exposedPort)
}
