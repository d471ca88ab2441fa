/*
 * A read-only view of one container label's key and value.
 */
package com.intellij.docker.agent.settings;

public interface DockerLabel {
  String getKey();

  String getValue();
}
