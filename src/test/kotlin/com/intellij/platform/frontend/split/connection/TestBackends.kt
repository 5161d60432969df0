package com.intellij.platform.frontend.split.connection

import com.google.gson.Gson
import com.intellij.platform.split.connection.impl.SelfSignedCertificate.Plugin
import com.intellij.platform.split.connection.impl.SelfSignedCertificate.ProductInfo
import com.jetbrains.codeWithMe.backend.RemoteBackend
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.state.ClientConnectionStateService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import java.net.URI

/** Starts a backend on localhost with two plugins, of which `plugin.a` is enabled. */
fun startBackend(port: Int, platformPrefix: String, isCE: Boolean = false, pluginProductCode: String = "PA"): RemoteBackend {
  val plugins = listOf(Plugin("Plugin A", "plugin.a", pluginProductCode, "20261101", "1.0", true),
                       Plugin("Plugin B", "plugin.b", null, "20261101", "2.1", false))
  val info = ProductInfo("Backend", "2026.3", "20261201", "stamp", platformPrefix, isCE, plugins)
  return RemoteBackend("localhost", port, Gson().toJson(info), setOf("plugin.a")).apply { start() }
}

/** Starts a handler for the link as the host does, with the key whose label slot no other string uses. */
suspend fun startHandler(userName: String, link: String): FrontendConnectionHandler {
  ClientConnectionStateService.setState(ConnectionStateKind.Connecting)
  return FrontendConnectionHandler('\u0001', 7, '\u54c1', userName, URI(link)).also { it.start() }
}

suspend fun terminalState(): ConnectionStateKind.Terminal =
  withTimeout(10_000) { ClientConnectionStateService.state.first { it is ConnectionStateKind.Terminal } as ConnectionStateKind.Terminal }
