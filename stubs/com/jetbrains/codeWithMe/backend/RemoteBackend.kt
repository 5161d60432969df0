// Stand-in for the remote backend IDE, a host program that can't be had here. While started it is reached in this
// process by its address (no socket); it presents a self-signed certificate with its product info and an FLS URL,
// answers the control model (its licence check refuses too) and keeps the licensing facade JSON it was sent.
package com.jetbrains.codeWithMe.backend

import com.intellij.platform.split.connection.impl.SelfSignedCertificate
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class RemoteBackend(host: String, port: Int, productInfoJson: String, enabledPluginIds: Set<String>) : IProtocol {
  private val address = "$host:$port"
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()
  override val lifetime = Lifetime()

  /** How many times a client has connected to this backend. */
  val connections = MutableStateFlow(0)

  val certificate: X509Certificate = run {
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val name = X500Name("CN=$host")
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now), Date(now + 86_400_000L), name, keys.public)
      .addExtension(SelfSignedCertificate.productInfoIdentifier, false, DERUTF8String(productInfoJson))
      .addExtension(SelfSignedCertificate.flsUrlIdentifier, false, DERUTF8String("http://$address/fls"))
    JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)))
  }

  init {
    codeWithMeUnattendedHostControlModel.checkLicense.set { false }
    codeWithMeUnattendedHostControlModel.isPluginEnabled.set { it in enabledPluginIds }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getOrCreateExtension(type: KClass<T>, create: () -> T): T = extensions.computeIfAbsent(type) { create() } as T

  fun start() {
    started[address] = this
  }

  /** Ends the client's connection; the address is free again. */
  fun stop() {
    started.remove(address, this)
    lifetime.terminate()
  }

  companion object {
    private val started = ConcurrentHashMap<String, RemoteBackend>()

    /** The backend started at that address, or null when none is. */
    fun connect(host: String, port: Int): RemoteBackend? = started["$host:$port"]?.also { backend -> backend.connections.update { it + 1 } }
  }
}
