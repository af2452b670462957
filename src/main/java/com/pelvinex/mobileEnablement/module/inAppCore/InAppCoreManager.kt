/*
 * Holds process-wide SDK setup: it checks and stores the caller's configuration, derives the
 * environment, HTTP settings, debug flag and sdkVersion, and then starts a card session on the IO
 * dispatcher. The session outcome is published through the state flow. initialize must run first,
 * because it sets the lateinit environmentConfiguration and httpConfiguration that awaitSession
 * later reads. Private decoders turn the key fields and tables into the map keys, environment
 * names and message text used along the way. They resolve their helper methods through the shared
 * reflection cache.
 */
package com.pelvinex.mobileEnablement.module.inAppCore

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.pelvinex.mobileEnablement.displayCard.cipher.CipherState
import com.pelvinex.mobileEnablement.displayCard.cipher.DecodeState
import com.pelvinex.mobileEnablement.displayCard.config.InAppSdkConfigProvider
import com.pelvinex.mobileEnablement.displayCard.environment.EnvironmentConfigurations
import com.pelvinex.mobileEnablement.displayCard.network.SessionClientFactory
import com.pelvinex.mobileEnablement.displayCard.reflect.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.session.CardSession
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppConfig
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppConfigException
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreInterfaceFactory
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import java.lang.reflect.Method
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object InAppCoreManager {
    // Key material for the string decoders below.
    private val XOR_MASK = 0xb0ad3b55b29543fcuL.toLong()
    private var nameBytes: ByteArray? = byteArrayOf()
    /**
     * While useByteInput is true, decodeChars returns from its byte branch, so its char and int
     * branches are not reached.
     */
    private var useByteInput = true
    private var useCharInput = true
    private var charKey = -818025232
    private var charTable: CharArray? = charArrayOf()
    private var keyBase = -1298840653
    private var keyOffset = 2111600925
    private var keyStep = -142312747
    private var byteTable: ByteArray? = byteArrayOf()
    private var shortTable: ShortArray? = null

    /**
     * Reading config, httpConfiguration or environmentConfiguration before initialize has assigned
     * them throws UninitializedPropertyAccessException.
     */
    lateinit var config: InAppConfig
        private set
    lateinit var httpConfiguration: HttpConfiguration
        private set
    lateinit var environmentConfiguration: EnvironmentConfiguration
        private set
    /**
     * startInitialization reuses this session until it expires and replaces it otherwise.
     */
    var currentSession: CardSession? = null
    var debugMode: Boolean = false
        private set
    var sdkVersion: String = ""
        private set
    var clientToken: String = ""
    var sessionToken: String = ""
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes from session creation.
     */
    private const val SESSION_LIFETIME_MS = 30 * 60 * 1000L
    /**
     * This is a sentinel rather than a real configuration. resetConfig stores it, and initialize
     * treats it as "nothing set yet", so a later call may switch environment or appId.
     */
    private val defaultConfig: InAppConfig = InAppConfig("", "")
    /**
     * The flow starts Idle. Only this object writes it, and callers observe it through the
     * read-only state.
     */
    private val mutableState: MutableStateFlow<InAppCoreState> = MutableStateFlow(InAppCoreState.Idle)
    val state: StateFlow<InAppCoreState> = mutableState.asStateFlow()

    /**
     * The lock serialises this method with configureEnvironment, resetClientToken and resetConfig.
     * The coroutine it launches runs after the lock is released.
     */
    @Synchronized
    fun initialize(context: Context, config: VisaInAppConfig) {
        // Once a non-sentinel config is stored, a call with a different resolved environment name
        // or appId throws. A call with the same values passes and repeats the whole setup.
        if (this::config.isInitialized && this.config != defaultConfig &&
            (resolveEnvironmentName(config) != this.config.environment || config.appId != this.config.appId)
        ) {
            throw VisaInAppConfigException(decodeChars(126 - TextUtils.lastIndexOf("", '0', 0), null, null, ""))
        }

        ApplicationContextProvider.provideContext(context)

        // This reads only the incoming config, so running it before this.config is replaced does
        // not matter.
        loadSdkVersion(config)

        val env = resolveEnvironmentName(config)
        this.config = InAppConfig(env, config.appId, config.otherInfo)
        configureEnvironment(env)
        debugMode = isOtherInfoMatching(config.otherInfo)

        // The environment counts as sandbox when it matches either of two decoded names, ignoring
        // case. The result is the first argument to HttpConfiguration.
        val isSandBox = this.config.environment.equals(
            decodeString(
                -80 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f),
                (TextUtils.lastIndexOf("", '0', 0) + 16).toShort(),
                ((Process.getThreadPriority(0) + 20) shr 6) + 817284383,
                Drawable.resolveOpacity(0, 0).toByte(),
                -1158756566 - TypedValue.complexToFloat(0).compareTo(0.0f)
            ),
            ignoreCase = true
        ) || this.config.environment.equals(
            decodeChars(ViewConfiguration.getScrollFriction().compareTo(0.0f) + 126, null, null, ""),
            ignoreCase = true
        )
        httpConfiguration = HttpConfiguration(isSandBox, false, null, false)

        // A new provider instance is registered on every initialize call, including repeated ones.
        VisaInAppCoreInterfaceFactory.registerVisaInAppSdkConfigInterface(InAppSdkConfigProvider())

        // With an empty appId, config, environment and HTTP settings are still stored, but no
        // session is started. The state becomes MissingAppId.
        if (this.config.appId.isEmpty()) {
            mutableState.value = InAppCoreState.MissingAppId
            return
        }

        startInitialization(context = context)
    }

    private fun startInitialization(context: Context) {
        // Each call creates a fresh scope that is tied to no lifecycle, so repeated initialize
        // calls can run overlapping startups.
        CoroutineScope(Dispatchers.IO).launch {
            // An unexpired session is reused; otherwise a new one gets a random UUID and expires
            // SESSION_LIFETIME_MS after now. The also block stores only the newly created session.
            val session = currentSession?.takeUnless { it.isExpired() } ?: CardSession(UUID.randomUUID().toString(), System.currentTimeMillis() + SESSION_LIFETIME_MS)
                .also { currentSession = it }
            // The state is updated only after awaitSession resumes, which may be long after
            // initialize has returned.
            mutableState.value = awaitSession(session)
        }
    }

    @Synchronized
    fun configureEnvironment(environment: String) {
        environmentConfiguration = EnvironmentConfigurations.forEnvironment(environment)
    }

    @Synchronized
    fun resetClientToken() {
        clientToken = ""
    }

    @Synchronized
    fun resetConfig() {
        // Once the sentinel is restored, the next initialize may use any environment or appId
        // without throwing.
        config = defaultConfig
    }

    fun resetSessionToken() {
        sessionToken = ""
    }

    private fun resolveEnvironmentName(config: VisaInAppConfig): String {
        val key = decodeChars((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 127, null, null, "")
        // A non-empty string form of the otherInfo entry under the decoded key overrides the enum.
        // For example, an entry whose value prints as "" falls back to config.environment.name.
        return config.otherInfo?.get(key)?.toString()?.takeIf { it.isNotEmpty() } ?: config.environment.name
    }

    private fun loadSdkVersion(config: VisaInAppConfig) {
        val key = decodeString(
            TextUtils.indexOf("", '0') - 79,
            (114 - KeyEvent.normalizeMetaState(0)).toShort(),
            (ViewConfiguration.getPressedStateDuration() shr 16) + 817284390,
            TextUtils.getOffsetAfter("", 0).toByte(),
            -1158756549 + TextUtils.lastIndexOf("", '0', 0)
        )
        // Once sdkVersion is set, a later call only overwrites it with a non-empty otherInfo
        // value. It never regenerates it.
        if (sdkVersion.isNotEmpty()) {
            val otherInfo = config.otherInfo
            if (otherInfo != null && otherInfo[key] != null) {
                val version = otherInfo[key].toString()
                if (version.isNotEmpty()) {
                    sdkVersion = version
                }
            }
            return
        }

        config.otherInfo?.let {
            // A missing entry is replaced by a generated identifier. A present entry is used via
            // toString, and an empty result is caught just below.
            sdkVersion = (it[key] ?: buildSessionId(
                decodeString(
                    -80 - TypedValue.complexToFloat(0).compareTo(0.0f),
                    (View.MeasureSpec.makeMeasureSpec(0, 0) - 55).toShort(),
                    Drawable.resolveOpacity(0, 0) + 817284403,
                    TextUtils.indexOf("", "", 0).toByte(),
                    -1158756563 - TextUtils.getOffsetBefore("", 0)
                )
            )).toString()
            if (sdkVersion.isEmpty()) {
                sdkVersion = buildSessionId(
                    decodeString(
                        TextUtils.lastIndexOf("", '0', 0) - 79,
                        (-54 - AudioTrack.getMaxVolume().compareTo(0.0f)).toShort(),
                        Process.getElapsedCpuTime().compareTo(0L) + 817284402,
                        KeyEvent.getDeadChar(0, 0).toByte(),
                        -1158756563 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                    )
                )
            }
        } ?: run {
            // With no otherInfo map at all, sdkVersion is always a generated identifier.
            sdkVersion = buildSessionId(
                decodeString(
                    -79 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L),
                    (-55 - (ViewConfiguration.getTouchSlop() shr 8)).toShort(),
                    817284403 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f),
                    (ViewConfiguration.getJumpTapTimeout() shr 16).toByte(),
                    -1158756563 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                )
            )
        }
    }

    private fun isOtherInfoMatching(otherInfo: Map<String, Any>?): Boolean {
        val key = decodeChars(((Process.getThreadPriority(0) + 20) shr 6) + 127, null, null, "")
        otherInfo?.let {
            // A missing key is compared through the decoded default value. A null map gives false
            // without decoding anything.
            val value = it.getOrDefault(
                key,
                decodeChars((ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 127, null, null, "")
            )
            return value == decodeChars(View.MeasureSpec.getSize(0) + 127, null, null, "")
        }
        return false
    }

    private fun buildSessionId(key: String): String {
        // Locale.US keeps upper-casing independent of the device locale. The decoded substring is
        // stripped from the 36-character UUID before the key is appended.
        return UUID.randomUUID().toString().uppercase(Locale.US)
            .replace(decodeChars(127 - Color.alpha(0), null, null, ""), "") + "" + key
    }

    private suspend fun awaitSession(session: CardSession): InAppCoreState {
        // suspendCoroutine allows only one resume, so the client callback must deliver exactly one
        // result. The disabled-feature and expired-session paths resume immediately with
        // Unavailable.
        return suspendCoroutine { continuation ->
            if (InAppFeature.isEnabled()) {
                if (!session.isExpired()) {
                    val client = SessionClientFactory.create(environmentConfiguration, httpConfiguration) { result ->
                        continuation.resume(result)
                    }
                    // Starting the client in a separate launch lets the suspendCoroutine block
                    // return. The coroutine stays suspended until the callback runs.
                    CoroutineScope(Dispatchers.IO).launch {
                        client.start(session)
                    }
                } else {
                    continuation.resume(InAppCoreState.Unavailable)
                }
            } else {
                continuation.resume(InAppCoreState.Unavailable)
            }
        }
    }

    // Looks up a cached static method, loading and caching it on first use, and invokes it.
    private fun invokeCached(key: Int, args: Array<out Any?>, lookup: () -> Method): Any? {
        // The cache is shared through ReflectionCache.methodCache by key, so each method is looked
        // up once and reused. The invoke call passes a null receiver, which only works for static
        // methods.
        try {
            val cache = ReflectionCache.methodCache
            var method = cache[key]
            if (method == null) {
                method = lookup()
                cache[key] = method
            }
            return (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
            // Reflection wraps the target's exception, so its cause is rethrown to surface the
            // real error. If there is no cause, the caught throwable itself is rethrown.
            throw e.cause ?: e
        }
    }

    // Decodes an obfuscated string from the character table.
    private fun decodeChars(offset: Int, charInput: String?, intInput: IntArray?, byteInput: String?): String {
        // Each output character reads the input from the end. It is a table character, indexed by
        // that input value shifted by offset, minus key. For a three-element input, out[0] comes
        // from input[2].
        val bytes = byteInput?.toByteArray(charset(""))
        val chars = charInput?.toCharArray()
        val state = DecodeState()
        // The table is rebuilt on every call by passing each charTable entry through a reflected
        // Int-to-Char method. A null charTable leaves it null.
        val table: CharArray? = charTable?.let { source ->
            CharArray(source.size) { index ->
                invokeCached(1206387600, arrayOf(source[index].code)) {
                    (ReflectionCache.loadClass(
                        (ViewConfiguration.getLongPressTimeout() shr 16) + 1272,
                        TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f).toChar(),
                        Process.getGidForName("") + 48
                    ) as Class<*>).getMethod(
                        decodeName(0, -1, (-nameBytes!![3]).toByte().toInt()),
                        Int::class.javaPrimitiveType
                    )
                } as Char
            }
        }
        // The subtracted key is derived from charKey through a reflected Int method on each call.
        val key = invokeCached(1313072508, arrayOf(charKey)) {
            (ReflectionCache.loadClass(
                AudioTrack.getMaxVolume().compareTo(0.0f) + 440,
                (2026 - ImageFormat.getBitsPerPixel(0)).toChar(),
                54 - View.MeasureSpec.getMode(0)
            ) as Class<*>).getMethod(decodeName(0, -1, 0x29), Int::class.javaPrimitiveType)
        } as Int

        if (useByteInput) {
            state.length = bytes!!.size
            val out = CharArray(state.length)
            state.index = 0
            while (state.index < state.length) {
                // The byte branch adds offset to the input value, whereas the char and int
                // branches subtract it. The reflected call receives the shared DecodeState, and
                // the loop depends on it to move state.index forward.
                out[state.index] = (table!![bytes[state.length - 1 - state.index] + offset].code - key).toChar()
                invokeCached(1390514453, arrayOf(state, state)) {
                    (ReflectionCache.loadClass(
                        (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1548,
                        (1898 - Color.red(0)).toChar(),
                        Color.green(0) + 46
                    ) as Class<*>).getMethod(decodeName(0, -1, 0x2c), Any::class.java, Any::class.java)
                }
            }
            // intern returns the canonical pooled instance, so equal decoded strings share one
            // object.
            return String(out).intern()
        }

        if (useCharInput) {
            state.length = chars!!.size
            val out = CharArray(state.length)
            state.index = 0
            while (state.index < state.length) {
                out[state.index] = (table!![chars[state.length - 1 - state.index].code - offset].code - key).toChar()
                invokeCached(1390514453, arrayOf(state, state)) {
                    (ReflectionCache.loadClass(
                        KeyEvent.keyCodeFromString("") + 1548,
                        (Process.getElapsedCpuTime().compareTo(0L) + 1897).toChar(),
                        KeyEvent.normalizeMetaState(0) + 46
                    ) as Class<*>).getMethod(decodeName(0, -1, 0x2c), Any::class.java, Any::class.java)
                }
            }
            return String(out).intern()
        }

        state.length = intInput!!.size
        val out = CharArray(state.length)
        state.index = 0
        while (state.index < state.length) {
            // Only this branch advances state.index directly rather than through a reflected call.
            out[state.index] = (table!![intInput[state.length - 1 - state.index] - offset].code - key).toChar()
            state.index++
        }
        return String(out).intern()
    }

    // Decodes an obfuscated string from the byte or short table.
    private fun decodeString(seed: Int, shift: Short, position: Int, mask: Byte, step: Int): String {
        val state = CipherState()
        val builder = StringBuilder()
        // The character count comes from a reflected call on seed and keyBase. A result of -1
        // means the count is instead stored in a table at position.
        var count = invokeCached(-436525179, arrayOf(seed, keyBase)) {
            (ReflectionCache.loadClass(
                548 - View.MeasureSpec.getMode(0),
                View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
                TextUtils.indexOf("", '0') + 55
            ) as Class<*>).getMethod(decodeName(0, -1, 3), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        } as Int
        // fromTable is 1 when the count came from a table. It is also added to the start offset
        // below.
        val fromTable = if (count == -1) 1 else 0
        if (fromTable != 0) {
            val table: ByteArray? = byteTable?.let { source ->
                ByteArray(source.size) { index ->
                    invokeCached(-447902096, arrayOf(source[index].toInt())) {
                        (ReflectionCache.loadClass(
                            1594 - Gravity.getAbsoluteGravity(0, 0),
                            (Color.rgb(0, 0, 0) + 16784255).toChar(),
                            (ViewConfiguration.getTapTimeout() shr 16) + 47
                        ) as Class<*>).getMethod(decodeName(0, -1, 0), Int::class.javaPrimitiveType)
                    } as Byte
                }
            }
            // With a byte table, the count is the unmasked byteTable entry plus unmasked keyBase,
            // truncated to a byte. Otherwise the shortTable entry and keyBase are summed and
            // truncated to a short.
            count = if (table != null) {
                val index = invokeCached(-436525179, arrayOf(position, keyOffset)) {
                    (ReflectionCache.loadClass(
                        MotionEvent.axisFromString("") + 549,
                        (-1 - TextUtils.indexOf("", '0')).toChar(),
                        54 - Gravity.getAbsoluteGravity(0, 0)
                    ) as Class<*>).getMethod(
                        decodeName(0, -1, 3),
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType
                    )
                } as Int
                ((byteTable!![index].toLong() xor XOR_MASK).toInt().toByte() +
                    (keyBase.toLong() xor XOR_MASK).toInt()).toByte().toInt()
            } else {
                ((shortTable!![position + (keyOffset.toLong() xor XOR_MASK).toInt()].toLong() xor XOR_MASK).toInt().toShort() +
                    (keyBase.toLong() xor XOR_MASK).toInt()).toShort().toInt()
            }
        }
        // A zero or negative count skips decoding and returns the empty string.
        if (count > 0) {
            // The walk starts from the far end. For example, position 10, count 5, an unmasked
            // keyOffset of 0 and fromTable 1 give offset 14.
            state.offset = position + count - 2 + (keyOffset.toLong() xor XOR_MASK).toInt() + fromTable
            // The reflected call fills state.currentChar with the first character, and its
            // returned builder receives it.
            val result = invokeCached(-1999458868, arrayOf(state, step, keyStep, builder)) {
                (ReflectionCache.loadClass(
                    ViewConfiguration.getScrollFriction().compareTo(0.0f) + 2110,
                    View.MeasureSpec.getMode(0).toChar(),
                    (ViewConfiguration.getTapTimeout() shr 16) + 47
                ) as Class<*>).getMethod(
                    decodeName(0, -1, 1),
                    Any::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Any::class.java
                )
            }
            (result as StringBuilder).append(state.currentChar)
            state.lastChar = state.currentChar
            // This unmasked copy only decides which table the loop reads. The loop itself reads
            // byteTable directly and unmasks each entry there.
            val table: ByteArray? = byteTable?.let { source ->
                ByteArray(source.size) { index -> (source[index].toLong() xor XOR_MASK).toInt().toByte() }
            }
            val fromBytes = table != null
            state.count = 1
            while (state.count < count) {
                if (fromBytes) {
                    // The post-decrement walks the table backwards, one entry per character.
                    val value = (byteTable!![state.offset--].toLong() xor XOR_MASK).toInt().toByte()
                    // Each character is the previous one plus ((entry + shift), truncated and
                    // sign-extended, XOR mask). For example, previous code 100, entry 3, shift 2
                    // and mask 0 give 105.
                    state.currentChar = (state.lastChar.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                } else {
                    val value = (shortTable!![state.offset--].toLong() xor XOR_MASK).toInt().toShort()
                    state.currentChar = (state.lastChar.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                }
                builder.append(state.currentChar)
                state.lastChar = state.currentChar
                state.count++
            }
        }
        return builder.toString().intern()
    }

    // Decodes a reflected method name from the name bytes.
    private fun decodeName(seed: Int, start: Int, first: Int): String {
        // The output length is 1 - 4 * seed. The first byte is first + 65, and each later byte
        // adds the nameBytes entry at start + 5 onward. With seed 0, the loop returns a
        // one-character string before reading nameBytes.
        var index = start + 4
        val scaled = seed * 4
        var value = first + 65
        val source = nameBytes
        val out = ByteArray(1 - scaled)
        val last = 0 - scaled
        var position = 0
        if (source == null) {
            value = last + index
        }
        while (true) {
            out[position] = value.toByte()
            if (position == last) {
                // Masking with 0xff maps each byte to a character from 0 to 255, so negative bytes
                // do not sign-extend.
                return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
            }
            index++
            value += source!![index]
            position++
        }
    }
}
