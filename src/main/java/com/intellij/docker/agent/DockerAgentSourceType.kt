/*
 * The two deployment sources; a config's sourceType string is one of these names.
 */
package com.intellij.docker.agent

enum class DockerAgentSourceType {
  IMAGE,
  FILE
}
