package com.intellij.platform.split.connection.impl

/**
 * What the link says of a connection: whether it is remote development, and its session.
 */
data class CodeWithMeConnectionData(val isRemoteDev: Boolean, val sessionId: String)
