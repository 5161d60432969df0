package com.jetbrains.rd.platform.codeWithMe.comms.state

/** The state of the client's connection. */
sealed class ConnectionStateKind {
  object Connecting : ConnectionStateKind()

  /** The connection ended for good, with a [com.jetbrains.thinclient.connection.ConnectionCode] value. */
  data class Terminal(val code: Int, val message: String?) : ConnectionStateKind()
}
