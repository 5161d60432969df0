package com.intellij.platform.split.connection.impl.exception

/** A failure after which the client stops connecting. */
open class TerminalConnectionException(message: String?) : Exception(message)

/** A failure after which the client tries to connect again. */
open class NonTerminalConnectionException(message: String?) : Exception(message)
