/*
 * A terminal connection failure for a forced disconnect that carries the action to run once the
 * connection has ended. Unless another action is passed, that action publishes a terminal state
 * with FORCED_DISCONNECT (value 3) and the same message.
 */
package com.jetbrains.thinclient.connection.exception

import com.intellij.platform.split.connection.impl.exception.TerminalConnectionException
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.state.ClientConnectionStateService

/** The connection was disconnected forcibly; [terminationAction] runs once it has ended. */
class ConnectionTerminatedForciblyException(
  val terminationAction: TerminationAction = TerminationAction {
    ClientConnectionStateService.setTerminalState(ConnectionCode.FORCED_DISCONNECT.value, "Disconnected forcibly")
  },
) : TerminalConnectionException("Disconnected forcibly") {
  fun interface TerminationAction {
    fun runAfterTermination()
  }
}
