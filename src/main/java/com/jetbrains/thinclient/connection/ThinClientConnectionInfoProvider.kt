/*
 * Turns a link into an open connection: it waits for a backend at the link's address, then pairs
 * the product info JSON from that backend's certificate with the session flags from the link's
 * fragment.
 */
package com.jetbrains.thinclient.connection

import com.google.gson.Gson
import com.intellij.platform.split.connection.impl.CodeWithMeConnectionData
import com.intellij.platform.split.connection.impl.SelfSignedCertificate
import com.jetbrains.codeWithMe.backend.RemoteBackend
import com.jetbrains.thinclient.connection.util.getCertExtensionValue
import kotlinx.coroutines.delay
import java.net.URI

/**
 * Opens the connection that a link `tcp://HOST:PORT#session=ID&remoteDev=true|false` names.
 */
class ThinClientConnectionInfoProvider(private val uri: URI) {
  /** Waits until a backend is up at the link's address, then connects to it. */
  suspend fun open(): ProtocolConnectionData {
    // Polls every RETRY_DELAY_MS with no limit, so only cancelling the caller ends the wait.
    var backend = RemoteBackend.connect(uri.host, uri.port)
    while (backend == null) {
      delay(RETRY_DELAY_MS)
      backend = RemoteBackend.connect(uri.host, uri.port)
    }
    // For session=s1&remoteDev=true this gives {session=s1, remoteDev=true}, and a link without a
    // fragment gives a single empty key with an empty value.
    val params = uri.fragment.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val productInfo = Gson().fromJson(getCertExtensionValue(backend.certificate, SelfSignedCertificate.productInfoIdentifier.id),
                                      SelfSignedCertificate.ProductInfo::class.java)
    val connectionData = CodeWithMeConnectionData(params["remoteDev"] == "true", params["session"].orEmpty())
    return ProtocolConnectionData(connectionData, productInfo, backend, backend.certificate)
  }

  private companion object {
    const val RETRY_DELAY_MS = 100L
  }
}
