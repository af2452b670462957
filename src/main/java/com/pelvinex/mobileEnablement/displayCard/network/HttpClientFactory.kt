/*
 * Builds OkHttp clients from an HttpConfiguration and offers helpers for query strings, header
 * conversion and request bodies. createOkHttpClient takes the basic path, which adds a logging
 * network interceptor and, when one is configured, the offline interceptor. The two other factory
 * methods take the enhanced path, which sets connect, read and write timeouts, logging, optional
 * TLS connection specs and an optional disk cache before building. The builder helpers each change
 * and return the same builder, so they can be nested. The query separator is produced at run time
 * by decodeString, which unmasks keyTable through methods found by reflection and kept in
 * ReflectionCache, then runs a 16-round block transform; decodeName supplies those method names
 * from nameTable.
 */
package com.pelvinex.mobileEnablement.displayCard.network

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.a.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.d.BlockCipher
import com.pelvinex.mobileEnablement.displayCard.offline.OfflineInterceptor
import com.pelvinex.mobileFoundation.dataProvider.Headers
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import com.pelvinex.mobileFoundation.dataProvider.Logger
import java.io.File
import java.lang.reflect.Method
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer

object HttpClientFactory {
    // Byte table used to rebuild the names of reflectively called methods
    @JvmField
    val nameTable: ByteArray? = byteArrayOf()

    @JvmField
    val nameSeed: Int = 69

    // Masked key schedule used to decode protected strings
    private var keyTable: IntArray? = null

    /**
     * Runs on first access of the object, so keyTable is set before any decodeString call reads
     * it.
     */
    init {
        initKeyTable()
    }

    /**
     * Basic path: no timeouts, TLS specs or cache are set here, so the builder's defaults apply;
     * only logging and the optional offline interceptor are added.
     */
    fun createOkHttpClient(config: HttpConfiguration): OkHttpClient {
        return applyBasicSettings(config, OkHttpClient.Builder())
    }

    /**
     * Same enhanced settings as createEnhancedOkHttpClient, but starting from a fresh builder
     * instead of TlsSupport's.
     */
    fun createConfiguredOkHttpClient(config: HttpConfiguration): OkHttpClient {
        return applyEnhancedSettings(config, OkHttpClient.Builder())
    }

    fun createEnhancedOkHttpClient(config: HttpConfiguration): OkHttpClient {
        // The settings are applied on top of whatever TlsSupport's builder already holds; like the
        // other enhanced path, no offline interceptor is added.
        val builder = TlsSupport.okHttpClientBuilder
        return applyEnhancedSettings(config, builder)
    }

    fun applyBasicSettings(config: HttpConfiguration, builder: OkHttpClient.Builder): OkHttpClient {
        // setupLogger returns the builder it was given, so the offline interceptor is added to
        // that same builder and build sees both.
        addOfflineInterceptor(setupLogger(builder, config.enableHttpLogging), config.offlineInterceptor)
        return builder.build()
    }

    fun addOfflineInterceptor(
        builder: OkHttpClient.Builder,
        offlineInterceptor: OfflineInterceptor?
    ): OkHttpClient.Builder {
        // With no offline interceptor configured, the builder is returned untouched.
        if (offlineInterceptor == null) {
            return builder
        }
        // Added as an application interceptor wrapped in ProxyInterceptor, whereas the logger is
        // added as a network interceptor.
        builder.addInterceptor(ProxyInterceptor(offlineInterceptor))
        return builder
    }

    fun applyEnhancedSettings(config: HttpConfiguration, builder: OkHttpClient.Builder): OkHttpClient {
        // Timeouts are taken from the config as whole seconds.
        val enhancedBuilder = builder.connectTimeout(config.connectTimeoutInSec, TimeUnit.SECONDS)
            .readTimeout(config.readTimeoutInSec, TimeUnit.SECONDS)
            .writeTimeout(config.writeTimeoutInSec, TimeUnit.SECONDS)
        // Each helper returns the builder it was given, so this chain changes one builder, and
        // building from builder below picks up every setting.
        setCache(
            setupConnectionSpecs(setupLogger(enhancedBuilder, config.enableHttpLogging), config.isSSL),
            config.cacheDir, config.cachePath, config.cacheMaxSize
        )
        return builder.build()
    }

    fun setupLogger(builder: OkHttpClient.Builder, enableHttpLogging: Boolean): OkHttpClient.Builder {
        val interceptor = HttpLoggingInterceptor().apply {
            if (enableHttpLogging) {
                // Only the last setLevel call counts, so enabled logging records bodies as well as
                // headers; Logger.loggingEnabled is set to true here and never reset by this
                // method.
                setLevel(HttpLoggingInterceptor.Level.HEADERS)
                setLevel(HttpLoggingInterceptor.Level.BODY)
                Logger.loggingEnabled = true
            } else {
                // Disabled logging still adds the interceptor, at level NONE, and leaves
                // Logger.loggingEnabled as it was.
                setLevel(HttpLoggingInterceptor.Level.NONE)
            }
        }
        builder.addNetworkInterceptor(interceptor)
        return builder
    }

    fun setupConnectionSpecs(builder: OkHttpClient.Builder, isSSL: Boolean): OkHttpClient.Builder {
        // When isSSL is false, the builder's existing connection specs are kept.
        if (isSSL) {
            builder.connectionSpecs(
                listOf(
                    TlsSupport.tls12ConnectionSpec,
                    TlsSupport.tls11ConnectionSpec,
                    TlsSupport.tls10ConnectionSpec
                )
            )
        }
        return builder
    }

    fun appendQuery(url: String, queryParameters: Map<String, Any?>?): String {
        // Null or empty parameters return url unchanged. Example: url "a" with q="x y" and k=null
        // gives "a?q=x+y", then the separator, then "k=". URLEncoder turns a space into +, and a
        // null value encodes as empty.
        return queryParameters?.let { params ->
            if (params.isEmpty()) return@let url
            // The sign of the scroll friction (1, 0 or -1) is passed to decodeString as the char
            // count, so how many decoded chars form the separator depends on it.
            val scrollFriction = ViewConfiguration.getScrollFriction()
            val frictionSign = if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1
            val decoded = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(-541191240, -2003529955), frictionSign, decoded)
            // intern returns the canonical instance of the decoded separator; every pair is
            // written as key=value with both parts URL-encoded, in the map's iteration order.
            val queryString = params.entries.joinToString(separator = (decoded[0] as String).intern()) { (key, value) ->
                key.encodeComponent() + "=" + value?.toString().encodeComponent()
            }
            "$url?$queryString"
        } ?: url
    }

    fun toOkHttpHeaders(headers: Headers): okhttp3.Headers {
        val builder = okhttp3.Headers.Builder()
        // Each value of a multi-valued header is added separately, so repeated header names
        // survive the conversion.
        for ((key, values) in headers.toMultimap()) {
            values.forEach { value ->
                builder.add(key, value)
            }
        }
        return builder.build()
    }

    fun fromOkHttpHeaders(okHttpHeaders: okhttp3.Headers): Headers {
        val builder = Headers.Builder()
        // Mirrors toOkHttpHeaders in the other direction, also adding once per value.
        for ((key, values) in okHttpHeaders.toMultimap()) {
            values.forEach { value ->
                builder.add(key, value)
            }
        }
        return builder.build()
    }

    fun setCache(builder: OkHttpClient.Builder,
                 cacheDir: String?,
                 cachePath: String?,
                 cacheMaxSize: Long?
    ): OkHttpClient.Builder {
        // A cache is set only when all three values are present; its folder is cachePath resolved
        // under cacheDir, and cacheMaxSize is its limit in bytes.
        if (cacheDir != null && cachePath != null && cacheMaxSize != null) {
            val cacheFolder = File(cacheDir, cachePath)
            builder.cache(Cache(cacheFolder, cacheMaxSize))
        }
        return builder
    }

    // Reads the body of a copy of the request as UTF-8 text
    fun bytesToString(rules: Request): String {
        // newBuilder().build() yields a separate Request with the same body; a request without a
        // body leaves the buffer empty, so the result is an empty string.
        val safeRequestInfo = rules.newBuilder().build()
        val bufferList = Buffer()
        safeRequestInfo.body()?.writeTo(bufferList)
        return bufferList.readUtf8()
    }

    private fun String?.encodeComponent(): String {
        // Null encodes as an empty string; other text is form-encoded as UTF-8, so a space becomes
        // + and & becomes %26.
        return this?.let {
            URLEncoder.encode(it, StandardCharsets.UTF_8.toString())
        } ?: ""

    }

    // Decodes a protected string of charCount chars into out[0]
    private fun decodeString(data: IntArray, charCount: Int, out: Array<Any?>) {
        val cipher = BlockCipher()
        val block = CharArray(4)
        // Holds two chars per int of data, so the block starting at data index i fills chars 2i to
        // 2i+3.
        val chars = CharArray(data.size * 2)
        var keys = keyTable
        // Each entry of keyTable is passed through a static int-to-int method found by reflection;
        // this first result is used only to set keySize.
        if (keys != null) {
            val source = keys
            val unmasked = IntArray(source.size)
            for (i in source.indices) {
                val value: Int
                try {
                    val cache = ReflectionCache.cache
                    // The method is looked up once and then reused from ReflectionCache under this
                    // key; its class comes from ReflectionCache.loadClass and its name from
                    // decodeName.
                    var method = cache[838880005]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            ImageFormat.getBitsPerPixel(0) + 1781,
                            Color.blue(0).toChar(),
                            Color.green(0) + 48
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache[838880005] = method
                    }
                    value = (method as Method).invoke(null, source[i]) as Int
                } catch (t: Throwable) {
                    // Reflection wraps exceptions thrown by the invoked method, so the cause is
                    // rethrown when present to surface the method's own exception.
                    throw t.cause ?: t
                }
                unmasked[i] = value
            }
            keys = unmasked
        }
        val keySize = keys!!.size
        val roundKeys = IntArray(keySize)
        // The same unmasking is repeated to fill roundKeys, which the rounds below then reorder in
        // place.
        var sourceKeys = keyTable
        if (sourceKeys != null) {
            val source = sourceKeys
            val unmasked = IntArray(source.size)
            for (i in source.indices) {
                val value: Int
                try {
                    val cache = ReflectionCache.cache
                    var method = cache[838880005]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            TextUtils.indexOf("", "") + 1780,
                            Color.alpha(0).toChar(),
                            48 - TextUtils.getTrimmedLength("")
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache[838880005] = method
                    }
                    value = (method as Method).invoke(null, source[i]) as Int
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                unmasked[i] = value
            }
            sourceKeys = unmasked
        }
        System.arraycopy(sourceKeys, 0, roundKeys, 0, keySize)
        cipher.index = 0
        // Each pass treats two ints of data, starting at cipher.index, as one block split into
        // left and right halves.
        while (cipher.index < data.size) {
            val position = cipher.index
            val first = data[position]
            // Each int is split into its high and low 16 bits; rejoining them on the next lines
            // restores the same int value.
            block[0] = (first shr 16).toChar()
            block[1] = first.toChar()
            block[2] = (data[position + 1] shr 16).toChar()
            block[3] = data[position + 1].toChar()
            cipher.left = (block[0].code shl 16) + block[1].code
            cipher.right = (block[2].code shl 16) + block[3].code
            // reverseKeys is called before the rounds and again after the block, so every block
            // starts from the same key order.
            BlockCipher.reverseKeys(roundKeys)
            for (round in 0 until 16) {
                // Each round keys the left half with roundKeys[round], mixes it, combines it with
                // the cipher state through a reflected method, and then swaps the halves.
                cipher.left = cipher.left xor roundKeys[round]
                val mixed = BlockCipher.mix(cipher.left)
                val result: Int
                try {
                    val cache = ReflectionCache.cache
                    var method = cache[35675064]
                    if (method == null) {
                        val classId = 1548 - ExpandableListView.getPackedPositionGroup(0L)
                        val marker = (1898 - View.MeasureSpec.getSize(0)).toChar()
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val type = ReflectionCache.loadClass(
                            classId, marker,
                            47 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 1, 0, name)
                        method = type.getMethod(
                            name[0] as String,
                            Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java
                        )
                        cache[35675064] = method
                    }
                    result = (method as Method).invoke(null, cipher, mixed, cipher, cipher) as Int
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                cipher.left = cipher.right
                cipher.right = result
            }
            val left = cipher.left
            val right = cipher.right
            // After 16 rounds the halves are swapped back and keyed with roundKeys[16] and
            // roundKeys[17], so roundKeys is read at 18 positions per block.
            val newRight = left xor roundKeys[16]
            cipher.right = newRight
            val newLeft = right xor roundKeys[17]
            cipher.left = newLeft
            // The final halves are written back as four chars, high 16 bits first.
            block[0] = (newLeft ushr 16).toChar()
            block[1] = newLeft.toChar()
            block[2] = (newRight ushr 16).toChar()
            block[3] = newRight.toChar()
            BlockCipher.reverseKeys(roundKeys)
            val index = cipher.index
            chars[index * 2] = block[0]
            chars[index * 2 + 1] = block[1]
            chars[index * 2 + 2] = block[2]
            chars[index * 2 + 3] = block[3]
            // Advances the cipher to the next block
            try {
                val cache = ReflectionCache.cache
                var method = cache[1973532041]
                // Like the other lookups, this method is fetched once and cached; it is invoked
                // with the cipher as both arguments.
                if (method == null) {
                    val classId = View.resolveSizeAndState(0, 0, 0) + 2251
                    val origin = PointF.length(0.0f, 0.0f)
                    method = (ReflectionCache.loadClass(
                        classId,
                        (if (origin > 0.0f) 1 else if (origin == 0.0f) 0 else -1).toChar(),
                        45 - TextUtils.indexOf("", '0')
                    ) as Class<*>).getMethod("", Any::class.java, Any::class.java)
                    cache[1973532041] = method
                }
                (method as Method).invoke(null, cipher, cipher)
            } catch (t: Throwable) {
                throw t.cause ?: t
            }
        }
        // Only the first charCount chars become the result; any chars past that count are dropped.
        out[0] = String(chars, 0, charCount)
    }

    // Rebuilds a method name from the name table into out[0]
    private fun decodeName(offset: Byte, shift: Int, count: Byte, out: Array<Any?>) {
        val table = nameTable
        // Reading starts at table index offset*2+4; the first byte is 120 - shift*3, and each
        // later byte subtracts the next table byte from the previous value.
        var index = offset * 2 + 4
        var value = 120 - shift * 3
        // Count 0 gives size 1, so the loop stores the first byte and returns without reading the
        // table; a count of n yields 2n+1 bytes.
        val size = count * 2 + 1
        val bytes = ByteArray(size)
        var position = 0
        // With no table, the first value becomes the start index minus that value, and the index
        // then moves on by one.
        if (table == null) {
            value = index++ + -value
        }
        while (true) {
            val next = position + 1
            bytes[position] = value.toByte()
            if (next == size) {
                // ISO-8859-1 maps each byte to one char, so the name has exactly size characters.
                out[0] = String(bytes, Charsets.ISO_8859_1)
                return
            }
            val step = table!![index]
            index++
            value += -step
            position = next
        }
    }

    private fun initKeyTable() {
        // Sets the table that decodeString unmasks; decodeString reads this field afresh on every
        // call.
        keyTable = intArrayOf()
    }
}
