/*
 * Terminal failures that carry their ConnectionCode and can become the terminal state the client
 * publishes. The one subclass here covers a backend whose product info matches no licensed
 * product.
 */
package com.jetbrains.thinclient.connection.exception

import com.intellij.platform.split.connection.impl.SelfSignedCertificate
import com.intellij.platform.split.connection.impl.exception.TerminalConnectionException
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode

/** The client can't connect to this backend at all. */
abstract class UnableToConnectException(private val code: ConnectionCode, message: String) : TerminalConnectionException(message) {
  /**
   * For an UndeterminedProductCodeException this gives code 4 with the text built below.
   */
  fun toTerminalState(): ConnectionStateKind.Terminal = ConnectionStateKind.Terminal(code.value, message)

  class UndeterminedProductCodeException(productInfo: SelfSignedCertificate.ProductInfo) : UnableToConnectException(
    ConnectionCode.UNDETERMINED_PRODUCT_CODE,
    "No licensed product for ${productInfo.name} (platform prefix ${productInfo.effectivePlatformPrefix})",
  )
}
