/*
 * Holds the client's one connection state, starting at Connecting, behind a read-only StateFlow
 * that waiters collect.
 */
package com.jetbrains.thinclient.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The client's connection state. */
object ClientConnectionStateService {
  private val mutableState = MutableStateFlow<ConnectionStateKind>(ConnectionStateKind.Connecting)
  val state: StateFlow<ConnectionStateKind> = mutableState.asStateFlow()

  fun setState(kind: ConnectionStateKind) {
    // StateFlow skips a value equal to the current one, so an equal Terminal set twice wakes no
    // collector.
    mutableState.value = kind
  }

  fun setTerminalState(code: Int, message: String?) = setState(ConnectionStateKind.Terminal(code, message))
}
