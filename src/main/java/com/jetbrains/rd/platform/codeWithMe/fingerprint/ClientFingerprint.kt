package com.jetbrains.rd.platform.codeWithMe.fingerprint

import java.net.URI

/** Which server this client connected to, and under which name. */
data class ClientFingerprint(val serverUrl: String, val clientName: String) {
  companion object {
    fun from(serverUrl: URI, clientName: String): ClientFingerprint = ClientFingerprint(serverUrl.toString(), clientName)
  }
}
