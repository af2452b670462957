/*
 * Holds a set of claims: issuer-style values plus host, method, path, query, header and body
 * parameters, authorization and a body hash. Callers fill an AMClaimSet.Builder through chained
 * setters and call build, whose constructor copies each builder value into read-only fields once.
 * toString turns the instance into JSON through JsonUtil, using the @SerializedName names where
 * they are given. The companion object keeps static state shared by every instance: a byte table,
 * a key and two counter pairs. Its init block sets these up first, then derives two string
 * constants through decodeChars and decodeBytes, which call helper methods found by reflection and
 * cached in ReflectionCache.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.graphics.PointF
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import com.google.gson.annotations.SerializedName
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.state.CallState
import com.pelvinex.mobileEnablement.service.JsonUtil
import java.lang.reflect.Method

/*
 * Class for AMClaim set
 */
class AMClaimSet(builder: Builder) {

    private val iss: String?

    @SerializedName("iss_knd")
    private val issKnd: String?
    private val sub: String?
    private val aud: Array<String>?
    private val azp: String?
    private val iat: Long             // issuedAt
    /**
     * iat and exp are primitive Longs, so a builder that never set them yields 0 here, not null.
     */
    private val exp: Long             // expiry
    private val nbf: String?
    private val jti: String?

    @SerializedName("cnf")
    private val confirmationClaim: ConfirmationClaim?

    private val host: String?

    private val method: String?

    private val path: String?

    @SerializedName("query")
    private val queryParams: Params?

    @SerializedName("headers")
    private val headerParams: Params?

    @SerializedName("body")
    private val bodyParams: Params?

    @SerializedName("auth")
    private val authorization: Auth?

    @SerializedName("body_hash")
    private val bodyHash: String?

    init {
        // Only references are copied, so the aud array and the Params and Auth objects are the
        // same objects the builder holds; changing them through the builder's references also
        // changes this claim set.
        this.iss = builder.iss
        this.issKnd = builder.issKnd
        this.sub = builder.sub
        this.aud = builder.aud
        this.azp = builder.azp
        this.iat = builder.iat
        this.exp = builder.exp
        this.nbf = builder.nbf
        this.jti = builder.jti
        this.confirmationClaim = builder.confirmationClaim
        this.host = builder.host
        this.method = builder.method
        this.path = builder.path
        this.queryParams = builder.queryParams
        this.headerParams = builder.headerParams
        this.bodyParams = builder.bodyParams
        this.authorization = builder.authorization
        this.bodyHash = builder.bodyHash
    }

    /**Builder Class for building Claim set **/
    class Builder {
        /**
         * Builder fields are internal so the AMClaimSet constructor can read them directly; every
         * nullable one starts as null.
         */
        internal var iss: String? = null
        internal var issKnd: String? = null
        internal var sub: String? = null
        internal var aud: Array<String>? = null
        internal val azp: String? = null
        /**
         * iat and exp start at 0 and keep that value unless setIssuedAt or setExpiry is called.
         */
        internal var iat: Long = 0        // issuedAt
        internal var exp: Long = 0        // expiry
        internal var nbf: String? = null
        internal var jti: String? = null
        internal var confirmationClaim: ConfirmationClaim? = null
        internal var host: String? = null
        internal var method: String? = null
        internal var path: String? = null
        internal var body: String? = null
        internal var queryParams: Params? = null
        internal var headerParams: Params? = null
        internal var bodyParams: Params? = null
        internal var authorization: Auth? = null
        internal var bodyHash: String? = null

        /**
         * Each setter stores its argument and returns this so calls can be chained; calling the
         * same setter twice keeps only the last value.
         */
        fun setIss(iss: String): Builder {
            this.iss = iss
            return this
        }

        fun setIssKnd(issKnd: String): Builder {
            this.issKnd = issKnd
            return this
        }

        fun setSub(sub: String): Builder {
            this.sub = sub
            return this
        }

        fun setAud(aud: Array<String>): Builder {
            this.aud = aud
            return this
        }

        fun setIssuedAt(iat: Long): Builder {
            this.iat = iat
            return this
        }

        fun setExpiry(expiry: Long): Builder {
            this.exp = expiry
            return this
        }

        fun setNbf(nbf: String): Builder {
            this.nbf = nbf
            return this
        }

        fun setJti(jti: String): Builder {
            this.jti = jti
            return this
        }

        fun setConfirmationClaim(confirmationClaim: ConfirmationClaim): Builder {
            this.confirmationClaim = confirmationClaim
            return this
        }

        /**
         * addHost, addMethod and addPath replace any earlier value rather than collecting several.
         */
        fun addHost(host: String): Builder {
            this.host = host
            return this
        }

        fun addMethod(method: String): Builder {
            this.method = method
            return this
        }

        fun addPath(path: String): Builder {
            this.path = path
            return this
        }

        fun setBody(body: String): Builder {
            this.body = body
            return this
        }

        /**
         * The Params object is stored as given, not copied, so later changes to it show up in the
         * built claim set.
         */
        fun setQueryParamList(queryParams: Params): Builder {
            this.queryParams = queryParams
            return this
        }

        fun setHeaderParamList(headerParams: Params): Builder {
            this.headerParams = headerParams
            return this
        }

        fun setBodyParamList(bodyParams: Params): Builder {
            this.bodyParams = bodyParams
            return this
        }

        fun setAuthorization(authorization: Auth): Builder {
            this.authorization = authorization
            return this
        }

        fun setBodyHash(bodyHash: String): Builder {
            this.bodyHash = bodyHash
            return this
        }

        /*
         * Responsible for building the claimSet
         */
        fun build(): AMClaimSet {
            // The constructor takes a snapshot of the builder's current values, so the same
            // builder can be changed and built again without affecting claim sets already built.
            return AMClaimSet(this)
        }
    }

    /**
     * The JSON comes from JsonUtil.convertObjectToJson on this instance; the counter arithmetic
     * around it also updates the shared sequenceB value.
     */
    override fun toString(): String {
        val entryCounter = sequenceA + 35
        sequenceB = entryCounter % 128
        val json = JsonUtil.convertObjectToJson(this)
        val exitCounter = sequenceA + 63
        sequenceB = exitCounter % 128
        if (exitCounter % 2 == 0) {
            throw NullPointerException()
        }
        return json

    }

    /**
     * Companion state is static and shared by all instances, and none of it is guarded by
     * synchronization.
     */
    companion object {

        @JvmField
        var encodedBytes: ByteArray? = null

        @JvmField
        var keySeed: Int = 0

        /**
         * xorKey is combined with a fixed constant and applied to every value decodeChars receives
         * from its first helper.
         */
        private var xorKey: Long = 0
        /**
         * Each counter is written as a sum taken % 128, so it stays between 0 and 127 while the
         * sums are non-negative; for example, sequenceA 0 plus 35 gives sequenceB 35.
         */
        private var indexA: Int = 0
        private var indexB: Int = 1
        private var sequenceA: Int = 0
        private var sequenceB: Int = 0

        /**
         * Both constants are assigned exactly once, in the init block below, from decodeChars
         * output.
         */
        private val DEFAULT_MEDIA_TYPE: String
        private val DEFAULT_ALGORITHM: String

        /**
         * Order matters here: encodedBytes must be set before decodeBytes reads it, and xorKey
         * before decodeChars applies it, so both init calls run before the first decodeChars call.
         */
        init {
            initEncodedBytes()
            indexA = 0
            indexB = 1
            sequenceA = 0
            sequenceB = 1
            initXorKey()
            // The seed is a base value plus the sign of this clock reading (-1, 0 or 1), so it
            // shifts by one depending on whether the reading is positive.
            val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            val mediaTypeOut = arrayOfNulls<Any>(1)
            decodeChars(
                "",
                (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 12276,
                mediaTypeOut
            )
            // The one-slot array acts as an out parameter; its String is interned so equal strings
            // elsewhere share this instance.
            DEFAULT_MEDIA_TYPE = (mediaTypeOut[0] as String).intern()
            val algorithmOut = arrayOfNulls<Any>(1)
            // The pressed-state duration is shifted right by 16 bits, so any duration below 65536
            // subtracts nothing from the base.
            decodeChars("", 59053 - (ViewConfiguration.getPressedStateDuration() shr 16), algorithmOut)
            DEFAULT_ALGORITHM = (algorithmOut[0] as String).intern()
            val check = sequenceB + 11
            sequenceA = check % 128
            if (check % 2 != 0) {
                throw NullPointerException()
            }
        }

        private fun initXorKey() {
            xorKey = 3693718373647946060L
        }

        private fun initEncodedBytes() {
            encodedBytes = byteArrayOf()
            keySeed = 199
        }

        // Decodes an encoded string constant through helpers resolved by reflection and cached.
        private fun decodeChars(encoded: String?, seed: Int, out: Array<Any?>) {
            val entryCounter = indexA + 15
            indexB = entryCounter % 128
            val source: CharArray?
            if (entryCounter % 2 == 0) {
                @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
                val trap = 67 / 0
                source = encoded?.toCharArray()
            } else {
                source = encoded?.toCharArray()
            }
            // One CallState carries both the seed and the loop position, and it is passed to every
            // helper call. Neither loop increments state.index itself, so each loop ends only when
            // the second helper advances it.
            val state = CallState()
            state.seed = seed
            val length = source!!.size
            val decodedValues = LongArray(length)
            // Each helper Method is keyed by a fixed int id; only the first lookup for an id loads
            // the class and resolves the method, and later iterations reuse the cached one.
            val cache = ReflectionCache.methodCache
            state.index = 0
            while (state.index < source.size) {
                val index = state.index
                val loopCounter = indexB + 25
                indexA = loopCounter % 128
                val charValue = source[index]
                // The first helper gets the char code and the state twice, and returns a Long.
                val decoded: Long = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = charValue.code
                    var method = cache[1117257377]
                    if (method == null) {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        // The class coordinates are base values adjusted by runtime readings; for
                        // any pid below 4194304, for example, the shift by 22 adds nothing.
                        val decoderClass = ReflectionCache.loadClass(
                            796 - (Process.myPid() shr 22),
                            (1 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                            (ViewConfiguration.getEdgeSlop() shr 16) + 47
                        ) as Class<*>
                        // first is -1 and second is 0, so decodeBytes gets lengthSeed 0, giving a
                        // length of 1 - 0 * 2 = 1 and a single-byte name.
                        val first: Byte = -1
                        val second = (first + 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeBytes(first, second.toInt(), second.toInt(), nameOut)
                        method = decoderClass.getMethod(
                            nameOut[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache[1117257377] = method
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    // Method.invoke wraps exceptions thrown by the helper, so the cause is
                    // rethrown to surface the helper's own exception.
                    throw e.cause ?: e
                }
                decodedValues[index] = decoded xor (xorKey xor 0x7e6e585d636d5fdL)
                try {
                    val args = arrayOf<Any?>(state, state)
                    // This id is also looked up in the second loop, so a method resolved here is
                    // reused there.
                    var method = cache[-760800439]
                    if (method == null) {
                        // PointF.length(0, 0) is 0, so the sign term adds 0 to the last argument.
                        val pointLength = PointF.length(0.0f, 0.0f)
                        method = (ReflectionCache.loadClass(
                            TextUtils.indexOf("", "", 0) + 2484,
                            (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                            (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 47
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        cache[-760800439] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val exitCounter = indexA + 75
                indexB = exitCounter % 128
            }
            // Second pass: each Long is narrowed to Int and then to Char, which keeps only its low
            // 16 bits.
            val result = CharArray(length)
            state.index = 0
            while (state.index < source.size) {
                val index = state.index
                result[index] = decodedValues[index].toInt().toChar()
                try {
                    val args = arrayOf<Any?>(state, state)
                    var method = cache[-760800439]
                    if (method == null) {
                        // complexToFloat(0) is 0, so the sign term leaves the first argument at
                        // its base value.
                        val complexToFloat = TypedValue.complexToFloat(0)
                        val elapsedCpuTime = Process.getElapsedCpuTime()
                        method = (ReflectionCache.loadClass(
                            2484 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1),
                            TextUtils.getCapsMode("", 0, 0).toChar(),
                            (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) + 46
                        ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                        cache[-760800439] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The decoded chars are returned through out[0] as a new String.
            out[0] = String(result)
        }

        // Builds the name of a reflectively called helper from the encoded byte table.
        private fun decodeBytes(offset: Byte, lengthSeed: Int, valueSeed: Int, out: Array<Any?>) {
            val length = 1 - lengthSeed * 2
            var value = 103 - valueSeed * 4
            var position = offset + 4
            val source = encodedBytes
            val result = ByteArray(length)
            var written = 0
            // With no table, the start value becomes position minus value; only a one-byte result
            // avoids reading the table, since source!! is reached only when more bytes are needed.
            if (source == null) {
                value = position + -value
            }
            while (true) {
                val next = written + 1
                result[written] = value.toByte()
                // Returns as soon as length bytes are written, so a length of 1 never reads
                // encodedBytes.
                if (next == length) {
                    // ISO_8859_1 maps each byte to the char with the same unsigned value, one char
                    // per byte.
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                position++
                val delta = source!![position]
                written = next
                // Arithmetic runs on Int and is only truncated to a byte when written on the next
                // step.
                value += -delta
            }
        }
    }
}
