package com.intellij.docker.agent.settings;

/**
 * An environment variable or build argument: {@code NAME=value}.
 */
public interface DockerEnvVar {
  String getName();

  String getValue();
}
