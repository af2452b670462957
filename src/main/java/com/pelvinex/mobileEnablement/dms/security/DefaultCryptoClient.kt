/*
 * Extension functions that send request signing, body encryption and response decryption through a
 * crypto client from CryptoClientProvider. Some calls pass environmentConfig.cryptoClientId and
 * others (decode, decrypt, encryptRequestBody) ask for a client without an id. The header builders
 * start from defaultHeaders and add an authorization value under a name that decryptString builds
 * at runtime. decryptString walks the input one char at a time, mixing a key and a seed through
 * methods it loads by reflection and caches in ReflectionCache.methodCache under fixed int ids.
 * decodeBytesToString supplies some of those method names.
 */
package com.pelvinex.mobileEnablement.dms.security

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration

import com.google.gson.reflect.TypeToken
import com.pelvinex.mobileEnablement.displayCard.crypto.CryptoClientProvider
import com.pelvinex.mobileEnablement.displayCard.decoding.DecodeState3
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.dms.model.BaseEncARMDataModel
import com.pelvinex.mobileEnablement.dms.model.BaseEncDataModel
import com.pelvinex.mobileEnablement.dms.model.SoftwareStatementClaimset
import com.pelvinex.mobileEnablement.dms.model.TenancyContext
import com.pelvinex.mobileEnablement.dms.model.Ueba
import com.pelvinex.mobileEnablement.dms.model.UebaSource
import com.pelvinex.mobileEnablement.service.BaseService
import com.pelvinex.mobileFoundation.dataProvider.Content
import com.pelvinex.mobileFoundation.dataProvider.Headers
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult

import java.lang.reflect.Method

// Source bytes used when decoding reflected method names
private var keyBytes: ByteArray? = byteArrayOf()

// Mixing values applied to every decoded character
private val keyLong = 5829560895177557812L
/**
 * Like keyLong, this is XORed with 0x50e6c2bf71910734L in decryptString before use, and the result
 * is cut to an Int there.
 */
private val keyInt = 1905329972
/**
 * After the same XOR, this is cut to a Char, so only its low 16 bits reach the output.
 */
private val keyChar = '\uE206'

/**
 * Extension functions for [BaseService]
 */

/**
 * Creates the encrypted authentication header value.
 */
fun BaseService.createAuthHeader(
    requestMethod: String,
    uri: String,
    queryUrl: String = "",
    body: String? = null,
    scopedAccessToken: String? = null
) = CryptoClientProvider.getCryptoClient(environmentConfig.cryptoClientId).buildAuthorizationHeader(requestMethod, uri, queryUrl, body, scopedAccessToken)

/**
 * Prepares Software Statement Claimset with tenancy context object
 */
fun BaseService.createSoftwareStatementClaimset(clientId: String? = null): SoftwareStatementClaimset {
    // clientId is optional and goes into TenancyContext as given, so a null id makes a context
    // without a client.
    return SoftwareStatementClaimset(
        softwareId = environmentConfig.softwareId,
        softwareVersion = environmentConfig.softwareVersion,
        tenancyContext = TenancyContext(environmentConfig.productCode, clientId, environmentConfig.appId),
        ueba = if (environmentConfig.isDfpSessionIdNotDefined) {
            // No UEBA entry is sent when no DFP session id is defined, rather than an entry with
            // an empty id.
            null
        } else {
            // A single-element list with the DFP session id, tagged with the THREAT_METRIX source.
            listOf(Ueba(UebaSource.THREAT_METRIX, environmentConfig.dfpSessionId))
        }
    )
}

/**
 * Extension function to decode success
 * of the [NetworkResult] published by data provider
 */
internal fun <T> NetworkResult<BaseEncDataModel>.decode(clazz: Class<T>) = when (this) {
    is NetworkResult.Success -> NetworkResult.Success(statusCode, headers, CryptoClientProvider.getCryptoClient().deserialize<T>(result.encryptedData, clazz))
    is NetworkResult.SuccessEmpty -> NetworkResult.SuccessEmpty<T>(statusCode, headers)
    is NetworkResult.Failure -> NetworkResult.Failure(error)
}

/**
 * Decrypts a successful [NetworkResult] into the reified type [T].
 */
inline fun <reified T> NetworkResult<BaseEncDataModel>.decrypt() = when (this) {
    is NetworkResult.Success -> {
        // The anonymous TypeToken subclass keeps the full reified type, including generic
        // arguments, for the deserializer; decode instead takes a raw Class<T> and loses them.
        NetworkResult.Success(
            statusCode = statusCode, headers = headers,
            result = CryptoClientProvider.getCryptoClient().deserialize<T>(result.encryptedData, object : TypeToken<T>() {}.type)
        )
    }
    is NetworkResult.SuccessEmpty -> NetworkResult.SuccessEmpty<T>(statusCode, headers)
    is NetworkResult.Failure -> NetworkResult.Failure(error)
}

/**
 * Returns the default [Headers] with the authentication header added.
 */
fun BaseService.defaultWithAuthHeaders(
    requestMethod: String,
    uri: String,
    queryUrl: String = "",
    body: String? = null,
    scopedAccessToken: String? = null
): Headers {
    // The builder starts from defaultHeaders, so every default header is sent with the auth header
    // added to it.
    val builder = defaultHeaders.newBuilder()
    // This one-slot array is an out parameter that decryptString fills with the header name at
    // index 0.
    val authHeaderName = arrayOfNulls<Any>(1)
    // This call must finish before the add below, which casts slot 0 to String and would fail if
    // it were still null.
    decryptString(
        "", (TextUtils.getOffsetAfter("", 0) + 58749).toChar(),
        "", 630783147 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L), "\u0000\u0000\u0000\u0000", authHeaderName
    )
    // The header value is computed again on every call from the request method, uri, query, body
    // and optional scoped token.
    return builder
        .add((authHeaderName[0] as String).intern(), createAuthHeader(requestMethod, uri, queryUrl, body, scopedAccessToken))
        .build()
}


/**
 * Same as [defaultWithAuthHeaders], but test interceptor headers if set, are added.
 */
fun BaseService.defaultWithAuthHeadersAndEnvTestInterceptor(
    requestMethod: String,
    uri: String,
    queryUrl: String = "",
    body: String? = null,
    scopedAccessToken: String? = null
): Headers {
    // This is the same setup as defaultWithAuthHeaders, but the char and offset arguments below
    // come from different expressions.
    val builder = defaultHeaders.newBuilder()
    val authHeaderName = arrayOfNulls<Any>(1)
    decryptString(
        "", (58749 - Gravity.getAbsoluteGravity(0, 0)).toChar(),
        "", 630783146 - Drawable.resolveOpacity(0, 0), "\u0000\u0000\u0000\u0000", authHeaderName
    )
    // Test interceptor pairs are added after the auth header; if testHeaderInterceptor is null, or
    // its result is null, nothing extra is added.
    return builder
        .add((authHeaderName[0] as String).intern(), createAuthHeader(requestMethod, uri, queryUrl, body, scopedAccessToken))
        .apply { environmentConfig.testHeaderInterceptor?.invoke()?.forEach { (key, value) -> add(key, value) } }
        .build()
}

/**
 * Encrypts the provided [Any] and returns a [Content] object with encrypted text
 */
fun BaseService.encryptBody(requestObject: Any) = CryptoClientProvider.getCryptoClient(environmentConfig.cryptoClientId).wrapEncData(requestObject)

/**
 * Encrypts the provided [Any] and returns a [Content] object with encrypted text
 */
fun BaseService.encryptBodyForArm(requestObject: Any) = CryptoClientProvider.getCryptoClient(environmentConfig.cryptoClientId).wrapArmData(requestObject)

/**
 * Encrypts the provided [Any] and wraps it in a [BaseEncARMDataModel]
 */
fun BaseService.encryptIdentity(requestObject: Any) = BaseEncARMDataModel(CryptoClientProvider.getCryptoClient(environmentConfig.cryptoClientId).serialize(requestObject))

/**
 * Encrypts the provided [Any] and returns a [Content] object with encrypted text
 */
fun BaseService.encryptRequestBody(requestObject: Any): Content {
    return CryptoClientProvider.getCryptoClient().wrapRequest(requestObject)
}

/**
 * Decodes an obfuscated string and stores the result in [result] at index 0.
 * The character mixing steps are looked up reflectively and cached.
 */
private fun decryptString(keyText: String?, keyMask: Char, inputText: String?, seedOffset: Int, seedText: String?, result: Array<Any?>) {
    // All three text arguments must be non-null: the !! checks below throw NullPointerException
    // otherwise.
    val seedChars = seedText?.toCharArray()
    val inputChars = inputText?.toCharArray()
    val keyChars = keyText?.toCharArray()
    val decodeState = DecodeState3()
    // key and seed are working copies that the loop overwrites as it goes.
    val key = CharArray(keyChars!!.size)
    val seed = CharArray(seedChars!!.size)
    System.arraycopy(keyChars, 0, key, 0, key.size)
    System.arraycopy(seedChars, 0, seed, 0, seed.size)
    // Only the first key char is masked with keyMask, so key must have at least one char.
    key[0] = (key[0].code xor keyMask.code).toChar()
    // The offset goes only into seed[2], so seed must have at least three chars.
    seed[2] = (seed[2].code + seedOffset.toChar().code).toChar()
    // The output has one char per input char.
    val output = CharArray(inputChars!!.size)

    // The position lives in decodeState rather than a local variable because the reflective
    // methods receive decodeState and may read it.
    decodeState.index = 0
    while (decodeState.index < output.size) {
        // Each reflective method is looked up once per int id and then reused from this shared
        // cache for later chars and later calls.
        val cache = ReflectionCache.methodCache
        // The first reflective call returns an index into seed for this position.
        val seedIndex = try {
            val args = arrayOf<Any?>(decodeState)
            var method = cache[-1913742052]
            if (method == null) {
                method = (ReflectionCache.loadClass(
                    TextUtils.indexOf("", '0', 0) + 2205,
                    (55988 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).toChar(),
                    47 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                ) as Class<*>).getMethod("", Any::class.java)
                cache[-1913742052] = method
            }
            (method as Method).invoke(null, *args) as Int
        } catch (th: Throwable) {
            val cause = th.cause
            if (cause != null) {
                throw cause
            }
            throw th
        }
        // The second call returns keyIndex, which is used both to read key and to write back into
        // key and seed below.
        val keyIndex = try {
            val args = arrayOf<Any?>(decodeState)
            var method = cache[1527833594]
            if (method == null) {
                val methodOwner = ReflectionCache.loadClass(
                    1030 - ImageFormat.getBitsPerPixel(0),
                    (28157 - View.getDefaultSize(0, 0)).toChar(),
                    (ViewConfiguration.getScrollBarSize() shr 8) + 47
                ) as Class<*>
                val methodName = arrayOfNulls<Any>(1)
                decodeBytesToString(0, 0, 0, methodName)
                method = methodOwner.getMethod(methodName[0] as String, Any::class.java)
                cache[1527833594] = method
            }
            (method as Method).invoke(null, *args) as Int
        } catch (th: Throwable) {
            val cause = th.cause
            if (cause != null) {
                throw cause
            }
            throw th
        }
        // key[index % 4] cycles through the first four key chars, so key needs at least four chars
        // once index reaches 3.
        val keyProduct = key[decodeState.index % 4].code * 32718
        val seedChar = seed[seedIndex]
        // The return value of this third call is ignored; it acts only by changing decodeState,
        // whose state is read further down.
        try {
            val args = arrayOf<Any?>(decodeState, keyProduct, seedChar.code)
            var method = cache[1842918870]
            if (method == null) {
                val methodOwner = ReflectionCache.loadClass(
                    696 - (ViewConfiguration.getPressedStateDuration() shr 16),
                    TextUtils.indexOf("", "").toChar(),
                    45 - TextUtils.indexOf("", '0', 0, 0)
                ) as Class<*>
                val methodName = arrayOfNulls<Any>(1)
                decodeBytesToString(0, 0, 1, methodName)
                method = methodOwner.getMethod(methodName[0] as String, Any::class.java, Int::class.java, Int::class.java)
                cache[1842918870] = method
            }
            (method as Method).invoke(null, *args)
        } catch (th: Throwable) {
            val cause = th.cause
            if (cause != null) {
                throw cause
            }
            throw th
        }
        // This is the same product as above but taken from key[keyIndex], after the third call may
        // have changed decodeState.
        val mixedProduct = key[keyIndex].code * 32718
        val mixedSeedChar = seed[seedIndex]
        // The fourth call combines the product and the seed char into the char that replaces
        // seed[keyIndex].
        val charValue = try {
            val args = arrayOf<Any?>(mixedProduct, mixedSeedChar.code)
            var method = cache[-952092488]
            if (method == null) {
                method = (ReflectionCache.loadClass(
                    Color.rgb(0, 0, 0) + 16779513,
                    (7932 - SystemClock.currentThreadTimeMillis().compareTo(-1L)).toChar(),
                    TextUtils.indexOf("", "", 0, 0) + 47
                ) as Class<*>).getMethod("", Int::class.java, Int::class.java)
                cache[-952092488] = method
            }
            (method as Method).invoke(null, *args) as Char
        } catch (th: Throwable) {
            val cause = th.cause
            if (cause != null) {
                throw cause
            }
            throw th
        }
        // seed and key are changed in place, so each position depends on all earlier ones, and the
        // steps must run in this order.
        seed[keyIndex] = charValue
        val stateChar = decodeState.state
        key[keyIndex] = stateChar
        val position = decodeState.index
        // The output char is decodeState.state XOR the input char XOR the three unmasked
        // constants, cut to 16 bits by toChar.
        output[position] = (stateChar.code.toLong() xor inputChars[position].code.toLong() xor
                (keyLong xor 0x50e6c2bf71910734L) xor
                (keyInt.toLong() xor 0x50e6c2bf71910734L).toInt().toLong() xor
                (keyChar.code.toLong() xor 0x50e6c2bf71910734L).toInt().toChar().code.toLong()).toInt().toChar()
        // The index moves forward by exactly one, so the loop ends after output.size rounds.
        decodeState.index = position + 1
    }
    // The decoded string is returned through result[0], not as a return value.
    result[0] = String(output)
}

/**
 * Builds a short method name from [keyBytes] and stores it in [result] at index 0.
 */
private fun decodeBytesToString(count: Int, start: Short, base: Int, result: Array<Any?>) {
    // start selects a window of keyBytes four entries wide, and reading begins at start*4+4.
    var index = start * 4 + 4
    var value = 111 - base
    val source = keyBytes
    // Three bytes are produced per unit of count plus one more, so count 0 gives a one-byte name.
    val length = count * 3 + 1
    val bytes = ByteArray(length)
    var position = 0

    // If source is null, the read index and the first value are shifted.
    if (source == null) {
        index++
        value = length + -value
    }
    // Each byte after the first is the previous value minus the next source byte. With count 0 the
    // loop returns after storing one byte and never reads source.
    while (true) {
        bytes[position] = value.toByte()
        if (++position == length) {
            // ISO_8859_1 maps each byte to exactly one char, so the name has length chars.
            result[0] = String(bytes, Charsets.ISO_8859_1)
            return
        }
        val step = source!![index]
        index++
        value += -step
    }
}
