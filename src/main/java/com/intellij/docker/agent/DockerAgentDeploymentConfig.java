package com.intellij.docker.agent;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.intellij.docker.agent.impl.CreateContainerCmdConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerPortBinding;

import java.io.File;

/**
 * What a deployment builds or pulls, and how its container runs; every setting has a default.
 */
public interface DockerAgentDeploymentConfig {
  enum PullImage {
    ALWAYS,
    MISSING
  }

  /**
   * A {@link DockerAgentSourceType} name: "FILE" when a Dockerfile is given, else "IMAGE".
   */
  default String sourceType() {
    return getFile() != null || dockerFilePath() != null ? DockerAgentSourceType.FILE.name() : DockerAgentSourceType.IMAGE.name();
  }

  default String[] getImplicitlyRequiredImages() {
    return null;
  }

  default String[] getImageTags() {
    return null;
  }

  default boolean isBuildImageOnly() {
    return false;
  }

  default PullImage getPullImage() {
    return PullImage.MISSING;
  }

  default File getCustomContextFolder() {
    return null;
  }

  default DockerEnvVar[] getBuildArgs() {
    return null;
  }

  /**
   * Build options of {@code docker build}: {@code --target} and {@code --cache-from}.
   */
  default String[] getCustomBuildOptions() {
    return null;
  }

  default String[] getEntrypoint() {
    return null;
  }

  default String[] getCommand() {
    return null;
  }

  default DockerLabel[] getLabels() {
    return null;
  }

  /**
   * Options of {@code docker run}, read by {@code DockerRunCliParser}.
   */
  default String[] getCustomRunOptions() {
    return null;
  }

  default String getUser() {
    return null;
  }

  default DockerEnvVar[] getEnvVars() {
    return null;
  }

  default File getFile() {
    return null;
  }

  default DockerPortBinding[] getPortBindings() {
    return null;
  }

  /**
   * A fresh command that holds the container's settings.
   */
  default CreateContainerCmd getContainerCmdConfig() {
    return new CreateContainerCmdConfig();
  }

  /**
   * The tag of a built image when {@link #getImageTags()} names none.
   */
  default String imageId() {
    return null;
  }

  /**
   * The Dockerfile when {@link #getFile()} is null.
   */
  default String dockerFilePath() {
    return null;
  }
}
