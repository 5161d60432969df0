package com.jetbrains.thinclient.connection.util

import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import java.security.cert.X509Certificate

/** The string that the certificate holds under the extension [oid], or null. */
fun getCertExtensionValue(certificate: X509Certificate, oid: String): String? =
  certificate.getExtensionValue(oid)?.let { (JcaX509ExtensionUtils.parseExtensionValue(it) as? ASN1String)?.string }
