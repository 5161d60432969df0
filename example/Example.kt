// The host's part, and no more: starts the backend stand-in for the link's address, creates the handler and starts it,
// waits until the connection state is terminal or the seconds pass (then cancels, as the user would), and prints.
// Arguments: link, user name, product-info JSON file, enabled plugin ids (comma-separated), seconds.
import com.intellij.platform.frontend.split.connection.FrontendConnectionHandler
import com.intellij.platform.split.connection.impl.ConnectionFlowService
import com.intellij.remoteDev.util.LocalUserSettings
import com.jetbrains.codeWithMe.backend.RemoteBackend
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.thinclient.connection.state.ClientConnectionStateService
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.net.URI

fun main(args: Array<String>) = runBlocking {
  val link = URI(args[0])
  val backend = RemoteBackend(link.host, link.port, File(args[2]).readText(), args[3].split(',').toSet())
  backend.start()
  val handler = FrontendConnectionHandler('\u0001', 7, '\u54c1', args[1], link)
  handler.start()
  val terminal = ClientConnectionStateService.state
  val state = withTimeoutOrNull(args[4].toLong() * 1000) { terminal.first { it is ConnectionStateKind.Terminal } }
    ?: ConnectionFlowService.getInstance().coroutineScope.cancel().let { terminal.first { it is ConnectionStateKind.Terminal } }
  println("label: ${handler.getLabel()}")
  println("user name: ${LocalUserSettings.userName}")
  println("fingerprint file: ${FingerprintJsonManager().file}")
  println("terminal state: $state")
  println("facade JSON received by the backend: ${backend.codeWithMeUnattendedHostControlModel.licensingFacadeJson.valueOrNull}")
  backend.stop()
}
