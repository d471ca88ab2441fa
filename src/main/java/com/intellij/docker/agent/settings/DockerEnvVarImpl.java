/*
 * An immutable name and value pair; both are stored exactly as passed.
 */
package com.intellij.docker.agent.settings;

public class DockerEnvVarImpl implements DockerEnvVar {
  private final String myName;
  private final String myValue;

  public DockerEnvVarImpl(String name, String value) {
    myName = name;
    myValue = value;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getValue() {
    return myValue;
  }
}
