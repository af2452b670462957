/*
 * Sets up the analytics runtime once per process and hands out analytics components afterwards.
 * init must run first: it rejects non-Application contexts, resolves the environment, stores a
 * RuntimeContext and then starts MepAnalyticsEngine, while initDMS runs the engine's DMS setup on
 * the IO dispatcher. User properties collect in one map held by the object. decodeString rebuilds
 * text character by character through reflectively loaded methods cached in ReflectionCache, and
 * decodeMethodName builds the names those methods are looked up by.
 */
package com.pelvinex.mobileEnablement.mepAnalytics

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.pelvinex.mobileEnablement.displayCard.analytics.AnalyticsComponent
import com.pelvinex.mobileEnablement.displayCard.cipher.CharCipherState
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.model.AnalyticsConfig
import com.pelvinex.mobileEnablement.displayCard.runtime.RuntimeContext
import com.pelvinex.mobileEnablement.mepAnalytics.engines.MepAnalyticsEngine
import com.pelvinex.mobileEnablement.mepAnalytics.environment.EnvironmentResolver
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MepAnalyticsGateway {
    // Key handed to the per-character cipher step when decoding strings
    private const val CHAR_KEY = -1325317260

    // Table used to build reflective method names
    private val methodNameTable: ByteArray = byteArrayOf()

    /**
     * Set only by init, and reading it before that throws UninitializedPropertyAccessException;
     * isGatewayInitialized lets callers check first.
     */
    internal lateinit var runtimeContext: RuntimeContext
        private set

    /**
     * Shared by every caller of setUserProperty; setting a key again replaces its earlier value.
     */
    internal var globalUserProperties: MutableMap<String, Any> = mutableMapOf()

    suspend fun init(
        context: Context,
        httpConfig: HttpConfiguration,
        analyticsConfig: AnalyticsConfig
    ) {
        // Only an Application context passes; any other Context throws an Exception whose message
        // comes from decodeString.
        if (context !is Application) {
            val message = decodeString(
                244 - (ViewConfiguration.getScrollBarSize() shr 8),
                56 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                "",
                22 - TextUtils.lastIndexOf("", '0', 0),
                false
            ).intern()
            throw Exception(message)
        }

        val userEnvironment: EnvironmentConfiguration = EnvironmentResolver.resolve(analyticsConfig.environment())
        // The context is stored before the engine is initialized; if the environment lookup
        // throws, runtimeContext stays unset and isGatewayInitialized returns false.
        runtimeContext = RuntimeContext(
            context,
            userEnvironment,
            httpConfig,
            analyticsConfig,
        )
        MepAnalyticsEngine.initialize()
    }

    suspend fun initDMS() {
        // Suspends the caller while the DMS setup runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            MepAnalyticsEngine.initializeDms()
        }
    }

    /**
     * True once init has assigned runtimeContext, even if the engine initialization after it
     * threw.
     */
    internal fun isGatewayInitialized(): Boolean {
        return this::runtimeContext.isInitialized
    }

    fun setUserProperty(key: String, value: Any) {
        globalUserProperties[key] = value
    }

    /**
     * Each call returns a new AnalyticsComponent; a null componentId is passed through unchanged.
     */
    fun createInstance(componentId: String? = null): IMepAnalytics {
        return AnalyticsComponent(componentId)
    }

    /**
     * Builds a string of length chars: each char of encoded is shifted up by offset and passed
     * with CHAR_KEY to a reflective transform, then the result is optionally rotated left by
     * rotation places and reversed.
     */
    private fun decodeString(offset: Int, length: Int, encoded: String?, rotation: Int, reverse: Boolean): String {
        val source = encoded?.toCharArray()
        val state = CharCipherState()
        var result = CharArray(length)
        state.index = 0
        // The loop has no increment of its own; it ends only when the reflective step call moves
        // state.index forward.
        while (state.index < length) {
            val position = state.index
            state.currentChar = source!![position]
            val shifted = (offset + state.currentChar.code).toChar()
            result[position] = shifted
            val methodCache = ReflectionCache.methodCache
            result[position] = try {
                // The transform is looked up once and kept in the shared cache, so later
                // characters and later calls skip the class loading and getMethod lookup.
                var method = methodCache[938603976]
                if (method == null) {
                    val scrollFriction = ViewConfiguration.getScrollFriction()
                    val classId = 1126 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
                    val classKey = Color.alpha(0).toChar()
                    val pointLength = PointF.length(0.0f, 0.0f)
                    val cipherClass = ReflectionCache.loadClass(
                        classId,
                        classKey,
                        47 - (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1)
                    ) as Class<*>
                    method = cipherClass.getMethod(
                        decodeMethodName(0, 0, 0),
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType
                    )
                    methodCache[938603976] = method
                }
                (method as Method).invoke(null, shifted.code, CHAR_KEY) as Char
            } catch (error: Throwable) {
                // Reflection wraps exceptions thrown by the invoked method; rethrowing the cause
                // lets callers see the original exception.
                throw error.cause ?: error
            }
            // Advances the cipher state to the next character
            try {
                // This cache key is also used in the reverse pass, so whichever site runs first
                // stores the step method and the other reuses it.
                var method = methodCache[1646242369]
                if (method == null) {
                    val classId = 742 - (ViewConfiguration.getScrollBarSize() shr 8)
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val stepClass = ReflectionCache.loadClass(
                        classId,
                        (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1).toChar(),
                        54 - KeyEvent.keyCodeFromString("")
                    ) as Class<*>
                    method = stepClass.getMethod(decodeMethodName(0, 1, 0), Any::class.java, Any::class.java)
                    methodCache[1646242369] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (error: Throwable) {
                throw error.cause ?: error
            }
        }
        if (rotation > 0) {
            state.rotation = rotation
            val copy = CharArray(length)
            System.arraycopy(result, 0, copy, 0, length)
            // Left rotation: with length 5 and rotation 2, "abcde" becomes "cdeab", since
            // copy[0..1] moves to the end and copy[2..4] to the front.
            System.arraycopy(copy, 0, result, length - state.rotation, state.rotation)
            System.arraycopy(copy, state.rotation, result, 0, length - state.rotation)
        }
        if (reverse) {
            val reversed = CharArray(length)
            state.index = 0
            // As in the first loop, termination depends on the step call advancing state.index.
            while (state.index < length) {
                reversed[state.index] = result[length - state.index - 1]
                try {
                    val methodCache = ReflectionCache.methodCache
                    var method = methodCache[1646242369]
                    if (method == null) {
                        val classId = MotionEvent.axisFromString("") + 743
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val stepClass = ReflectionCache.loadClass(
                            classId,
                            (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1).toChar(),
                            (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 53
                        ) as Class<*>
                        method = stepClass.getMethod(decodeMethodName(0, 1, 0), Any::class.java, Any::class.java)
                        methodCache[1646242369] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (error: Throwable) {
                    throw error.cause ?: error
                }
            }
            // reversed holds the characters in opposite order, so "cdeab" becomes "baedc".
            result = reversed
        }
        return String(result)
    }

    /**
     * Emits seed*2+1 bytes: the first is offset*3+67, and each next one adds the following entry
     * of methodNameTable, read from index 4-start*4 onward.
     */
    private fun decodeMethodName(seed: Byte, offset: Int, start: Byte): String {
        var value = offset * 3 + 67
        val table = methodNameTable
        // With seed 0 the length is 1, so the loop returns after one byte and never reads the
        // table.
        val length = seed * 2 + 1
        var position = 4 - start * 4
        val bytes = ByteArray(length)
        var count = 0
        while (true) {
            bytes[count] = value.toByte()
            // Bytes are read as ISO-8859-1, so each byte maps to exactly one char.
            if (++count == length) {
                return String(bytes, Charsets.ISO_8859_1)
            }
            value += table[position]
            position++
        }
    }
}
