/*
 * Checks that a link without remote development keeps the state at Connecting once the backend is
 * reached. It also checks that cancelling the connection-flow scope, as a user cancel does, ends
 * the connection with USER_CANCELED, value 1.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.platform.split.connection.impl.ConnectionFlowService
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.state.ClientConnectionStateService
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Its own class, so its own JVM: cancelling ends the application's connection scope.
class UserCancelTest {
  @Test
  fun `a link that is not remote development runs until the user cancels`() = runBlocking<Unit> {
    val backend = startBackend(6201, "Alpha")
    startHandler("erin", "tcp://localhost:6201#session=s5&remoteDev=false")
    withTimeout(5_000) { backend.connections.first { it == 1 } }
    // The 300 ms pause gives the flow time to leave Connecting, so the next assertion means it
    // stayed.
    delay(300)
    assertEquals(ConnectionStateKind.Connecting, ClientConnectionStateService.state.value)

    ConnectionFlowService.getInstance().coroutineScope.cancel()

    assertEquals(ConnectionCode.USER_CANCELED.value, terminalState().code)
  }
}
