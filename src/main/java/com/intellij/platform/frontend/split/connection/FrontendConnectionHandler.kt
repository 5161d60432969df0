/*
 * Starts a connection from this client to a server and keeps reconnecting after non-terminal
 * failures. start records the server URI on ConnectionFlowService, then launches a fingerprint
 * write and a TerminalConnectionLambda as sibling coroutines in that service's scope.
 * connectWithUserName sets the user name and runs connectTraced, which loops attempts inside
 * telemetry spans around connectOnEdt. connectOnEdt opens each connection offered by the flow and
 * suspends until the backend ends it. Text constants come from decryptString, which reads a table
 * built once by decodeTable and caches each result.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.impl.ConnectionFlowService
import com.intellij.platform.split.connection.impl.exception.NonTerminalConnectionException
import com.intellij.platform.split.connection.impl.exception.TerminalConnectionException
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.LocalUserSettings
import com.jetbrains.rd.platform.codeWithMe.fingerprint.ClientFingerprint
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.thinclient.connection.ThinClientConnectionInfoProvider
import com.jetbrains.thinclient.connection.ThinClientConnectionManager
import com.jetbrains.thinclient.ui.DisconnectHelper
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Connects the client to the server and keeps retrying after non-terminal failures.
 */
class FrontendConnectionHandler(
    keyHigh: Char,
    keyMid: Int,
    keyLow: Char,
    private val sessionName: String,
    private val serverUri: URI,
) : LinkStatus {

  private val label: String = decryptString(
    647310452,
    647307055,
    ((keyHigh.code.toLong() shl 48) or ((keyMid.toLong() shl 32) ushr 16) or ((keyLow.code.toLong() shl 48) ushr 48)).toInt()
  )

  override fun getLabel(): String = label

  override suspend fun start() {
    // The URI is stored on the shared service before either coroutine below is launched.
    ConnectionFlowService.getInstance().originalUrl = serverUri

    val scope = ConnectionFlowService.getInstance().coroutineScope
    // Both launches go into the service's scope, so start returns without waiting for the
    // fingerprint write or the connection.
    scope.launch {
      writeFingerprint(serverUri)
    }
    scope.launch {
      TerminalConnectionLambda(this@FrontendConnectionHandler).launchConnection(scope)
    }
  }

  /**
   * Runs connection attempts in a traced span; stops only on a terminal failure or cancellation.
   */
  private suspend fun connectTraced(connectFlow: StateFlow<*>): Nothing {
    // Set once before the first attempt; this loop never resets it.
    ConnectionFlowService.getInstance().initialConnection = true

    // Exits only by throwing, which is why the return type is Nothing.
    while (true) {
      // Throws CancellationException if the coroutine was cancelled, so a retry after a
      // non-terminal failure does not start.
      coroutineContext.ensureActive()
      try {
        val tracer = TelemetryManager.getTracer(RDCT)
        val spanName = decryptString(714827528, -714811678, CONNECT_KEY)
        // A zero-length span named spanName plus a suffix is started and ended at once for each
        // attempt, before the span that covers the attempt itself.
        tracer.spanBuilder(spanName + decryptString(714827529, -714813140, CONNECT_KEY)).startSpan().end()

        val span = tracer.spanBuilder(spanName).startSpan()
        try {
          span.makeCurrent().use {
            connectOnEdt(connectFlow)
          }
        }
        catch (c: CancellationException) {
          // Cancellation is rethrown without marking the span as an error.
          throw c
        }
        catch (t: Throwable) {
          // Other failures mark the span ERROR and go on to the outer handlers; finally ends the
          // span on every path.
          span.setStatus(StatusCode.ERROR)
          throw t
        }
        finally {
          span.end()
        }
      }
      catch (t: TerminalConnectionException) {
        LOG.info(decryptString(714827524, 714809033, CONNECT_KEY) + t.message + decryptString(714827525, -714812107, CONNECT_KEY))
        // A terminal failure is logged and rethrown, ending the loop.
        throw t
      }
      catch (t: NonTerminalConnectionException) {
        // A non-terminal failure is only logged, so the loop retries at once with no delay.
        LOG.info(decryptString(714827526, 714801693, CONNECT_KEY) + t.message + decryptString(714827527, 714813572, CONNECT_KEY))
      }
      catch (c: CancellationException) {
        LOG.info(decryptString(714827520, 714809409, CONNECT_KEY))
        throw c
      }
      catch (t: Throwable) {
        // Any other failure is logged as an error and the loop retries as well.
        LOG.error(decryptString(714827521, -714808548, CONNECT_KEY), t)
      }
    }
  }

  private suspend fun connectOnEdt(
    connectFlow: StateFlow<*>,
  ): Nothing {
    // Collection runs on the EDT; collecting a StateFlow never finishes, so this only leaves by
    // throwing.
    withContext(Dispatchers.EDT) {
      // Each emitted value is cast to ThinClientConnectionInfoProvider; any other type throws
      // ClassCastException, which reaches the generic handler in connectTraced and is retried.
      connectFlow.collect { provider ->
        val data = (provider as ThinClientConnectionInfoProvider).open()
        val connectionEnd = DisconnectHelper.newConnection()
        // When the backend protocol's lifetime ends, connectionEnd is completed with a
        // NonTerminalConnectionException that connectTraced treats as retryable.
        data.protocol.lifetime.onTermination {
          connectionEnd.complete(NonTerminalConnectionException("The backend closed the connection"))
        }
        // When the lambda runs, it suspends until connectionEnd is completed and throws the
        // exception it holds, ending collection for this attempt.
        ThinClientConnector.connect(data) { throw connectionEnd.await() }
      }
    }
  }

  suspend fun connectWithUserName(
    connectFlow: StateFlow<*>,
    userName: String,
  ): Nothing {
    // Set before the first attempt so every attempt sees the same user name.
    LocalUserSettings.userName = userName
    // The loop runs in a child scope of the caller's coroutine and is cancelled with it.
    coroutineScope {
      connectTraced(connectFlow)
    }
  }

  private fun writeFingerprint(serverUrl: URI) {
    val clientName = runCatching {
      ThinClientConnectionManager.getHostName()
    }.getOrElse { decryptString(1801703174, -1801711619, FINGERPRINT_KEY) }

    val fingerprint = ClientFingerprint.from(serverUrl, clientName)
    FingerprintJsonManager().writeSessionFingerprint(fingerprint)
  }

  companion object {
    // Keys that select and decode the string constants used in connectTraced and writeFingerprint.
    private const val CONNECT_KEY = 714809257
    private const val FINGERPRINT_KEY = 1801697196

    /**
     * Built once when the companion initialises; DECODED has the same 17 slots, so every index
     * reaching decryptString must be below 17.
     */
    private val ENCODED: Array<String?> = decodeTable()
    private val DECODED = arrayOfNulls<String>(17)

    private val LOG: Logger = Logger.getInstance(Companion::class.java)

    @JvmStatic
    private fun serverUri(handler: FrontendConnectionHandler): URI = handler.serverUri

    @JvmStatic
    private fun sessionName(handler: FrontendConnectionHandler): String = handler.sessionName

    @JvmStatic
    private fun logger(): Logger = LOG

    // Splits the packed data into chunks and unmasks each of them.
    private fun decodeTable(): Array<String?> {
      // The first block gives 9 strings (one of 8 chars, then eight of 1 char) and the second
      // gives 8 (one of 9 chars, then seven of 1 char), filling exactly 17 slots.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = "\u0001".repeat(24)
      var length = data.length
      var chunkLength = 8
      var position = -1
      var seed = 7
      var secondBlock = false
      while (true) {
        // Starting at -1 puts the first chunk at 0; afterwards the increment skips the length char
        // that precedes every later chunk.
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var n = 0
        do {
          val mask = when (n % 7) {
            0 -> 8; 1 -> 35; 2 -> 28; 3 -> 6; 4 -> 75; 5 -> 123
            else -> 88
          }
          // The mask cycles every 7 chars and is combined with the block's seed before the XOR.
          chars[n] = (chars[n].code xor (seed xor mask)).toChar()
          n++
        } while (n < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          // While data remains, the char at position gives the next chunk's length.
          chunkLength = data[position].code
          continue
        }
        if (secondBlock) break
        // The second block restarts with its own length, first chunk size and seed; the flag stops
        // the loop after it.
        data = "\u0001".repeat(23)
        length = data.length
        chunkLength = 9
        position = -1
        seed = 56
        secondBlock = true
      }
      return strings
    }

    // Decodes a string constant once and caches it.
    private fun decryptString(selector: Int, salt: Int, key: Int): String {
      // Only the low 16 bits count, e.g. if selector xor key equals 0x78a7 the index is 2.
      val index = (selector xor key xor 0x78a5) and 0xffff
      if (DECODED[index] == null) {
        val chars = ENCODED[index]!!.toCharArray()
        // The shift is read from the first char's low byte before that char is itself decoded; the
        // else branch covers 255.
        val shift = when (chars[0].code and 0xff) {
          0 -> 39; 1 -> 9; 2 -> 253; 3 -> 220; 4 -> 161; 5 -> 218; 6 -> 237; 7 -> 197
          8 -> 142; 9 -> 103; 10 -> 245; 11 -> 217; 12 -> 131; 13 -> 63; 14 -> 234; 15 -> 19
          16 -> 101; 17 -> 93; 18 -> 254; 19 -> 21; 20 -> 6; 21 -> 192; 22 -> 36; 23 -> 148
          24 -> 209; 25 -> 206; 26 -> 157; 27 -> 226; 28 -> 140; 29 -> 158; 30 -> 155; 31 -> 213
          32 -> 119; 33 -> 136; 34 -> 118; 35 -> 111; 36 -> 27; 37 -> 141; 38 -> 100; 39 -> 225
          40 -> 244; 41 -> 171; 42 -> 242; 43 -> 4; 44 -> 199; 45 -> 15; 46 -> 55; 47 -> 82
          48 -> 112; 49 -> 122; 50 -> 67; 51 -> 251; 52 -> 162; 53 -> 53; 54 -> 134; 55 -> 10
          56 -> 81; 57 -> 110; 58 -> 8; 59 -> 42; 60 -> 181; 61 -> 106; 62 -> 130; 63 -> 40
          64 -> 20; 65 -> 51; 66 -> 223; 67 -> 233; 68 -> 222; 69 -> 7; 70 -> 44; 71 -> 186
          72 -> 107; 73 -> 94; 74 -> 102; 75 -> 240; 76 -> 57; 77 -> 47; 78 -> 128; 79 -> 219
          80 -> 84; 81 -> 230; 82 -> 178; 83 -> 221; 84 -> 126; 85 -> 58; 86 -> 0; 87 -> 255
          88 -> 96; 89 -> 32; 90 -> 14; 91 -> 70; 92 -> 3; 93 -> 235; 94 -> 189; 95 -> 214
          96 -> 228; 97 -> 224; 98 -> 187; 99 -> 208; 100 -> 205; 101 -> 108; 102 -> 25; 103 -> 124
          104 -> 183; 105 -> 144; 106 -> 12; 107 -> 204; 108 -> 207; 109 -> 216; 110 -> 201; 111 -> 211
          112 -> 232; 113 -> 62; 114 -> 132; 115 -> 120; 116 -> 91; 117 -> 29; 118 -> 152; 119 -> 168
          120 -> 179; 121 -> 200; 122 -> 43; 123 -> 215; 124 -> 252; 125 -> 121; 126 -> 22; 127 -> 249
          128 -> 65; 129 -> 50; 130 -> 147; 131 -> 68; 132 -> 210; 133 -> 80; 134 -> 24; 135 -> 5
          136 -> 71; 137 -> 23; 138 -> 173; 139 -> 87; 140 -> 92; 141 -> 164; 142 -> 198; 143 -> 154
          144 -> 123; 145 -> 229; 146 -> 137; 147 -> 77; 148 -> 184; 149 -> 190; 150 -> 202; 151 -> 248
          152 -> 227; 153 -> 34; 154 -> 231; 155 -> 1; 156 -> 66; 157 -> 90; 158 -> 175; 159 -> 35
          160 -> 79; 161 -> 28; 162 -> 169; 163 -> 117; 164 -> 88; 165 -> 138; 166 -> 17; 167 -> 64
          168 -> 116; 169 -> 166; 170 -> 165; 171 -> 104; 172 -> 48; 173 -> 193; 174 -> 212; 175 -> 45
          176 -> 174; 177 -> 194; 178 -> 236; 179 -> 13; 180 -> 180; 181 -> 239; 182 -> 72; 183 -> 61
          184 -> 150; 185 -> 75; 186 -> 97; 187 -> 127; 188 -> 89; 189 -> 73; 190 -> 2; 191 -> 185
          192 -> 59; 193 -> 33; 194 -> 105; 195 -> 156; 196 -> 86; 197 -> 238; 198 -> 170; 199 -> 54
          200 -> 115; 201 -> 114; 202 -> 26; 203 -> 95; 204 -> 191; 205 -> 125; 206 -> 133; 207 -> 52
          208 -> 195; 209 -> 31; 210 -> 243; 211 -> 182; 212 -> 41; 213 -> 49; 214 -> 30; 215 -> 98
          216 -> 151; 217 -> 203; 218 -> 76; 219 -> 247; 220 -> 188; 221 -> 38; 222 -> 37; 223 -> 172
          224 -> 129; 225 -> 246; 226 -> 135; 227 -> 69; 228 -> 160; 229 -> 74; 230 -> 18; 231 -> 109
          232 -> 113; 233 -> 153; 234 -> 83; 235 -> 250; 236 -> 99; 237 -> 85; 238 -> 196; 239 -> 46
          240 -> 163; 241 -> 56; 242 -> 16; 243 -> 167; 244 -> 60; 245 -> 11; 246 -> 159; 247 -> 149
          248 -> 145; 249 -> 143; 250 -> 146; 251 -> 78; 252 -> 176; 253 -> 177; 254 -> 139
          else -> 241
        }
        // The low byte of salt xor key seeds even positions and the next byte seeds odd ones, each
        // minus shift modulo 256; e.g. mixed 0x1234 and shift 0x40 give 244 and 210.
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (n in chars.indices) {
          if (n % 2 == 0) {
            chars[n] = (chars[n].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is XORed with the char just decoded, so
            // each char depends on the previous one of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[n].code) and 0xff
          }
          else {
            chars[n] = (chars[n].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[n].code) and 0xff
          }
        }
        // The cache is keyed only by index, so later calls with the same index return this string
        // whatever their salt or key.
        DECODED[index] = String(chars).intern()
      }
      return DECODED[index]!!
    }
  }
}
