package com.intellij.docker.agent.settings;

/**
 * A published container port; the host port is null when the engine picks it.
 */
public interface DockerPortBinding {
  int getContainerPort();

  Integer getHostPort();

  String getHostIp();
}
