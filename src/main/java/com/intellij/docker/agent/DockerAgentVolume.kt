/*
 * Holds a docker-java volume inspection response unchanged, with no behavior of its own.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.command.InspectVolumeResponse

class DockerAgentVolume(val volume: InspectVolumeResponse)
