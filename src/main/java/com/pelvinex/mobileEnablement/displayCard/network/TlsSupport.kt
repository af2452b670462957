/*
 * Supplies OkHttp TLS settings: three connection specs that share one cipher-suite list but each
 * allow a single TLS version, and a client builder that uses an SSLContext built over
 * trustManagers. The SSLContext protocol name is produced at runtime by decryptString. That
 * function maps its input through a character table and a key, and both are first passed through
 * static methods found by reflection and cached in ReflectionCache.methodCache. decodeMethodName
 * builds those method names from methodNameTable and a seed.
 */
package com.pelvinex.mobileEnablement.displayCard.network

import android.os.Process
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.runtime.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.cipher.CipherState
import java.lang.reflect.Method
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * Provides the TLS connection specs and an OkHttp client builder with the SDK's TLS setup.
 */
object TlsSupport {

    /**
     * decryptString reads this table with !!, so it must be set before a reflective lookup that is
     * not yet cached.
     */
    @JvmField
    var methodNameTable: ByteArray? = null

    @JvmField
    var methodNameSeed: Int = 0

    /**
     * decryptString tries the byte input when decodeFromBytes is set, then the char input when
     * decodeFromChars is set, and otherwise the int-code input.
     */
    private var decodeFromChars = false
    private var decodeFromBytes = false
    /**
     * On every decryptString call, each entry is replaced through a reflective call before it is
     * indexed.
     */
    private var cipherAlphabet: CharArray? = null
    private var cipherKey = 0

    /**
     * Property initialisers and init blocks run in source order, so this block must stay below the
     * fields above, or their initialisers would overwrite what it assigns.
     */
    init {
        initNameTable()
        initCipher()
    }

    // Trust manager used for the client's TLS connections
    @JvmField
    var trustManagers: Array<X509TrustManager> = arrayOf<X509TrustManager>(
        object : X509TrustManager {
            // Chain validation is delegated to the platform's default trust store
            private val platformTrustManager: X509TrustManager by lazy { defaultTrustManager() }

            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                platformTrustManager.checkClientTrusted(chain, authType)
            }

            // A server chain passes only if the platform trust manager accepts it; its
            // CertificateException propagates and fails the handshake.
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                platformTrustManager.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
    )

    /**
     * Starts from MODERN_TLS but replaces its versions and suites; the two specs below differ only
     * in the TLS version.
     */
    @get:JvmName("tls12ConnectionSpec")
    val tls12ConnectionSpec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_2)
        .cipherSuites(
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
        )
        .build()

    @get:JvmName("tls10ConnectionSpec")
    val tls10ConnectionSpec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_0)
        .cipherSuites(
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
        )
        .build()

    @get:JvmName("tls11ConnectionSpec")
    val tls11ConnectionSpec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_1)
        .cipherSuites(
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
        )
        .build()

    /**
     * Creates a new OkHttpClient builder with the SSL socket factory and hostname verifier configured.
     */
    @get:JvmName("okHttpClientBuilder")
    val okHttpClientBuilder: OkHttpClient.Builder
        get() {
            // Every access builds a new SSLContext and a new builder, so reading the property
            // twice gives two independent builders.
            val builder: OkHttpClient.Builder
            try {
                val complexToFloat = TypedValue.complexToFloat(0)
                // The sign of complexToFloat(0) gives -1, 0 or 1, so offset lies between 126 and
                // 128; decryptString adds or subtracts it when indexing its table.
                val offset = (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 127
                val protocol = arrayOfNulls<Any>(1)
                // Only byteInput is supplied; with decodeFromBytes set, the decoded protocol name
                // lands in protocol[0].
                decryptString(offset, null, null, "", protocol)
                val sslContext = SSLContext.getInstance((protocol[0] as String).intern())
                sslContext.init(null, trustManagers, SecureRandom())
                val socketFactory = sslContext.socketFactory
                builder = OkHttpClient.Builder()
                // OkHttp receives the trust manager along with the factory; indexing [0] requires
                // trustManagers to be non-empty.
                builder.sslSocketFactory(socketFactory, trustManagers[0])
                builder.hostnameVerifier { hostname, session -> verifyHostname(hostname, session) }
            } catch (e: Exception) {
                // Exceptions are rewrapped as RuntimeException, such as an unknown protocol name
                // or a failed reflective lookup.
                throw RuntimeException(e)
            }
            return builder
        }

    private fun verifyHostname(hostname: String, session: SSLSession): Boolean {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    /**
     * A null KeyStore makes the factory use the platform default trust store; first throws
     * NoSuchElementException if no X509TrustManager is returned.
     */
    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    internal fun initCipher() {
        decodeFromBytes = true
        decodeFromChars = true
        cipherKey = -818025414
        cipherAlphabet = charArrayOf('\ued97', '\ued8e')
    }

    internal fun initNameTable() {
        methodNameTable = byteArrayOf()
        methodNameSeed = 212
    }

    // Decodes a protected string and stores it in result[0]
    private fun decryptString(
        offset: Int,
        charInput: String?,
        codeInput: IntArray?,
        byteInput: String?,
        result: Array<Any?>
    ) {
        // ISO_8859_1 gives one byte per char, but bytes are signed, so char 200 becomes -56; with
        // offset 127 that reads table index 71.
        val byteData: ByteArray? = byteInput?.toByteArray(Charsets.ISO_8859_1)
        val charData: CharArray? = charInput?.toCharArray()
        val state = CipherState()
        var alphabet = cipherAlphabet
        // Each table char is passed as an Int to a static method that returns a Char; the method
        // is found once and then cached under a fixed key.
        if (alphabet != null) {
            val length = alphabet.size
            val decodedAlphabet = CharArray(length)
            for (index in 0 until length) {
                val encoded = alphabet[index]
                val charValue: Char = try {
                    val args = arrayOf<Any?>(encoded.code)
                    val cache = ReflectionCache.methodCache
                    var method = cache[1206387600]
                    if (method == null) {
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val loadedClass = ReflectionCache.loadClass(
                            (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 1272,
                            ExpandableListView.getPackedPositionGroup(0L).toChar(),
                            TextUtils.indexOf("", '0') + 48
                        ) as Class<*>
                        val start: Byte = 0
                        val end = methodNameTable!!.size.toByte()
                        val name = arrayOfNulls<Any>(1)
                        // The table size, cast to Byte, serves as the seed, and the method name is
                        // written into name[0].
                        decodeMethodName(start.toInt(), start, end, name)
                        method = loadedClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache[1206387600] = method
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    // Reflection wraps exceptions from the invoked method in
                    // InvocationTargetException; rethrowing the cause surfaces the original, and
                    // the wrapper is rethrown only when it has no cause.
                    val cause = e.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw e
                }
                decodedAlphabet[index] = charValue
            }
            alphabet = decodedAlphabet
        }
        // cipherKey goes through another reflectively found static Int method, and the result is
        // subtracted from each decoded character's code.
        val key: Int = try {
            val args = arrayOf<Any?>(cipherKey)
            val cache = ReflectionCache.methodCache
            var method = cache[1313072508]
            if (method == null) {
                val loadedClass = ReflectionCache.loadClass(
                    KeyEvent.getDeadChar(0, 0) + 441,
                    ((ViewConfiguration.getEdgeSlop() shr 16) + 2027).toChar(),
                    54 - ((Process.getThreadPriority(0) + 20) shr 6)
                ) as Class<*>
                val start: Byte = 0
                val name = arrayOfNulls<Any>(1)
                decodeMethodName(start.toInt(), start, (start + 3).toByte(), name)
                method = loadedClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                cache[1313072508] = method
            }
            (method as Method).invoke(null, *args) as Int
        } catch (e: Throwable) {
            val cause = e.cause
            if (cause != null) {
                throw cause
            }
            throw e
        }
        // Output position p reads byteData[size - 1 - p], so the input is read in reverse: for
        // three bytes, positions 0, 1 and 2 read indexes 2, 1 and 0. Each byte plus offset indexes
        // the alphabet.
        if (decodeFromBytes) {
            state.count = byteData!!.size
            val decoded = CharArray(state.count)
            state.position = 0
            while (true) {
                val position = state.position
                var count = state.count
                if (position < count) {
                    count--
                    decoded[position] = (alphabet!![byteData[count - position] + offset].code - key).toChar()
                    // Nothing in this loop advances state.position locally; the loop ends only
                    // because this reflective call, given state twice, moves it toward
                    // state.count.
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1390514453]
                        if (method == null) {
                            val loadedClass = ReflectionCache.loadClass(
                                1548 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
                                ((ViewConfiguration.getPressedStateDuration() shr 16) + 1898).toChar(),
                                Gravity.getAbsoluteGravity(0, 0) + 46
                            ) as Class<*>
                            val start: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(start.toInt(), start, start, name)
                            method = loadedClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[1390514453] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        val cause = e.cause
                        if (cause != null) {
                            throw cause
                        }
                        throw e
                    }
                    continue
                }
                result[0] = String(decoded)
                return
            }
        }
        // Reached only when decodeFromBytes is false; it works as the byte branch does, except
        // that offset is subtracted from each char code.
        if (decodeFromChars) {
            state.count = charData!!.size
            val decoded = CharArray(state.count)
            state.position = 0
            while (true) {
                val position = state.position
                var count = state.count
                if (position < count) {
                    count--
                    decoded[position] = (alphabet!![charData[count - position].code - offset].code - key).toChar()
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1390514453]
                        if (method == null) {
                            // These class arguments come from different platform calls than the
                            // byte branch uses, but both branches share cache key 1390514453, so
                            // whichever branch runs first fixes the method for both.
                            val classId = ((Process.getThreadPriority(0) + 20) shr 6) + 1548
                            val elapsedCpuTime = Process.getElapsedCpuTime()
                            val loadedClass = ReflectionCache.loadClass(
                                classId,
                                (1899 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)).toChar(),
                                46 - (ViewConfiguration.getTouchSlop() shr 8)
                            ) as Class<*>
                            val start: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(start.toInt(), start, start, name)
                            method = loadedClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[1390514453] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        val cause = e.cause
                        if (cause != null) {
                            throw cause
                        }
                        throw e
                    }
                    continue
                }
                result[0] = String(decoded)
                return
            }
        }
        // This fallback runs when neither flag is set and needs a non-null codeInput; it reads the
        // input in the same reversed way but advances position itself.
        var position = 0
        state.count = codeInput!!.size
        val decoded = CharArray(state.count)
        while (true) {
            state.position = position
            position = state.position
            var count = state.count
            if (position >= count) {
                break
            }
            count--
            decoded[position] = (alphabet!![codeInput[count - position] - offset].code - key).toChar()
            position++
        }
        result[0] = String(decoded)
    }

    // Builds a reflective method name from the name table and stores it in result[0]
    private fun decodeMethodName(length: Int, start: Byte, seed: Byte, result: Array<Any?>) {
        // The output has length*2+1 bytes: the first is 109 minus seed, and each later byte is the
        // previous one minus table[index], with index starting at 4 - 4*start. Every call here
        // passes 0 as length, so only one byte is written and the table is not read.
        var index = 3 - start * 4
        var value = 109 - seed
        val table = methodNameTable
        val size = length * 2
        val decoded = ByteArray(size + 1)
        var position = -1
        // With a null table, the first byte is also lowered by size; the table is dereferenced
        // only once a second byte is needed.
        if (table == null) {
            position = -1
            value = -size + value
        }
        while (true) {
            position++
            index++
            decoded[position] = value.toByte()
            if (position == size) {
                result[0] = String(decoded, Charsets.ISO_8859_1)
                return
            }
            value = -table!![index] + value
        }
    }
}
