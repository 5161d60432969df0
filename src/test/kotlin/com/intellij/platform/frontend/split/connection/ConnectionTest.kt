package com.intellij.platform.frontend.split.connection

import com.google.gson.Gson
import com.intellij.ide.licensing.session.LicensingSession
import com.intellij.ide.licensing.session.LicensingSessionManager
import com.intellij.ide.licensing.session.PluginLicensingSession
import com.intellij.remoteDev.util.LocalUserSettings
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.fingerprint.ClientFingerprint
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.ThinClientConnectionInfoProvider
import com.jetbrains.thinclient.connection.ThinClientConnectionManager
import com.jetbrains.thinclient.connection.state.ClientConnectionStateService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ConnectionTest {
  /**
   * Thrown from callbacks, so a test can tell its own exception from any real failure.
   */
  private class Marker : Exception()

  @Test
  fun `remote development with a known product runs a licensing session, then ends disconnected forcibly`(@TempDir config: Path) = runBlocking<Unit> {
    /**
     * The stubbed PathManager reads this property, so the fingerprint file goes into the temporary
     * folder.
     */
    System.setProperty("frontend.config.dir", config.toString())
    val backend = startBackend(6101, "Alpha")
    val link = "tcp://localhost:6101#session=s1&remoteDev=true"
    startHandler("alice", link)

    assertEquals(ConnectionCode.FORCED_DISCONNECT.value, terminalState().code)
    /**
     * Alpha maps to XA in the stub product table, and only plugin.a is enabled on the backend, so
     * the facade lists that plugin alone, unlicensed.
     */
    assertEquals("""{"productCode":"XA","enabledPlugins":["plugin.a"],"licensed":false}""",
                 backend.codeWithMeUnattendedHostControlModel.licensingFacadeJson.valueOrNull)
    assertNull(application.getUserData(LicensingSessionManager.SESSION_ID_KEY))
    /**
     * Session s1 is gone after the end, so the factory runs and throws Marker.
     */
    assertThrows(Marker::class.java) { LicensingSessionManager.getInstance().getOrCreateSession("s1") { throw Marker() } }
    assertEquals("alice", LocalUserSettings.userName)
    val file = FingerprintJsonManager().file
    /**
     * Polls every 20 ms for up to 5 s rather than expecting the file once the state is terminal.
     */
    withTimeout(5_000) { while (!Files.exists(file)) delay(20) }
    /**
     * The fingerprint holds the link text and this machine's host name, not alice.
     */
    assertEquals(ClientFingerprint(link, ThinClientConnectionManager.getHostName()),
                 Gson().fromJson(Files.readString(file), ClientFingerprint::class.java))
  }

  @Test
  fun `a product that the licensing service doesn't know ends unable to connect`() = runBlocking<Unit> {
    startBackend(6102, "Gamma")
    startHandler("bob", "tcp://localhost:6102#session=s2&remoteDev=true")

    assertEquals(ConnectionCode.UNDETERMINED_PRODUCT_CODE.value, terminalState().code)
  }

  @Test
  fun `a CE backend carrying the plugin product gets a plugin licensing session`() = runBlocking<Unit> {
    startBackend(6103, "BetaCE", isCE = true, pluginProductCode = PluginLicensingSession.productCode)
    val data = ThinClientConnectionInfoProvider(java.net.URI("tcp://localhost:6103#session=s3&remoteDev=true")).open()
    var session: LicensingSession? = null

    // The callback keeps the session and throws Marker, which coroutineScope rethrows and
    // runCatching keeps for the asserts.
    val error = runCatching { coroutineScope { ThinClientConnector.connect(data) { session = it; throw Marker() } } }.exceptionOrNull()

    assertInstanceOf(Marker::class.java, error)
    assertInstanceOf(PluginLicensingSession::class.java, session)
  }

  @Test
  fun `the client connects again once the backend is back`() = runBlocking<Unit> {
    val first = startBackend(6104, "Alpha")
    startHandler("dave", "tcp://localhost:6104#session=s4&remoteDev=false")
    withTimeout(5_000) { first.connections.first { it == 1 } }

    first.stop()
    // A new backend on the freed port counts from 0, so reaching 1 below shows a second
    // connection.
    val second = startBackend(6104, "Alpha")

    withTimeout(5_000) { second.connections.first { it == 1 } }
    // Losing the backend did not make the state terminal.
    assertEquals(ConnectionStateKind.Connecting, ClientConnectionStateService.state.value)
    second.stop()
  }
}
