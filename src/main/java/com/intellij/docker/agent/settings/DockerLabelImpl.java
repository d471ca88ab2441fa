/*
 * A mutable label filled through setters; the key and value stay null until they are set.
 */
package com.intellij.docker.agent.settings;

public class DockerLabelImpl implements DockerLabel {
  private String myKey;
  private String myValue;

  @Override
  public String getKey() {
    return myKey;
  }

  public void setKey(String key) {
    myKey = key;
  }

  @Override
  public String getValue() {
    return myValue;
  }

  public void setValue(String value) {
    myValue = value;
  }
}
