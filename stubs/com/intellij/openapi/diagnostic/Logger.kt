// Stand-in for the IDE platform's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)

  fun info(message: String) = log.info(message)

  fun debug(message: String) = log.fine(message)

  /**
   * Only logs at SEVERE; the platform's test logger throws on an error instead.
   */
  fun error(message: String, t: Throwable?) = log.log(Level.SEVERE, message, t)

  fun assertTrue(value: Boolean, message: String): Boolean {
    if (!value) error(message, AssertionError(message))
    return value
  }

  companion object {
    @JvmStatic
    fun getInstance(type: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
