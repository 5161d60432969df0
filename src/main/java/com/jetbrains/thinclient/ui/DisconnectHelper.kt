package com.jetbrains.thinclient.ui

import com.jetbrains.thinclient.connection.exception.ConnectionTerminatedForciblyException
import kotlinx.coroutines.CompletableDeferred

object DisconnectHelper {
  @Volatile
  private var connectionEnd = CompletableDeferred<Exception>()

  /** Begins a connection: its end completes with the first cause, a forced disconnect or another. */
  fun newConnection(): CompletableDeferred<Exception> = CompletableDeferred<Exception>().also { connectionEnd = it }

  fun forceDisconnect() {
    connectionEnd.complete(ConnectionTerminatedForciblyException())
  }
}
