package com.jetbrains.thinclient.connection

import com.intellij.platform.split.connection.impl.CodeWithMeConnectionData
import com.intellij.platform.split.connection.impl.SelfSignedCertificate
import com.jetbrains.rd.framework.IProtocol
import java.security.cert.X509Certificate

/** An open connection to a backend: the link's data, the backend's product, protocol and certificate. */
class ProtocolConnectionData(
  val connectionData: CodeWithMeConnectionData,
  val productInfo: SelfSignedCertificate.ProductInfo,
  val protocol: IProtocol,
  val certificate: X509Certificate,
)
