package com.intellij.platform.frontend.split.connection

/**
 * A link to a backend as the host sees it: its label, and the start of its connection.
 */
interface LinkStatus {
  fun getLabel(): String

  suspend fun start()
}
