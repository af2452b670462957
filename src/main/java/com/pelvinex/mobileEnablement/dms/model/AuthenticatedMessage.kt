/*
 * Holds the data for one authenticated request and, through its Builder, turns that data into an
 * Authorization header value that carries an HS256-signed JWS. Callers fill the Builder with
 * chained setters; toAuthorizationHeader then builds the JWS header, assembles a claim set from
 * the request method, path, query pairs, body and body hash, audience, confirmation and timing
 * claims, signs it with the authenticity key and puts the scheme in front. AuthenticatedMessage
 * itself only copies the Builder's fields and exposes them through getters. String constants and
 * separators are produced at run time by private decoding helpers, which look up their worker
 * methods reflectively once and cache them in ReflectionCache.methods under fixed integer keys.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.MACSigner
import com.pelvinex.mobileEnablement.displayCard.cipher.BlockCipher
import com.pelvinex.mobileEnablement.displayCard.cipher.CallState
import com.pelvinex.mobileEnablement.displayCard.cipher.CharCipher
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.util.Encoder
import com.pelvinex.mobileFoundation.dataProvider.Logger
import java.lang.reflect.Method
import java.util.Calendar
import java.util.Locale

/**
 * Its fields are assigned only in init, from the Builder, and the class has no setters, so an
 * instance reflects the Builder's state at construction time.
 */
class AuthenticatedMessage(builder: Builder) {
    /**
     * Required
     */
    private var appInstanceId: String = ""
    /**
     * The empty default is replaced in init. Builder.scheme is lateinit, so construction fails
     * before this value could stay empty.
     */
    private var scheme: String = ""
    /**
     * This is the same array reference the Builder holds, so later changes to that array through
     * either object are visible in both.
     */
    private var authenticityKey: ByteArray? = null
    /**
     * Required
     */
    private var requestUrl: String = ""
    private var deviceSubjectId: String = ""
    /**
     * Required
     */
    private var requestMethod: String = ""
    /**
     * This stays null unless the Builder's setter was called with a value.
     */
    private var requestQueryUrl: String? = null
    private var requestBody: String? = null

    /**
     * The empty-string default is always overwritten in init, and the Builder's default for this
     * value is null.
     */
    private var accessToken: String? = ""
    private var refreshToken: String? = ""

    /**
     * Reading an unset lateinit property of the Builder throws
     * UninitializedPropertyAccessException. Building therefore fails unless appInstanceId, scheme,
     * requestUrl, deviceSubjectId and requestMethod were all set first.
     */
    init {
        deviceSubjectId = builder.deviceSubjectId
        appInstanceId = builder.appInstanceId
        accessToken = builder.accessToken
        authenticityKey = builder.authenticityKey
        refreshToken = builder.refreshToken
        requestMethod = builder.requestMethod
        requestUrl = builder.requestUrl
        requestQueryUrl = builder.requestQueryUrl
        requestBody = builder.requestBody
        scheme = builder.scheme
    }

    /**
     * Returns the access_token that was used to construct the JWT
     *
     * @return The access_token of this JWT
     */
    fun getAccessToken(): String? = accessToken

    fun getAppInstanceId(): String {
        return appInstanceId
    }

    /**
     * This returns the stored reference itself, not a copy.
     */
    fun getAuthenticityKey(): ByteArray? {
        return authenticityKey
    }

    fun getDeviceSubjectId(): String {
        return deviceSubjectId
    }

    /**
     * Returns the refresh_token that was used to construct the JWT
     *
     * @return The refresh_token of this JWT
     */
    fun getRefreshToken(): String? = refreshToken

    fun getRequestBody(): String? {
        return requestBody
    }

    fun getRequestMethod(): String {
        return requestMethod
    }

    fun getRequestQueryUrl(): String? {
        return requestQueryUrl
    }

    fun getRequestUrl(): String {
        return requestUrl
    }

    fun getScheme(): String {
        return scheme
    }

    /**
     * A mutable collector. Each setter assigns one field and returns the same Builder for
     * chaining. The lateinit fields must be set before build() or toAuthorizationHeader reads
     * them.
     */
    class Builder {
        /**
         * Required
         */
        internal lateinit var appInstanceId: String
        internal lateinit var scheme: String
        internal var authenticityKey: ByteArray? = null
        /**
         * Required
         */
        internal lateinit var requestUrl: String
        internal lateinit var deviceSubjectId: String
        /**
         * Required
         */
        internal lateinit var requestMethod: String
        internal var requestQueryUrl: String? = null
        internal var requestBody: String? = null

        /**
         * Set the access_token to be used to construct the JWT.
         *
         * @param accessToken The access_token to be used to construct the JWT.
         */
        internal var accessToken: String? = null

        /**
         * Set the refresh_token to be used to construct the JWT.
         *
         * @param refreshToken The refresh_token to be used to construct the JWT.
         */
        internal var refreshToken: String? = null

        /**
         * Throws if any lateinit field is still unset, because the constructor reads every one of
         * them.
         */
        fun build(): AuthenticatedMessage {
            return AuthenticatedMessage(this)
        }

        /**
         * Passing null is accepted and leaves the access token absent in the confirmation claim.
         */
        fun setAccessToken(accessToken: String?): Builder {
            this.accessToken = accessToken
            return this
        }

        fun setAppInstanceId(appInstanceId: String): Builder {
            this.appInstanceId = appInstanceId
            return this
        }

        fun setAuthenticityKey(authenticityKey: ByteArray): Builder {
            this.authenticityKey = authenticityKey
            return this
        }

        /**
         * Once this is set to a non-null value, createConfirmationClaim switches the token type
         * hint from A to R.
         */
        fun setRefreshToken(refreshToken: String): Builder {
            this.refreshToken = refreshToken
            return this
        }

        fun setRequestBody(requestBody: String?): Builder {
            this.requestBody = requestBody
            return this
        }

        fun setRequestMethod(requestMethod: String): Builder {
            this.requestMethod = requestMethod
            return this
        }

        fun setRequestQueryUrl(requestQueryUrl: String?): Builder {
            this.requestQueryUrl = requestQueryUrl
            return this
        }

        fun setRequestUrl(requestUrl: String): Builder {
            this.requestUrl = requestUrl
            return this
        }

        fun setScheme(scheme: String): Builder {
            this.scheme = scheme
            return this
        }

        /**
         * The claim set's sub, iss and iss kind come from appInstanceId. The value set here is
         * only copied into the built message.
         */
        fun setSubjectId(deviceSubjectId: String): Builder {
            this.deviceSubjectId = deviceSubjectId
            return this
        }

        /**
         * Create JWT header and claim set. Sign JWT.
         *
         * @return The authorization header value based on message parameters.
         * @throws Exception If the key is *null*.
         */
        @Suppress("unused")
        fun toAuthorizationHeader(): String {
            // This works directly on the Builder's fields, so calling build() first is not
            // required. The steps run in this order: header, claim set, unsigned JWS, signing with
            // the key, compact serialization, and finally the scheme prefix.
            return createAMHeader().let {
                Logger.log(decryptBlocks(intArrayOf(), View.getDefaultSize(0, 0) + 13).intern() + it)
                // The claim set takes every request field read at this moment, so setters called
                // after this point do not affect the header.
                val claimSet = createAMClaimSet(
                    appInstanceId,
                    requestMethod,
                    requestUrl,
                    requestQueryUrl,
                    requestBody,
                    accessToken,
                    refreshToken
                )
                Logger.log(decryptBlocks(intArrayOf(), 13 - signOf(AudioTrack.getMaxVolume())).intern() + claimSet)
                // The payload is the claim set's toString() text, so the JWS content is whatever
                // AMClaimSet renders there.
                val jws = JWSObject(it, Payload(claimSet.toString()))
                // With a key present, the return inside this inline let leaves
                // toAuthorizationHeader directly. The throw below is reached only when
                // authenticityKey is null.
                authenticityKey?.let { key ->
                    // Sign JWS
                    jws.sign(MACSigner(key))
                    // The header value is the scheme, one space, the compact JWS, and a decoded
                    // suffix. For example, scheme S and serialization X give "S X" followed by the
                    // suffix.
                    return jws.serialize().let { serializeCompact ->
                        Logger.log(
                            decryptBlocks(intArrayOf(), signOf(AudioTrack.getMinVolume()) + 19).intern() +
                                serializeCompact
                        )
                        ("$scheme $serializeCompact" + decryptChars("", Color.green(0) + 1).intern()).also { header ->
                            Logger.log(decryptBlocks(intArrayOf(), 20 - MotionEvent.axisFromString("")).intern() + header)
                        }
                    }
                }
                // Reached only when no authenticity key was set. No header is produced in that
                // case.
                throw Exception(
                    decryptBlocks(intArrayOf(), (ViewConfiguration.getScrollDefaultDelay() shr 16) + 27).intern()
                )
            }
        }

        /**
         * Fixes the algorithm to HS256, which MACSigner uses with the byte-array key. The typ
         * value comes from JOSE_AUTHENTICATED_MESSAGE, and the kid is decoded on each call.
         */
        private fun createAMHeader(): JWSHeader {
            return JWSHeader.Builder(JWSAlgorithm.HS256)
                .type(JOSEObjectType(JOSE_AUTHENTICATED_MESSAGE))
                .keyID(
                    decryptBlocks(
                        intArrayOf(607359076, -1224721050),
                        (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 1
                    ).intern()
                ).build()
        }

        private fun createAMClaimSet(
            appInstanceId: String,
            requestMethod: String,
            requestUrl: String,
            requestQueryUrl: String?,
            requestBody: String?,
            accessToken: String?,
            refreshToken: String?
        ): AMClaimSet {
            // A single Calendar snapshot feeds iat, exp and nbf, so all three describe the same
            // second. At 1,000,500 ms they give iat 1000, exp 1059 and nbf "1000".
            val calendar = Calendar.getInstance()
            return AMClaimSet.Builder().run {
                setAud(arrayOf(SERVICE_PROVIDER_AUD))
                setConfirmationClaim(createConfirmationClaim(appInstanceId, accessToken, refreshToken))
                setAuthorization(createAuthorizationParams())
                // A null or empty query adds no query parameter list at all.
                getQueryStringParams(requestQueryUrl)?.let {
                    setQueryParamList(it)
                }
                // Body and hash are added together, and only for a non-empty body. An empty string
                // counts the same as null here.
                if (!requestBody.isNullOrEmpty()) {
                    setBody(requestBody).setBodyHash(Encoder.hash(requestBody))
                }
                addMethod(requestMethod).addPath(requestUrl)
                // The issuer, issuer kind and subject all take appInstanceId.
                setIss(appInstanceId)
                setIssKnd(appInstanceId)
                setSub(appInstanceId)
                setIssuedAt(calendar.timeInMillis / 1000L)
                setExpiry(calendar.timeInMillis / 1000L + MESSAGE_EXPIRES_IN_SECONDS)
                // Unlike iat and exp, nbf is passed as a decimal string of seconds.
                setNbf("${calendar.timeInMillis / 1000L}")
                // The jti is a millisecond timestamp read separately from the calendar, so it can
                // differ slightly from iat × 1000.
                setJti("${System.currentTimeMillis()}")
                build()
            }
        }

        /**
         * Produces an Auth with scheme SCHEME_POP and one AUTH parameter mapping CREDENTIAL_TYPE
         * to AUTHENTICATED_MESSAGE. The result is logged before it is returned.
         */
        private fun createAuthorizationParams(): Auth {
            return run {
                val builder = Auth.Builder()
                builder.scheme = SCHEME_POP
                builder.setParams(
                    Params.Builder(Params.Type.AUTH, Params.IncludeType.NAME_VALUE).apply {
                        putKeyAndValue(CREDENTIAL_TYPE, AUTHENTICATED_MESSAGE)
                    }.build()
                )
                builder.build()
            }.also {
                Logger.log(decryptChars("", -16777215 - Color.rgb(0, 0, 0)).intern() + it)
            }
        }

        private fun createConfirmationClaim(
            appInstanceId: String, accessToken: String?, refreshToken: String?
        ): ConfirmationClaim {
            // The hint depends only on whether refreshToken is null. It is lowercased with the
            // default locale. The access token is passed whichever hint is chosen, even when it is
            // null.
            return ConfirmationClaim.Builder(
                appInstanceId, if (refreshToken != null)
                    ConfirmationClaim.TokenTypeHint.R.toString().lowercase(Locale.getDefault())
                else
                    ConfirmationClaim.TokenTypeHint.A.toString().lowercase(Locale.getDefault()), accessToken
            ).build()
        }

        /**
         * Returns null for a null or empty query, so the caller skips setQueryParamList.
         */
        private fun getQueryStringParams(query: String?): Params? {
            if (query != null && query.isNotEmpty()) {
                val paramsBuilder = Params.Builder(Params.Type.QUERY_STRING, Params.IncludeType.NAME_VALUE)
                // The decoded separator is compiled as a regular expression, so any regex
                // metacharacters in it act as syntax rather than literal text.
                val separator = decryptBlocks(
                    intArrayOf(-1025721939, -885994054),
                    View.MeasureSpec.getSize(0) + 1
                ).intern()
                // Splitting with limit 0 and then dropLastWhile discards trailing empty pieces. A
                // query that ends with the separator therefore yields no empty final pair.
                Regex(separator).split(query, 0)
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                    .forEach { s ->
                        val delimiter = decryptChars("", 1 - TextUtils.getOffsetBefore("", 0)).intern()
                        // Only the first delimiter splits a pair. With delimiter d, the pair
                        // "kdvdw" gives key "k" and value "vdw". A pair with no delimiter becomes
                        // a key with an empty value.
                        val index = s.indexOf(delimiter)
                        if (index < 0) paramsBuilder.putKeyAndValue(s, "")
                        else paramsBuilder.putKeyAndValue(s.substring(0, index), s.substring(index + 1))
                    }
                return paramsBuilder.build().also {
                    Logger.log(decryptChars("", SystemClock.uptimeMillis().compareTo(0L)).intern() + it)
                }
            }
            return null
        }

        companion object {
            /**
             * Added to the issued-at second to form exp, so a message is valid for 59 seconds from
             * iat.
             */
            private const val MESSAGE_EXPIRES_IN_SECONDS = 59

            // Byte table from which reflective method names are built
            private val nameBytes = byteArrayOf()
            /**
             * Source values for the round keys. decryptBlocks passes them through transformKeys
             * before using them.
             */
            private val keys = intArrayOf()
            /**
             * decryptChars uses this seed twice: XORed with a constant for expansion, and
             * unchanged for each per-character call.
             */
            private val cipherSeed = -3605817688112782822L

            // Builds the name of a method that is looked up reflectively
            private fun lookupName(seed: Int, length: Int, offset: Int): String {
                val table = nameBytes
                // The name has 3 × length + 1 bytes. The first byte is seed + 117, and each later
                // byte subtracts the next table byte, starting at table[offset + 5]. With length
                // 1, four bytes result. toByte keeps only the low 8 bits.
                val last = length * 3
                val bytes = ByteArray(last + 1)
                var value = seed + 117
                bytes[0] = value.toByte()
                var position = offset + 5
                for (index in 1..last) {
                    value -= table[position]
                    position++
                    bytes[index] = value.toByte()
                }
                return latinString(bytes)
            }

            /**
             * Maps each int through a static int-taking method found by reflection. An empty
             * source gives an empty result without any lookup.
             */
            private fun transformKeys(source: IntArray): IntArray {
                val result = IntArray(source.size)
                for (i in source.indices) {
                    // Any failure of the reflective call surfaces as its underlying cause rather
                    // than as a reflection wrapper.
                    result[i] = rethrowingCause {
                        var method = ReflectionCache.methods[838880005]
                        // The class and method are resolved only on the first use of key
                        // 838880005. Later calls reuse the cached Method.
                        if (method == null) {
                            val type = ReflectionCache.resolve(
                                1780 - Drawable.resolveOpacity(0, 0),
                                (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                                (ViewConfiguration.getScrollDefaultDelay() shr 16) + 48
                            ) as Class<*>
                            method = type.getMethod(lookupName(3, 0, -1), Int::class.javaPrimitiveType)
                            ReflectionCache.methods[838880005] = method
                        }
                        (method as Method).invoke(null, source[i]) as Int
                    }
                }
                return result
            }

            // Decrypts an obfuscated string held as pairs of ints
            private fun decryptBlocks(input: IntArray, length: Int): String {
                val state = BlockCipher()
                val block = CharArray(4)
                // Each input int yields two output chars, so a pair of ints becomes one four-char
                // block.
                val output = CharArray(input.size * 2)
                // The first transformation only sizes the array, and the second supplies its
                // contents. The loop reads roundKeys[0] through roundKeys[17], so at least 18 keys
                // are needed.
                val keyCount = transformKeys(keys).size
                val roundKeys = IntArray(keyCount)
                System.arraycopy(transformKeys(keys), 0, roundKeys, 0, keyCount)
                state.index = 0
                // Nothing here increments state.index. The reflective call at the end of each
                // block must advance it, by two ints for the output offsets below not to overlap.
                // The loop also reads input[index + 1], so the input should hold whole pairs.
                while (state.index < input.size) {
                    val index = state.index
                    val high = input[index]
                    // Splitting each int into two 16-bit chars and recombining them gives back the
                    // original int for left and right.
                    block[0] = (high shr 16).toChar()
                    block[1] = high.toChar()
                    block[2] = (input[index + 1] shr 16).toChar()
                    block[3] = input[index + 1].toChar()
                    state.left = (block[0].code shl 16) + block[1].code
                    state.right = (block[2].code shl 16) + block[3].code
                    // flipKeys is applied once before the 16 rounds and again after each block has
                    // been finished.
                    BlockCipher.flipKeys(roundKeys)
                    for (round in 0 until 16) {
                        state.left = state.left xor roundKeys[round]
                        val mixed = BlockCipher.scramble(state.left)
                        // The round value comes from a cached reflective method fed the state and
                        // the scrambled left half. It becomes the new right half, and the old
                        // right half moves to the left, in a Feistel-style swap.
                        val next = rethrowingCause {
                            var method = ReflectionCache.methods[35675064]
                            if (method == null) {
                                val type = ReflectionCache.resolve(
                                    TextUtils.lastIndexOf("", '0') + 1549,
                                    (1898 - Color.alpha(0)).toChar(),
                                    46 - TextUtils.indexOf("", "")
                                ) as Class<*>
                                method = type.getMethod(
                                    lookupName(0, 0, -1),
                                    Any::class.java,
                                    Int::class.javaPrimitiveType,
                                    Any::class.java,
                                    Any::class.java
                                )
                                ReflectionCache.methods[35675064] = method
                            }
                            (method as Method).invoke(null, state, mixed, state, state) as Int
                        }
                        state.left = state.right
                        state.right = next
                    }
                    // After the rounds the halves are swapped back and XORed with keys 16 and 17.
                    // ushr splits them into chars without sign extension.
                    val left = state.left
                    val right = state.right
                    val newRight = left xor roundKeys[16]
                    state.right = newRight
                    val newLeft = right xor roundKeys[17]
                    state.left = newLeft
                    block[0] = (newLeft ushr 16).toChar()
                    block[1] = newLeft.toChar()
                    block[2] = (newRight ushr 16).toChar()
                    block[3] = newRight.toChar()
                    BlockCipher.flipKeys(roundKeys)
                    // The block at int index i is written to chars 2i through 2i + 3.
                    val offset = state.index
                    output[offset * 2] = block[0]
                    output[offset * 2 + 1] = block[1]
                    output[offset * 2 + 2] = block[2]
                    output[offset * 2 + 3] = block[3]
                    rethrowingCause {
                        var method = ReflectionCache.methods[1973532041]
                        if (method == null) {
                            method = (ReflectionCache.resolve(
                                (ViewConfiguration.getFadingEdgeLength() shr 16) + 2251,
                                View.MeasureSpec.getMode(0).toChar(),
                                46 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                            ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                            ReflectionCache.methods[1973532041] = method
                        }
                        (method as Method).invoke(null, state, state)
                    }
                }
                // Only the first length chars are returned, which must not exceed input.size × 2.
                return String(output, 0, length)
            }

            // Decrypts an obfuscated string held as chars
            private fun decryptChars(encoded: String, key: Int): String {
                val chars = encoded.toCharArray()
                val state = CharCipher()
                // The expanded array carries a four-char prefix that serves as a rolling key. Only
                // the chars from position 4 onward are decoded and returned.
                val decoded = CharCipher.expand(cipherSeed xor 0x8c7c22df53ece73L, chars, key)
                state.position = 4
                while (state.position < decoded.size) {
                    val position = state.position
                    val offset = position - 4
                    state.offset = offset
                    // Each char is XORed with one of the four prefix chars chosen by position % 4.
                    // Position 6, for example, uses decoded[2] and passes offset 2.
                    val mixed = (decoded[position].code xor decoded[position % 4].code).toLong()
                    val offsetValue = offset.toLong()
                    val seed = cipherSeed
                    decoded[position] = rethrowingCause {
                        var method = ReflectionCache.methods[-1159755874]
                        if (method == null) {
                            val type = ReflectionCache.resolve(
                                494 - TextUtils.indexOf("", '0'),
                                (KeyEvent.getMaxKeyCode() shr 16).toChar(),
                                53 - (ViewConfiguration.getScrollBarSize() shr 8)
                            ) as Class<*>
                            val longType = Long::class.javaPrimitiveType
                            method = type.getMethod(lookupName(2, 0, -1), longType, longType, longType)
                            ReflectionCache.methods[-1159755874] = method
                        }
                        (method as Method).invoke(null, mixed, offsetValue, seed) as Char
                    }
                    // This cached reflective call is the only thing that advances state.position.
                    // Without it the loop would never end.
                    rethrowingCause {
                        var method = ReflectionCache.methods[-320835046]
                        if (method == null) {
                            val type = ReflectionCache.resolve(
                                2016 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                                ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                                48 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                            ) as Class<*>
                            method = type.getMethod(lookupName(1, 0, -1), Any::class.java, Any::class.java)
                            ReflectionCache.methods[-320835046] = method
                        }
                        (method as Method).invoke(null, state, state)
                    }
                }
                // Removes the four-char prefix, so the expanded array must hold at least four
                // chars.
                return String(decoded, 4, decoded.size - 4)
            }
        }
    }

    /**
     * These constants are decoded once, when the companion is initialised. A failure there
     * prevents the class from initialising.
     */
    companion object {
        // Byte table from which reflective method names are built
        private val nameBytes = byteArrayOf()
        /**
         * decodeString combines this key with a fixed constant and XORs the result into every
         * intermediate value.
         */
        private val stringKey = -6087567946970441393L

        val SERVICE_PROVIDER_AUD: String =
            decodeString("", 33390 - KeyEvent.getModifierMetaStateMask().toByte()).intern()

        val CREDENTIAL_TYPE: String = decodeString("", Color.red(0) + 59077).intern()

        val AUTHENTICATED_MESSAGE: String = decodeString("", 14851 - signOf(AudioTrack.getMinVolume())).intern()

        val SCHEME_POP: String = decodeString("", 30851 - Color.green(0)).intern()

        val JOSE_AUTHENTICATED_MESSAGE: String =
            decodeString("", ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 1931).intern()

        // Builds the name of a method that is looked up reflectively
        private fun methodName(seed: Int, length: Int, offset: Int): String {
            val table = nameBytes
            // The name has 4 × length + 1 bytes. The first byte is seed × 2 + 103, and each later
            // byte adds the next table byte, starting at table[4 − offset × 2].
            val last = length * 4
            val bytes = ByteArray(last + 1)
            var value = seed * 2 + 103
            bytes[0] = value.toByte()
            var position = 4 - offset * 2
            for (index in 1..last) {
                value += table[position]
                position++
                bytes[index] = value.toByte()
            }
            return latinString(bytes)
        }

        /**
         * Advances the CallState through a cached reflective call. Both loops in decodeString
         * depend on it to move state.index forward.
         */
        private fun stepState(state: CallState) {
            rethrowingCause {
                var method = ReflectionCache.methods[-760800439]
                if (method == null) {
                    method = (ReflectionCache.resolve(
                        2484 - Gravity.getAbsoluteGravity(0, 0),
                        (ViewConfiguration.getScrollBarSize() shr 8).toChar(),
                        TextUtils.indexOf("", "") + 47
                    ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                    ReflectionCache.methods[-760800439] = method
                }
                (method as Method).invoke(null, state, state)
            }
        }

        // Decodes an obfuscated string constant
        private fun decodeString(encoded: String, key: Int): String {
            val chars = encoded.toCharArray()
            val state = CallState()
            state.key = key
            // Decoding takes two passes over the same index range. The first turns every char into
            // a Long, and the second narrows each Long to a char.
            val values = LongArray(chars.size)
            state.index = 0
            while (state.index < chars.size) {
                val index = state.index
                // Each char code goes through a cached reflective method together with the state,
                // which carries the key set above.
                val mixed = rethrowingCause {
                    var method = ReflectionCache.methods[1117257377]
                    if (method == null) {
                        val type = ReflectionCache.resolve(
                            796 - ExpandableListView.getPackedPositionForGroup(0).compareTo(0L),
                            (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                            46 - TextUtils.indexOf("", '0', 0)
                        ) as Class<*>
                        method = type.getMethod(
                            methodName(0, 0, 0),
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        ReflectionCache.methods[1117257377] = method
                    }
                    (method as Method).invoke(null, chars[index].code, state, state) as Long
                }
                // The reflective result is XORed with stringKey combined with a fixed constant.
                values[index] = mixed xor (stringKey xor 0x7e6e585d636d5fdL)
                stepState(state)
            }
            val decoded = CharArray(chars.size)
            state.index = 0
            while (state.index < chars.size) {
                val index = state.index
                // Only the low 16 bits of each value survive the conversion to a char.
                decoded[index] = values[index].toInt().toChar()
                stepState(state)
            }
            return String(decoded)
        }
    }
}

/**
 * Maps positive to 1, zero to 0 and anything else to −1. NaN fails both comparisons and therefore
 * gives −1.
 */
private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

// Each byte becomes one char with a zero high byte
private fun latinString(bytes: ByteArray): String =
    String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })

// Reflective calls fail with a wrapper; the wrapped cause is thrown instead
private inline fun <T> rethrowingCause(block: () -> T): T =
    try {
        // Everything in the block is covered, including casts of reflective results, not only the
        // reflective call itself.
        block()
    } catch (e: Throwable) {
        // When the caught throwable has no cause, it is rethrown unchanged.
        throw e.cause ?: e
    }
