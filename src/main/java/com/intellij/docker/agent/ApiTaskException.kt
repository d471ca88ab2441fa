/*
 * An exception type that carries only a message and no cause.
 */
package com.intellij.docker.agent

class ApiTaskException(message: String) : Exception(message)
