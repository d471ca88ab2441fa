/*
 * Formats a localized message by filling the bundle's pattern for the key with MessageFormat.
 */
package com.intellij.docker.agent.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object DockerAgentBundle {
  private val bundle: ResourceBundle = ResourceBundle.getBundle("messages.DockerAgentBundle")

  /**
   * `getString` throws MissingResourceException for an unknown key.
   */
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
