/*
 * Starts a frontend connection to a server and turns how it ends into client connection state.
 * Members looked up by numeric id are invoked to get the server URI and a session name. A state
 * flow seeded with the connection info is then passed, with the session name and the raw
 * continuation, to a handler method while the coroutine suspends. Each kind of failure is routed
 * to its own state update. Log and UI message text comes from a small companion string table,
 * decoded on first use and cached.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.ide.access.reflect.MemberLookup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.impl.exception.TerminalConnectionException
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.ThinClientConnectionInfoProvider
import com.jetbrains.thinclient.connection.exception.ConnectionTerminatedForciblyException
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import com.jetbrains.thinclient.connection.state.ClientConnectionStateService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

internal class TerminalConnectionLambda(private val handler: FrontendConnectionHandler) {

  suspend fun launchConnection(scope: CoroutineScope) {
    try {
      val serverUriArgs = MemberLookup.args(handler)
      val serverUriMethod = MemberLookup.method(941327273455189799L, KEY)
      val uri = try {
        // InvocationTargetException is unwrapped here and below so that the catch blocks at the
        // end see the real exception type instead of the reflection wrapper.
        serverUriMethod.invoke(null, *serverUriArgs) as URI
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      val connectionInfo = ThinClientConnectionInfoProvider(uri)
      // The flow starts holding the connection info built from the URI and is the first argument
      // passed to the connect method.
      val stateFlow = MutableStateFlow(connectionInfo)
      val sessionNameArgs = MemberLookup.args(handler)
      val sessionNameMethod = MemberLookup.method(941270366832203603L, KEY)
      val sessionName = try {
        sessionNameMethod.invoke(null, *sessionNameArgs)
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Suspends for the lifetime of the connection; the call never returns normally.
      suspendCoroutineUninterceptedOrReturn<Nothing> { continuation ->
        val connectArgs = MemberLookup.args(stateFlow, sessionName, continuation)
        // The lambda returns whatever the handler method returns, so the coroutine suspends only
        // if the handler returns the suspension marker. Because the result type is Nothing,
        // resuming the continuation with an exception is the only way execution continues, and
        // that exception lands in the catch blocks below.
        val connectMethod = MemberLookup.method(945283009726563921L, KEY)
        try {
          connectMethod.invoke(handler, *connectArgs)
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
    } catch (e: TerminalConnectionException) {
      // Only these two subtypes change state; any other TerminalConnectionException leaves the
      // state untouched.
      if (e is UnableToConnectException) {
        ClientConnectionStateService.setState(e.toTerminalState())
      } else if (e is ConnectionTerminatedForciblyException) {
        e.terminationAction.runAfterTermination()
      }
    } catch (e: CancellationException) {
      val logger = try {
        MemberLookup.method(942194981252891561L, KEY).invoke(null, *MemberLookup.noArgs()) as Logger
      } catch (invocation: InvocationTargetException) {
        throw invocation.targetException
      }
      // A cancellation is expected only once the caller's scope is no longer active; if the scope
      // is still active, the logger's assertion reports it.
      val isActive = scope.coroutineContext.isActive
      logger.assertTrue(!isActive, decryptString(819187500 + 6978, -819187500 - 11476, KEY.toInt()))
      // A cancellation is recorded as the user-canceled terminal code with a bundle message.
      ClientConnectionStateService.setTerminalState(
        ConnectionCode.USER_CANCELED.value,
        PlatformFrontendSplitBundle.message(decryptString(819187500 + 6979, -819187500 - 2603, KEY.toInt()))
      )
    } catch (e: Throwable) {
      val logger = try {
        MemberLookup.method(942194981252891561L, KEY).invoke(null, *MemberLookup.noArgs()) as Logger
      } catch (invocation: InvocationTargetException) {
        throw invocation.targetException
      }
      logger.error(decryptString(819187500 + 6976, -819187500 - -14830, KEY.toInt()), e)
      // Any other failure is logged as an error and stored as an unexpected-error terminal state
      // carrying the exception's localized message.
      ClientConnectionStateService.setTerminalState(ConnectionCode.UNEXPECTED_ERROR.value, e.localizedMessage)
    }
  }

  companion object {
    private const val KEY = 132245518813305L

    /**
     * One mask is used per character position, cycling every seven characters.
     */
    private val CHUNK_MASKS = intArrayOf(87, 64, 16, 31, 119, 4, 59)

    /**
     * The table has 256 entries, so indexing it by the low byte of a character always stays in
     * range.
     */
    private val SUBSTITUTION = intArrayOf(
      51, 187, 202, 117, 176, 37, 200, 140, 94, 139,
      66, 189, 64, 58, 80, 132, 150, 242, 127, 21,
      25, 13, 82, 244, 211, 235, 84, 250, 213, 60,
      137, 69, 6, 16, 247, 241, 159, 68, 30, 63,
      47, 118, 111, 144, 166, 61, 170, 149, 173, 5,
      236, 214, 234, 225, 248, 223, 133, 185, 4, 246,
      0, 110, 228, 9, 8, 108, 49, 215, 86, 131,
      29, 96, 143, 27, 252, 193, 99, 14, 28, 178,
      186, 1, 155, 24, 177, 89, 73, 204, 153, 75,
      129, 62, 83, 157, 39, 161, 102, 103, 130, 135,
      114, 210, 174, 44, 45, 36, 105, 35, 224, 249,
      126, 55, 222, 207, 115, 77, 206, 203, 72, 11,
      164, 93, 81, 32, 167, 219, 34, 101, 122, 52,
      158, 91, 90, 100, 57, 98, 165, 182, 171, 59,
      154, 125, 212, 156, 50, 54, 148, 163, 20, 160,
      112, 92, 71, 196, 197, 220, 172, 227, 107, 208,
      106, 87, 31, 201, 7, 22, 38, 239, 79, 232,
      56, 123, 218, 116, 251, 245, 151, 243, 67, 195,
      26, 147, 145, 184, 142, 136, 109, 95, 12, 15,
      120, 41, 238, 209, 253, 216, 233, 168, 43, 88,
      70, 240, 188, 134, 23, 146, 76, 205, 194, 119,
      237, 180, 42, 128, 231, 124, 97, 10, 141, 175,
      121, 152, 169, 18, 17, 3, 230, 226, 2, 179,
      138, 255, 113, 229, 40, 74, 19, 192, 198, 191,
      78, 65, 181, 33, 85, 48, 217, 162, 221, 199,
      254, 53, 183, 46, 190, 104
    )

    /**
     * Both arrays have four slots, and a string's slot index is the same in each: one holds the
     * encoded strings, the other caches them once decoded.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Across all calls, unpack must produce no more than four chunks.
      val strings = arrayOfNulls<String>(4)
      var count = 0

      // Each blob holds length-prefixed chunks, masked with the blob key.
      fun unpack(blob: String, firstLength: Int, blobKey: Int) {
        var length = firstLength
        var pos = -1
        while (true) {
          // After a chunk, pos sits on the next length character, and this increment skips past
          // it. For a 25-character blob with a first length of 23, the code reads chunk 0..22,
          // takes its length 1 from index 23, then reads chunk 24..24. It stops when pos reaches
          // 25, giving two strings.
          pos++
          val chars = blob.substring(pos, pos + length).toCharArray()
          var n = 0
          do {
            chars[n] = (chars[n].code xor (blobKey xor CHUNK_MASKS[n % 7])).toChar()
            n++
          } while (n < chars.size)
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) break
          length = blob[pos].code
        }
      }

      unpack("\u0001".repeat(25), 23, 89)
      unpack("\u0001".repeat(22), 20, 6)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(4)
    }

    // Decodes one entry of the string table and caches the result.
    private fun decryptString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must fall within 0..3 to match a table slot.
      val index = (id xor key xor 0xffffe217.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = salt xor key
        // evenKey and oddKey are the low and high bytes of salt xor key, minus the shift, wrapped
        // back into 0..255.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each character, its key is
        // rotated right by 3 within eight bits and mixed with the decoded character, so the key
        // for every later character depends on the ones before it.
        for (n in chars.indices) {
          if (n % 2 == 0) {
            chars[n] = (chars[n].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[n].code) and 0xff
          } else {
            chars[n] = (chars[n].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[n].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
