package com.intellij.platform.split.connection.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.net.URI

/**
 * The application's connection flow: the server it was started for and the scope its connection runs in.
 */
class ConnectionFlowService private constructor() {
  @Volatile
  var originalUrl: URI? = null

  @Volatile
  var initialConnection: Boolean = false

  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob())

  companion object {
    private val instance = ConnectionFlowService()

    @JvmStatic
    fun getInstance(): ConnectionFlowService = instance
  }
}
