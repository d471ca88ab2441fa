/*
 * A mutable port binding, filled through setters or parsed by `fromString`; the host port and host
 * ip stay null when they are not given.
 */
package com.intellij.docker.agent.settings;

public class DockerPortBindingImpl implements DockerPortBinding {
  private int myContainerPort;
  private Integer myHostPort;
  private String myHostIp;

  @Override
  public int getContainerPort() {
    return myContainerPort;
  }

  public void setContainerPort(int containerPort) {
    myContainerPort = containerPort;
  }

  @Override
  public Integer getHostPort() {
    return myHostPort;
  }

  public void setHostPort(Integer hostPort) {
    myHostPort = hostPort;
  }

  @Override
  public String getHostIp() {
    return myHostIp;
  }

  public void setHostIp(String hostIp) {
    myHostIp = hostIp;
  }

  /**
   * Parses "3000", "8080:80" or "127.0.0.1:8080:80" (host ip, host port, container port).
   */
  public static DockerPortBindingImpl fromString(String text) {
    String[] parts = text.trim().split(":");
    // More than two colons are rejected.
    if (parts.length > 3) throw new IllegalArgumentException("Invalid port binding: " + text);
    DockerPortBindingImpl binding = new DockerPortBindingImpl();
    binding.setContainerPort(Integer.parseInt(parts[parts.length - 1]));
    // An empty host part, as in ":80", leaves the host port null; a port that is not a number
    // throws NumberFormatException.
    if (parts.length > 1 && !parts[parts.length - 2].isEmpty()) {
      binding.setHostPort(Integer.parseInt(parts[parts.length - 2]));
    }
    if (parts.length == 3) binding.setHostIp(parts[0]);
    return binding;
  }
}
