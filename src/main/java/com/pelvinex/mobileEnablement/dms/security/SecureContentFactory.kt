/*
 * Implements CryptoClient by delegating every cryptographic step to CipherHelper: it stores and
 * reloads sessions, builds signed authorization headers through AuthenticatedMessage.Builder, and
 * turns objects into encrypted JSON payloads and back. Each session accessor asks
 * cipher.loadSession again, so this class keeps no session state of its own. Fixed texts such as
 * the log prefix and the authorization scheme are rebuilt at runtime by decode. decode reads the
 * companion tables and calls helper methods that it finds by reflection, keeping them in
 * ReflectionCache.methodCache so each lookup runs once per key.
 */
package com.pelvinex.mobileEnablement.dms.security

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.pelvinex.mobileEnablement.displayCard.crypto.CryptoClient
import com.pelvinex.mobileEnablement.displayCard.crypto.SecurityProvider
import com.pelvinex.mobileEnablement.displayCard.crypto.Session
import com.pelvinex.mobileEnablement.displayCard.decode.DecodeState
import com.pelvinex.mobileEnablement.displayCard.reflect.ReflectionCache
import com.pelvinex.mobileEnablement.dms.model.AuthenticatedMessage
import com.pelvinex.mobileEnablement.dms.model.BaseEncARMDataModel
import com.pelvinex.mobileEnablement.dms.model.BaseEncDataModel
import com.pelvinex.mobileEnablement.dms.model.BaseRequestModel
import com.pelvinex.mobileEnablement.service.JsonUtil
import com.pelvinex.mobileFoundation.dataProvider.Content
import com.pelvinex.mobileFoundation.dataProvider.Logger

import java.lang.reflect.Method
import java.lang.reflect.Type

class SecureContentFactory(private val provider: SecurityProvider, private val cipher: CipherHelper) : CryptoClient {
    /**
     * Loads the stored session, logs it after a decoded prefix and returns it; a missing session
     * is logged as "null" by string concatenation and returned as null.
     */
    override fun currentSession(): Session? {
        val currentSession = cipher.loadSession()
        Logger.log(
            decode(
                -6 - (ViewConfiguration.getEdgeSlop() shr 16),
                (-96 - TextUtils.getOffsetBefore("", 0)).toShort(),
                Gravity.getAbsoluteGravity(0, 0) + 930317796,
                Gravity.getAbsoluteGravity(0, 0).toByte(),
                1623259133 - AndroidCharacter.getMirror('0').code
            ).intern() + currentSession
        )
        return currentSession
    }

    /**
     * Passes the session, including null, straight to the cipher's storage.
     */
    override fun setSession(session: Session?) {
        cipher.saveSession(session)
    }

    /**
     * Null when no session is stored.
     */
    override fun sessionId(): String? {
        return cipher.loadSession()?.id()
    }

    /**
     * Returns 0 when no session is stored, so callers cannot tell "no session" from a session
     * whose expiry is 0.
     */
    override fun sessionExpiry(): Long {
        val currentSession = cipher.loadSession()
        return if (currentSession != null) {
            currentSession.expiry()
        } else {
            0
        }
    }

    /**
     * Builds the full message and renders it as the header value in one step.
     */
    override fun buildAuthorizationHeader(httpMethod: String, url: String, query: String, requestBody: String?, accessToken: String?): String =
        buildMessage(httpMethod, url, query, requestBody, accessToken).toAuthorizationHeader()

    /**
     * Fills the request parts and the decoded scheme, then lets the cipher add its own fields. The
     * access token is set only when present and after applyTo. The builder is returned unbuilt so
     * callers can adjust it further.
     */
    fun buildMessage(httpMethod: String, url: String, query: String, requestBody: String?, accessToken: String?): AuthenticatedMessage.Builder {
        // The length of a (0, 0) vector is 0.0, so the sign test below yields the byte 0.
        val length = PointF.length(0.0f, 0.0f)
        val builder = AuthenticatedMessage.Builder()
            .setRequestMethod(httpMethod)
            .setRequestUrl(url)
            .setRequestQueryUrl(query)
            .setRequestBody(requestBody)
            .setScheme(
                decode(
                    Color.green(0) - 6,
                    (30 - (android.os.Process.myPid() shr 22)).toShort(),
                    View.MeasureSpec.makeMeasureSpec(0, 0) + 930317826,
                    (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toByte(),
                    1623259097 - View.MeasureSpec.getMode(0)
                ).intern()
            )
        cipher.applyTo(builder)
        if (accessToken != null) {
            builder.setAccessToken(accessToken)
        }
        return builder
    }

    /**
     * JSON first, then ARM encryption; the result is the cipher's string output.
     */
    override fun serialize(data: Any): String {
        return cipher.encryptArm(JsonUtil.convertObjectToJson(data))
    }

    /**
     * Two JSON passes: appData becomes JSON, that JSON is encrypted, and the ciphertext is wrapped
     * in BaseRequestModel, which is itself serialized into the Content body.
     */
    override fun wrapRequest(appData: Any): Content {
        return Content(JsonUtil.convertObjectToJson(BaseRequestModel(cipher.encrypt(JsonUtil.convertObjectToJson(appData)))))
    }

    /**
     * Same shape as wrapRequest, but it uses encryptArm and the ARM data model.
     */
    override fun wrapArmData(appData: Any): Content {
        return Content(JsonUtil.convertObjectToJson(BaseEncARMDataModel(cipher.encryptArm(JsonUtil.convertObjectToJson(appData)))))
    }

    override fun wrapEncData(appData: Any): Content {
        return Content(JsonUtil.convertObjectToJson(BaseEncDataModel(cipher.encrypt(JsonUtil.convertObjectToJson(appData)))))
    }

    /**
     * Decrypts the base64 text to JSON and parses it as type. The caller must pass a type that
     * matches T, since the generic result is unchecked.
     */
    override fun <T> deserialize(base64Data: String, type: Type): T {
        val json = cipher.decrypt(base64Data)
        return JsonUtil.convertJsonToObject(json, type)
    }

    /**
     * Tables, seeds and key read only by decode and decodeName.
     */
    companion object {
        /**
         * decodeName builds names from running sums of these entries, and decode reads entry 3 to
         * derive its name seeds.
         */
        @JvmField
        val nameTable: ByteArray = byteArrayOf()

        @JvmField
        val nameTableSeed: Int = 66

        private val shortTable: ShortArray? = null
        private val seedB = -1298840583
        private val seedE = 2048473568
        private val seedA = 766135179
        private val byteTable: ByteArray? = byteArrayOf()
        /**
         * Every table entry and seed is XORed with this key before use. Converting the ULong to
         * Long keeps its bits, and the later toInt keeps the low 32 bits.
         */
        private val XOR_KEY = 0xB0AD3B55B29543FCuL.toLong()

        // Rebuilds an encoded string from the tables above, using helper methods resolved by reflection.
        @Throws(Throwable::class)
        private fun decode(start: Int, shift: Short, offset: Int, mask: Byte, seed: Int): String {
            // Carries the read index, the current and previous character and the character count
            // between the reflective helper and the loop below.
            val decodeState = DecodeState()
            val sb = StringBuilder()
            // The first helper maps start and seedB to the text length. A result of -1 means the
            // length must be read from a table instead.
            var length = try {
                val args = arrayOf<Any?>(start, seedB)
                val cache = ReflectionCache.methodCache
                // The method is cached by an integer key; the lookup at 241 uses the same key for
                // the same two-Int signature.
                var method = cache[-436525179]
                if (method == null) {
                    val type = ReflectionCache.loadClass(
                        KeyEvent.getModifierMetaStateMask().toByte() + 549,
                        Color.argb(0, 0, 0, 0).toChar(),
                        (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 54
                    ) as Class<*>
                    val nameByte = (nameTable[3] - 1).toByte()
                    method = type.getMethod(decodeName(nameByte, nameByte.toShort(), nameByte), Int::class.java, Int::class.java)
                    cache[-436525179] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (t: Throwable) {
                // Reflection wraps a helper's exception, so its cause is rethrown to surface the
                // real error; anything raised outside the call is rethrown as is.
                val cause = t.cause
                if (cause != null) {
                    throw cause
                }
                throw t
            }
            val fromTable = if (length == -1) 1 else 0
            if (fromTable == 1) {
                // Each entry is mapped through a second reflective helper into a local copy;
                // byteTable itself is left unchanged.
                var table: ByteArray? = byteTable
                if (table != null) {
                    val converted = ByteArray(table.size)
                    for (i in 0 until table.size) {
                        val value = try {
                            val args = arrayOf<Any?>(table[i].toInt())
                            val cache = ReflectionCache.methodCache
                            var method = cache[-447902096]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    (android.os.Process.myPid() shr 22) + 1594,
                                    (TextUtils.indexOf("", "") + 7039).toChar(),
                                    View.MeasureSpec.getMode(0) + 47
                                ) as Class<*>
                                val nameByte = (nameTable[3] - 1).toByte()
                                method = type.getMethod(decodeName(nameByte, nameByte.toShort(), (nameByte + 3).toByte()), Int::class.java)
                                cache[-447902096] = method
                            }
                            (method as Method).invoke(null, *args) as Byte
                        } catch (t: Throwable) {
                            val cause = t.cause
                            if (cause != null) {
                                throw cause
                            }
                            throw t
                        }
                        converted[i] = value
                    }
                    table = converted
                }
                if (table != null) {
                    val original = byteTable
                    // The index of the length entry comes from the first helper, here fed with
                    // offset and seedE.
                    val index = try {
                        val args = arrayOf<Any?>(offset, seedE)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-436525179]
                        if (method == null) {
                            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                            val type = ReflectionCache.loadClass(
                                548 - (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1),
                                (ViewConfiguration.getTapTimeout() shr 16).toChar(),
                                54 - TextUtils.indexOf("", "", 0)
                            ) as Class<*>
                            val nameByte = (nameTable[3] - 1).toByte()
                            method = type.getMethod(decodeName(nameByte, nameByte.toShort(), nameByte), Int::class.java, Int::class.java)
                            cache[-436525179] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (t: Throwable) {
                        val cause = t.cause
                        if (cause != null) {
                            throw cause
                        }
                        throw t
                    }
                    // The length is the XORed byte plus the XORed seedB, truncated to a byte, so
                    // it lies in -128..127.
                    length = ((original!![index].toLong() xor XOR_KEY).toInt().toByte() + (seedB.toLong() xor XOR_KEY).toInt()).toByte().toInt()
                } else {
                    // Used when no byte table exists; the XORed seedE shifts offset to the entry,
                    // and the result is truncated to a short.
                    length = ((shortTable!![offset + (seedE.toLong() xor XOR_KEY).toInt()].toLong() xor XOR_KEY).toInt().toShort() +
                        (seedB.toLong() xor XOR_KEY).toInt()).toShort().toInt()
                }
            }
            // A length of zero or below returns an empty string.
            if (length > 0) {
                // Starting read position; it is one further along when the length came from a
                // table, because characters are read backward from here.
                val position = offset + length - 2 + (seedE.toLong() xor XOR_KEY).toInt()
                val adjust = if (fromTable != 0) 1 else 0
                decodeState.index = position + adjust
                // The third helper receives the state, seed, seedA and the builder, and leaves the
                // first character in decodeState.currentChar.
                val result = try {
                    val args = arrayOf<Any?>(decodeState, seed, seedA, sb)
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1999458868]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            2111 - Drawable.resolveOpacity(0, 0),
                            (android.os.Process.getGidForName("") + 1).toChar(),
                            AndroidCharacter.getMirror('0').code - 1
                        ) as Class<*>
                        val nameByte = (nameTable[3] - 1).toByte()
                        method = type.getMethod(
                            decodeName(nameByte, nameByte.toShort(), (nameByte + 2).toByte()),
                            Any::class.java, Int::class.java, Int::class.java, Any::class.java
                        )
                        cache[-1999458868] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (t: Throwable) {
                    val cause = t.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw t
                }
                (result as StringBuilder).append(decodeState.currentChar)
                decodeState.lastChar = decodeState.currentChar
                var table: ByteArray? = byteTable
                if (table != null) {
                    val converted = ByteArray(table.size)
                    for (i in 0 until table.size) {
                        converted[i] = (table[i].toLong() xor XOR_KEY).toInt().toByte()
                    }
                    table = converted
                }
                // Chooses the byte table whenever byteTable exists, otherwise the short table.
                val useBytes = if (table != null) 1 else 0
                // Counting starts at 1 because the first character is already appended.
                decodeState.count = 1
                // Each further character is the previous code plus ((entry XOR key) + shift,
                // truncated, XOR mask), while index steps down by one. For example, previous 'A'
                // (65), a sum of 3 and mask 0 give 'D'.
                while (decodeState.count < length) {
                    if (useBytes != 0) {
                        val value = (byteTable!![decodeState.index--].toLong() xor XOR_KEY).toInt().toByte()
                        decodeState.currentChar = (decodeState.lastChar.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                    } else {
                        val value = (shortTable!![decodeState.index--].toLong() xor XOR_KEY).toInt().toShort()
                        decodeState.currentChar = (decodeState.lastChar.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                    }
                    sb.append(decodeState.currentChar)
                    decodeState.lastChar = decodeState.currentChar
                    decodeState.count++
                }
            }
            return sb.toString()
        }

        // Builds a reflective method name from the running sums of nameTable.
        private fun decodeName(lengthSeed: Byte, indexSeed: Short, valueSeed: Byte): String {
            // Always odd, 2 × lengthSeed + 1; lengthSeed 2 gives five characters.
            val length = lengthSeed * 2 + 1
            // The first character code is 68 − valueSeed, so valueSeed 0 starts the name with 'D'.
            var value = 68 - valueSeed
            val table: ByteArray? = nameTable
            // index is incremented before each read, so the first entry added is nameTable[4 − 4 ×
            // indexSeed].
            var index = 3 - indexSeed * 4
            val bytes = ByteArray(length)
            var position = 0
            if (table == null) {
                value = length + index
            }
            while (true) {
                val next = position + 1
                // Each byte is the running sum truncated to a byte. ISO_8859_1 maps every byte to
                // exactly one character, so a following entry of 1 turns 'D' into 'E'.
                bytes[position] = value.toByte()
                index++
                if (next == length) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                value += table!![index]
                position = next
            }
        }
    }

}
