package com.intellij.platform.split.connection.impl

import org.bouncycastle.asn1.ASN1ObjectIdentifier

/**
 * The extensions of a backend's self-signed certificate, and the product info that it carries as JSON.
 */
object SelfSignedCertificate {
  private val root = ASN1ObjectIdentifier("1.3.6.1.4.1.55555.7")
  val productInfoIdentifier: ASN1ObjectIdentifier = root.branch("1")
  val flsUrlIdentifier: ASN1ObjectIdentifier = root.branch("2")

  data class ProductInfo(
    val name: String,
    val releaseVersion: String,
    val releaseDate: String,
    val hostStamp: String,
    val effectivePlatformPrefix: String,
    val isCE: Boolean,
    val plugins: List<Plugin>,
  )

  data class Plugin(
    val name: String,
    val id: String,
    val productCode: String?,
    val releaseDate: String,
    val releaseVersion: String,
    val optional: Boolean,
  )
}
