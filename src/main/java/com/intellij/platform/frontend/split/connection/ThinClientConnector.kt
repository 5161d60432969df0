/*
 * Runs a thin client's connection body, wrapping it in a licensing session when the connection is
 * a remote-development one. connect hands other connections a null session; connectWithProduct
 * finds the licensed product and plugins from the host's product info and opens a session through
 * LicensingSessionManager. That session lives inside a Lifetime, which releases it and clears the
 * application's session-id user data when it ends. The session's callbacks talk to the host over
 * the rd protocol to check the license, push facade updates and ask whether plugins are enabled.
 * Log messages come from a packed string table that is filled when the object initializes and
 * decoded per slot on first use.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.ide.licensing.LicensedProduct
import com.intellij.ide.licensing.session.LicensedPlugin
import com.intellij.ide.licensing.session.LicensingSession
import com.intellij.ide.licensing.session.LicensingSessionManager
import com.intellij.ide.licensing.session.PluginLicensingSession
import com.intellij.ide.licensing.session.ProductLicensingSession
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.platform.split.connection.impl.CodeWithMeConnectionData
import com.intellij.platform.split.connection.impl.SelfSignedCertificate
import com.intellij.ui.LicensingFacade
import com.intellij.util.Producer
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.util.startSuspending
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.connection.ProtocolConnectionData
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import com.jetbrains.thinclient.connection.util.getCertExtensionValue
import com.jetbrains.thinclient.ui.DisconnectHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal object ThinClientConnector {
    // the first segment has a fixed length, every following one is prefixed by its length
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(12).also { table ->
        val count = unpackStrings("\u0001".repeat(57), '/'.code, 75, table, 0)
        // The second call starts writing at the index the first call returned, so its entries
        // follow the first call's entries in the same 12-slot table.
        unpackStrings("\u0001".repeat(21), 11, 94, table, count)
    }
    /**
     * Cache with the same slots as encodedStrings; a slot stays null until decodeString first
     * decodes it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(12)

    private val logger: Logger = Logger.getInstance(ThinClientConnector::class.java)

    /**
     * The Nothing return type means function never returns normally: the body ends only by
     * throwing or by cancellation, so connect does the same.
     */
    suspend fun connect(data: ProtocolConnectionData, function: suspend (LicensingSession?) -> Nothing): Nothing =
        if (data.connectionData.isRemoteDev) {
            connectWithProduct(data, function)
        } else {
            coroutineScope { function(null) }
        }

    private suspend fun connectWithProduct(data: ProtocolConnectionData, function: suspend (LicensingSession?) -> Nothing): Nothing {
        val connectionData = data.connectionData
        val productInfo = data.productInfo
        // An unknown platform prefix aborts here, before any session is created or user data is
        // set.
        val product = LicensedProduct.findByPlatformPrefix(productInfo.effectivePlatformPrefix)
            ?: throw UnableToConnectException.UndeterminedProductCodeException(productInfo)

        val protocol = data.protocol
        // Plugins are collected before the session exists; each one only stores a producer, so the
        // host is not asked about enablement until the session calls it.
        val plugins = collectPlugins(protocol, productInfo)
        val manager = LicensingSessionManager.getInstance()
        val sessionId = data.connectionData.sessionId
        val key = LicensingSessionManager.SESSION_ID_KEY

        // closeSession is registered as the termination action for the created session, so it runs
        // when this using block ends, whether by exception or by cancellation.
        Lifetime.using { lifetime ->
            val session = lifetime.bracketOrThrow({
                createLifetimeSession(key, data, manager, connectionData, protocol, productInfo, product, plugins)
            }, {
                closeSession(manager, sessionId, key)
            })

            // The captured context carries the caller's Job, so the coroutine launched with it
            // becomes a child of the caller rather than of the withContext block, and withContext
            // returns without waiting for it.
            val context = coroutineContext
            withContext(Dispatchers.IO) {
                launch(context) { function(session) }
            }
            // Keeps the Lifetime, and so the session, open until the caller's coroutine is
            // cancelled, including by a failure in the launched body.
            awaitCancellation()
        }
    }

    /**
     * s is the certificate extension value read by createLifetimeSession; it is passed unchanged
     * to whichever session type is built.
     */
    private fun createSession(protocol: IProtocol, productInfo: SelfSignedCertificate.ProductInfo, product: LicensedProduct, plugins: List<LicensedPlugin>, s: String?): LicensingSession {
        val onLicenseChecked = { project: Project, flag: Boolean ->
            invokeBooleanCallback(protocol, project, flag)
        }
        val onLicensingFacade = { project: Project, facade: LicensingFacade ->
            invokeObjectCallback(protocol, project, facade)
        }
        val path = PathManager.getOriginalConfigDir().toFile()
        // The facade request is made against the default project, so it does not depend on any
        // opened project.
        val future = LicensingSessionManager.requestLicensingFacade(ProjectManager.getInstance().defaultProject)

        // A PluginLicensingSession is used only for a CE product whose plugin list contains the
        // matching product code; every other case, including CE without that plugin, falls through
        // to ProductLicensingSession.
        if (productInfo.isCE) {
            val plugin = productInfo.plugins.find { it.productCode == PluginLicensingSession.productCode }
            if (plugin != null) {
                return PluginLicensingSession(product, productInfo.releaseVersion, productInfo.name, plugins, s, future,
                    onLicenseChecked, onLicensingFacade, path)
            }
        }

        return ProductLicensingSession(product, productInfo.releaseDate, productInfo.releaseVersion, productInfo.name,
            productInfo.hostStamp, plugins, s, future, onLicenseChecked, onLicensingFacade, path)
    }

    /**
     * Maps the host's plugins one to one and in order, logging each name and then the total count.
     */
    private fun collectPlugins(protocol: IProtocol, productInfo: SelfSignedCertificate.ProductInfo): List<LicensedPlugin> {
        val plugins = productInfo.plugins.map { plugin ->
            logger.debug {
                decodeString(-1864208610 - (-3676).toChar().code, -1864208610 - (-2102).toChar().code,
                    (30730112938043L xor 0x1a1ccaac35d4L xor 0x15bf4cc5e298L).toInt()) + plugin.name
            }
            val pluginId = PluginId.getId(plugin.id)
            // The producer is evaluated on each call, and each evaluation makes a blocking request
            // to the host.
            LicensedPlugin.create(plugin.name, pluginId, plugin.productCode, plugin.releaseDate, plugin.releaseVersion,
                plugin.optional, Producer { isPluginEnabled(protocol, pluginId) })
        }
        logger.debug {
            decodeString(-1864208610 - (-3677).toChar().code, -1864339680 + (-23391).toChar().code,
                (30730112938043L xor 0x1a1ccaac35d4L xor 0x15bf4cc5e298L).toInt()) + plugins.size
        }
        return plugins
    }

    /**
     * Stores the session id in application user data under key before asking the manager, which
     * returns an existing session for a known id and only otherwise calls create.
     */
    private fun createLifetimeSession(key: Key<String>, data: ProtocolConnectionData, manager: LicensingSessionManager, connectionData: CodeWithMeConnectionData, protocol: IProtocol, productInfo: SelfSignedCertificate.ProductInfo, product: LicensedProduct, plugins: List<LicensedPlugin>): LicensingSession {
        logger.debug {
            decodeString(-546430830 + (-22971).toChar().code, -546430830 + (-32127).toChar().code,
                96362432650462L.toInt())
        }
        application.putUserData(key, data.connectionData.sessionId)

        val sessionId = connectionData.sessionId
        // The id argument is ignored because sessionId is already captured from connectionData.
        val create = { _: String ->
            createSession(protocol, productInfo, product, plugins,
                getCertExtensionValue(data.certificate, SelfSignedCertificate.flsUrlIdentifier.id))
        }

        return manager.getOrCreateSession(sessionId, create)
    }

    /**
     * Releases the session first and then clears the user data; key must be non-null, because !!
     * throws otherwise. Callers pass SESSION_ID_KEY.
     */
    private fun closeSession(manager: LicensingSessionManager, sessionId: String, key: Key<String>?) {
        manager.releaseSession(sessionId)
        application.removeUserData(key!!)
    }

    private fun invokeBooleanCallback(protocol: IProtocol, project: Project, flag: Boolean) {
        // Disconnects when the local check failed; otherwise it asks the host's checkLicense,
        // blocking this thread until the reply, and disconnects if the reply is false. Because ||
        // short-circuits, the host is only asked when flag is true.
        if (!flag || !runBlockingCancellable {
                protocol.codeWithMeUnattendedHostControlModel.checkLicense.startSuspending(Unit)
            }) {
            DisconnectHelper.forceDisconnect()
        }
    }

    private fun invokeObjectCallback(protocol: IProtocol, project: Project, facade: LicensingFacade) {
        val licensingFacadeJson = protocol.codeWithMeUnattendedHostControlModel.licensingFacadeJson
        // The facade is sent as its toString form, and each call overwrites the previous value of
        // the property.
        licensingFacadeJson.set(facade.toString())
    }

    private fun isPluginEnabled(protocol: IProtocol, pluginId: PluginId): Boolean {
        // Blocks the calling thread until the host answers for this plugin id.
        return runBlockingCancellable {
            protocol.codeWithMeUnattendedHostControlModel.isPluginEnabled.startSuspending(pluginId.idString)
        }
    }

    /**
     * Splits packed into segments, XORs every char of a segment with salt xor a mask that cycles
     * every 7 chars, interns the result into table[count], and returns the next free index. For
     * example, with firstLength 3 and packed[3] of code 2, a 6-char string yields the segments 0–2
     * and 4–5, and the loop ends at position 6.
     */
    private fun unpackStrings(packed: String, firstLength: Int, salt: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var position = -1
        while (true) {
            // position starts at -1 so that this increment gives 0 for the first segment; for
            // later segments it skips past the length char.
            position++
            val chars = packed.substring(position, position + length).toCharArray()
            var i = 0
            do {
                val mask = when (i % 7) {
                    0 -> 74; 1 -> 80; 2 -> 86; 3 -> 56; 4 -> 34; 5 -> 42
                    else -> 71
                }
                chars[i] = (chars[i].code xor (salt xor mask)).toChar()
                i++
            } while (i < chars.size)
            table[count++] = String(chars).intern()
            position += length
            if (position >= packed.length) return count
            // The char right after a segment holds the next segment's length and is never part of
            // any segment.
            length = packed[position].code
        }
    }

    // looks up and decrypts an entry of the encrypted string table, caching the result
    private fun decodeString(index: Int, xorKey: Int, salt: Int): String {
        // Only the low 16 bits of index xor salt xor the constant are kept, and the result must
        // fall within the table's 12 slots, or the array access throws.
        val slot = (index xor salt xor 0xffff9a0f.toInt()) and 0xffff
        if (decodedStrings[slot] == null) {
            val chars = encodedStrings[slot]!!.toCharArray()
            // The shift is chosen by the low byte of the first encoded char, so two entries that
            // start with the same byte get the same shift.
            val shift = when (chars[0].code and 0xff) {
                0 -> 15; 1 -> 42; 2 -> 86; 3 -> 131; 4 -> 157; 5 -> 128; 6 -> 106; 7 -> 222
                8 -> 255; 9 -> 148; 10 -> 253; 11 -> 127; 12 -> 20; 13 -> 250; 14 -> 44; 15 -> 181
                16 -> 73; 17 -> 104; 18 -> 139; 19 -> 242; 20 -> 189; 21 -> 249; 22 -> 204; 23 -> 0
                24 -> 178; 25 -> 41; 26 -> 46; 27 -> 248; 28 -> 81; 29 -> 215; 30 -> 111; 31 -> 66
                32 -> 82; 33 -> 69; 34 -> 159; 35 -> 236; 36 -> 89; 37 -> 62; 38 -> 107; 39 -> 229
                40 -> 33; 41 -> 190; 42 -> 59; 43 -> 235; 44 -> 199; 45 -> 91; 46 -> 254; 47 -> 121
                48 -> 13; 49 -> 206; 50 -> 208; 51 -> 194; 52 -> 125; 53 -> 72; 54 -> 22; 55 -> 186
                56 -> 145; 57 -> 224; 58 -> 27; 59 -> 205; 60 -> 112; 61 -> 151; 62 -> 246; 63 -> 93
                64 -> 117; 65 -> 5; 66 -> 187; 67 -> 195; 68 -> 167; 69 -> 23; 70 -> 12; 71 -> 196
                72 -> 76; 73 -> 129; 74 -> 103; 75 -> 219; 76 -> 192; 77 -> 232; 78 -> 227; 79 -> 80
                80 -> 140; 81 -> 154; 82 -> 18; 83 -> 223; 84 -> 67; 85 -> 123; 86 -> 35; 87 -> 239
                88 -> 179; 89 -> 247; 90 -> 65; 91 -> 173; 92 -> 143; 93 -> 213; 94 -> 245; 95 -> 57
                96 -> 40; 97 -> 77; 98 -> 183; 99 -> 70; 100 -> 170; 101 -> 50; 102 -> 37; 103 -> 144
                104 -> 3; 105 -> 36; 106 -> 84; 107 -> 147; 108 -> 124; 109 -> 11; 110 -> 201; 111 -> 188
                112 -> 169; 113 -> 71; 114 -> 172; 115 -> 95; 116 -> 54; 117 -> 6; 118 -> 49; 119 -> 64
                120 -> 252; 121 -> 92; 122 -> 47; 123 -> 31; 124 -> 30; 125 -> 175; 126 -> 233; 127 -> 32
                128 -> 244; 129 -> 180; 130 -> 243; 131 -> 176; 132 -> 56; 133 -> 156; 134 -> 88; 135 -> 14
                136 -> 202; 137 -> 237; 138 -> 214; 139 -> 52; 140 -> 34; 141 -> 55; 142 -> 234; 143 -> 78
                144 -> 225; 145 -> 163; 146 -> 68; 147 -> 150; 148 -> 185; 149 -> 16; 150 -> 1; 151 -> 238
                152 -> 118; 153 -> 10; 154 -> 120; 155 -> 155; 156 -> 193; 157 -> 228; 158 -> 134; 159 -> 79
                160 -> 132; 161 -> 105; 162 -> 130; 163 -> 116; 164 -> 203; 165 -> 98; 166 -> 212; 167 -> 220
                168 -> 218; 169 -> 200; 170 -> 142; 171 -> 17; 172 -> 216; 173 -> 153; 174 -> 8; 175 -> 138
                176 -> 48; 177 -> 217; 178 -> 197; 179 -> 74; 180 -> 191; 181 -> 19; 182 -> 241; 183 -> 119
                184 -> 115; 185 -> 38; 186 -> 141; 187 -> 43; 188 -> 100; 189 -> 94; 190 -> 184; 191 -> 96
                192 -> 177; 193 -> 209; 194 -> 29; 195 -> 58; 196 -> 102; 197 -> 75; 198 -> 109; 199 -> 198
                200 -> 9; 201 -> 21; 202 -> 251; 203 -> 2; 204 -> 7; 205 -> 161; 206 -> 136; 207 -> 164
                208 -> 168; 209 -> 83; 210 -> 97; 211 -> 221; 212 -> 166; 213 -> 110; 214 -> 101; 215 -> 39
                216 -> 174; 217 -> 211; 218 -> 24; 219 -> 226; 220 -> 160; 221 -> 152; 222 -> 210; 223 -> 135
                224 -> 114; 225 -> 4; 226 -> 85; 227 -> 26; 228 -> 149; 229 -> 108; 230 -> 51; 231 -> 28
                232 -> 133; 233 -> 158; 234 -> 171; 235 -> 240; 236 -> 60; 237 -> 230; 238 -> 137; 239 -> 25
                240 -> 45; 241 -> 231; 242 -> 182; 243 -> 146; 244 -> 165; 245 -> 207; 246 -> 122; 247 -> 61
                248 -> 63; 249 -> 90; 250 -> 126; 251 -> 99; 252 -> 113; 253 -> 162; 254 -> 87
                else -> 53
            }
            // The even-index key comes from the low byte of xorKey xor salt and the odd-index key
            // from the second byte, each minus shift and wrapped into 0–255. For example, mixed
            // 0x1234 with shift 64 gives an even key of 52-64 = -12 → 244 and an odd key of 18-64
            // = -46 → 210.
            val mixed = xorKey xor salt
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // After each use, a key is rotated right by 3 within 8 bits and XORed with the
            // just-decoded char. Each char therefore depends on the previous decoded char of the
            // same parity; for example, key 1 rotates to 32 before that XOR.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interning means later calls for this slot return the identical cached String
            // instance.
            decodedStrings[slot] = String(chars).intern()
        }
        return decodedStrings[slot]!!
    }
}
