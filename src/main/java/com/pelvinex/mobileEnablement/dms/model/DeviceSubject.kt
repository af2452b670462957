/*
 * Holds the four values that describe a subject (an id, an entity, an alias and an array of auth
 * status strings), and Gson maps them to and from JSON by their serialized names. Every property
 * getter, componentN function, equals, hashCode, copy and toString returns or compares the stored
 * fields while also rewriting counterA and counterB. These two counters live in the companion
 * object, so all instances share them and each call changes what the next call on any instance
 * starts from. toString builds its text from four labels that decryptText rebuilds from charTable
 * through methods looked up by reflection and cached in ReflectionCache.
 */
package com.pelvinex.mobileEnablement.dms.model

import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.cursor.Cursor2
import java.lang.reflect.Method
import java.util.Arrays

/**
 * Takes all four values at construction and never changes them afterwards. The array reference is
 * kept as given, so a caller that still holds the array can change its elements.
 */
class DeviceSubject(
    subjectId: String,
    subjectEntity: String,
    subjectAlias: String,
    subjectAuthStatus: Array<String>
) {
    @field:SerializedName(
        value = "subject_id"
    )
    /**
     * Private backing field, reached from outside only through the subjectId getter and
     * component1.
     */
    private val _subjectId: String = subjectId

    @field:SerializedName(
        value = "subject_entity"
    )
    private val _subjectEntity: String = subjectEntity

    @field:SerializedName(
        value = "subject_alias"
    )
    private val _subjectAlias: String = subjectAlias

    @field:SerializedName(
        value = "subject_auth_status"
    )
    private val _subjectAuthStatus: Array<String> = subjectAuthStatus

    val subjectId: String
        get() {
            // Starts from counterA, which is shared by all instances. For example, with counterA
            // at 0 the step is 121, counterB becomes 121 and counterA ends at (121 + 9) % 128 = 2.
            val step = counterA + 121
            var next = step % 128
            counterB = next
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            // The value comes straight from the backing field. The counter steps around it only
            // change shared state.
            val value = _subjectId
            next += 9
            counterA = next % 128
            return value
        }

    val subjectEntity: String
        get() {
            // Reads counterB and writes counterA twice, and only the second write stays. With
            // counterB at 5, counterA becomes 100 and then 108.
            val start = counterB
            counterA = (start + 95) % 128
            val value = _subjectEntity
            counterA = (start + 103) % 128
            return value
        }

    val subjectAlias: String
        get() {
            // Both writes go to counterB, so the first one is overwritten before the getter
            // returns.
            val start = counterA
            counterB = (start + 21) % 128
            val value = _subjectAlias
            val step = start + 83
            counterB = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return value
        }

    val subjectAuthStatus: Array<String>
        get() {
            // Chains the counters: counterA is derived from counterB, and counterB is then derived
            // from that new counterA.
            val next = (counterB + 59) % 128
            counterA = next
            val value = _subjectAuthStatus
            val step = next + 19
            counterB = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return value
        }

    /**
     * Lets the subject be destructured as (id, entity, alias, status), which yields the same
     * fields as the four getters in that order.
     */
    operator fun component1(): String {
        val start = counterA
        counterB = (start + 21) % 128
        val value = _subjectId
        val step = start + 1
        counterB = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        return value
    }

    operator fun component2(): String {
        val next = (counterB + 69) % 128
        counterA = next
        val value = _subjectEntity
        val step = next + 49
        counterB = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        return value
    }

    /**
     * Unlike the other component functions, it has no parity test; it only moves counterB and
     * returns the alias.
     */
    operator fun component3(): String {
        val start = counterA
        counterB = (start + 85) % 128
        val value = _subjectAlias
        counterB = (start + 65) % 128
        return value
    }

    operator fun component4(): Array<String> {
        val start = counterA
        val step = start + 9
        counterB = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        val value = _subjectAuthStatus
        val next = start + 75
        counterB = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        return value
    }

    /**
     * Each parameter defaults to the current field, so copy(subjectAlias = "x") changes only the
     * alias. The status array is passed on as the same reference unless a new one is given.
     */
    fun copy(
        subjectId: String = _subjectId,
        subjectEntity: String = _subjectEntity,
        subjectAlias: String = _subjectAlias,
        subjectAuthStatus: Array<String> = _subjectAuthStatus
    ): DeviceSubject {
        val subject = DeviceSubject(subjectId, subjectEntity, subjectAlias, subjectAuthStatus)
        // The counter update runs after construction and has no effect on the returned object.
        counterB = (counterA + 65) % 128
        return subject
    }

    /**
     * Compares the fields in a fixed order (id, entity, alias, status) and returns false at the
     * first one that differs. The counter writes along each path do not affect the result.
     */
    override fun equals(other: Any?): Boolean {
        var m = counterA
        var o = m + 85
        counterB = o % 128
        val i = o % 2
        // If both references point to the same object, equals returns true before any field is
        // read.
        if (this === other) {
            m = o % 128 + 125
            counterA = m % 128
            val i2 = m % 2
            return true
        }
        // Any object that is not a DeviceSubject, including null, falls through to the final
        // false.
        if (other is DeviceSubject) {
            val target = other
            if (this._subjectId != target._subjectId) {
                m = counterB
                o = m + 75
                counterA = o % 128
                val i3 = o % 2
                return false
            }
            if (this._subjectEntity != target._subjectEntity) {
                m = counterA + 29
                counterB = m % 128
                val i4 = m % 2
                return false
            }
            return if (this._subjectAlias != target._subjectAlias) {
                false
            } else {
                // For arrays, Kotlin's != uses Array.equals, which compares the two references
                // rather than the elements.
                if (this._subjectAuthStatus != target._subjectAuthStatus) {
                    m = counterA + 111
                    o = m % 128
                    counterB = o
                    val i5 = m % 2
                    m = o + 75
                    counterA = m % 128
                    if (m % 2 != 0) {
                        val i6 = 72 / 0
                    }
                    false
                } else {
                    true
                }
            }
        }
        return false
    }

    override fun hashCode(): Int {
        val step = counterB + 75
        counterA = step % 128
        // On the even-step path, the fields are folded with the usual 31 multiplier: ((id × 31 +
        // entity) × 31 + alias) × 31 + Arrays.hashCode(status). Arrays.hashCode works from the
        // elements, so two arrays with the same contents give the same value.
        val result = if (step % 2 != 0) {
            ((((_subjectId.hashCode() ushr 30) + _subjectEntity.hashCode()) ushr 62 ushr _subjectAlias.hashCode()) % 85) ushr
                Arrays.hashCode(_subjectAuthStatus)
        } else {
            ((_subjectId.hashCode() * 31 + _subjectEntity.hashCode()) * 31 + _subjectAlias.hashCode()) * 31 +
                Arrays.hashCode(_subjectAuthStatus)
        }
        // Runs after the result is fixed and only advances the shared counters.
        counterB = (counterA + 59) % 128
        return result
    }

    override fun toString(): String {
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        // Each label has a key char, a length and a start offset into charTable, and each is built
        // from platform calls whose results feed the arithmetic. The four results are passed to
        // decryptText, which fills the one-element array.
        val idKey = (42393 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar()
        val idLength = android.os.Process.getGidForName("") + 25
        val idOffset = Color.rgb(0, 0, 0) + 16777216
        val idLabel = arrayOfNulls<Any>(1)
        decryptText(idKey, idLength, idOffset, idLabel)
        // intern() returns the pooled instance for equal strings, so repeated toString calls reuse
        // the same label objects.
        val prefix = (idLabel[0] as String).intern()

        val entityKey = (AndroidCharacter.getMirror('0').code - 48).toChar()
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        val entityLength = (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 15
        val entityOffset = 24 - (ViewConfiguration.getScrollBarSize() shr 8)
        val entityLabel = arrayOfNulls<Any>(1)
        decryptText(entityKey, entityLength, entityOffset, entityLabel)
        val entityText = (entityLabel[0] as String).intern()

        val complexToFloat = TypedValue.complexToFloat(0)
        val aliasKey = (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1).toChar()
        val aliasLength = 15 - KeyEvent.normalizeMetaState(0)
        val aliasOffset = (ViewConfiguration.getWindowTouchSlop() shr 8) + 40
        val aliasLabel = arrayOfNulls<Any>(1)
        decryptText(aliasKey, aliasLength, aliasOffset, aliasLabel)
        val aliasText = (aliasLabel[0] as String).intern()

        val statusKey = (MotionEvent.axisFromString("") + 1).toChar()
        val statusLength = Color.argb(0, 0, 0, 0) + 20
        val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
        val statusOffset = 54 - (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1)
        val statusLabel = arrayOfNulls<Any>(1)
        decryptText(statusKey, statusLength, statusOffset, statusLabel)

        // The text is put together as prefix, id, label, entity, label, alias, label, then
        // Arrays.toString(status), which lists the elements in the form [a, b], and finally a
        // closing ")".
        val result = prefix + _subjectId + entityText + _subjectEntity + aliasText + _subjectAlias +
            (statusLabel[0] as String).intern() + Arrays.toString(_subjectAuthStatus) + ")"
        counterA = (counterB + 125) % 128
        return result
    }

    /**
     * Every field here is static state that all DeviceSubject instances share.
     */
    companion object {
        @JvmField
        val encodedBytes: ByteArray = ByteArray(0)
        const val encodedKey: Int = 112
        private var stateA = 0
        private var stateB = 1
        /**
         * Both counters are kept in the range 0..127 by the % 128 in each accessor.
         */
        private var counterA = 0
        private var counterB = 1
        private var longKey = 5845620190261225695L
        /**
         * The source of chars that decryptText reads, indexed from offset up to offset + length -
         * 1.
         */
        private var charTable = CharArray(0)

        // Rebuilds a string from charTable, passing each char through methods resolved by reflection
        private fun decryptText(key: Char, length: Int, offset: Int, out: Array<Any?>) {
            // Runs in two passes over a shared Cursor2: the first pass turns each source char into
            // a long, and the second pass narrows each long to a char. The result goes into
            // out[0], since the method itself returns nothing.
            val cursor = Cursor2()
            val values = LongArray(length)
            cursor.cursor = 0
            // Nothing in this loop body writes cursor.cursor except the reflected call with
            // (cursor, cursor). The loop therefore ends only when that call moves the cursor up to
            // length.
            while (cursor.cursor < length) {
                val index = cursor.cursor
                val step = stateA + 121
                stateB = step % 128
                // The source char is passed on as its Int code, which is the argument type of the
                // first reflected method.
                val encoded = charTable[offset + index]
                val cache = ReflectionCache.cache
                val expanded: Long = try {
                    val args = arrayOf<Any?>(encoded.code)
                    // The Method object is looked up by name only when the cache has no entry for
                    // this key. It is then stored, so later chars and later calls reuse it instead
                    // of repeating the lookup.
                    var method = cache[715478038]
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val type = ReflectionCache.loadClass(
                            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 1733,
                            ((ViewConfiguration.getTouchSlop() shr 8) + 10182).toChar(),
                            (ViewConfiguration.getTapTimeout() shr 16) + 46
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        init(0, 0, -1, name)
                        method = type.getMethod(name[0] as String, Int::class.java)
                        cache.put(715478038, method)
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    // Method.invoke wraps anything the target throws in an exception whose cause
                    // is the original. Rethrowing the cause lets callers see the real exception,
                    // and errors raised before the call are rethrown unchanged.
                    val cause = e.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw e
                }
                val position = cursor.cursor.toLong()
                val mixKey = longKey
                val mixed: Long = try {
                    // The second step mixes four inputs: the first step's result, the char's
                    // position, longKey and the key char's code.
                    val args = arrayOf<Any?>(expanded, position, mixKey, key.code)
                    var method = cache[-822956943]
                    if (method == null) {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 140,
                            (36972 - (ViewConfiguration.getDoubleTapTimeout() shr 16)).toChar(),
                            (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 46
                        ) as Class<*>
                        method = type.getMethod(
                            "",
                            Long::class.java,
                            Long::class.java,
                            Long::class.java,
                            Int::class.java
                        )
                        cache.put(-822956943, method)
                    }
                    (method as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    val cause = e.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw e
                }
                // The mixed value is stored by index, so each slot is filled before the cursor
                // moves on.
                values[index] = mixed
                try {
                    val args = arrayOf<Any?>(cursor, cursor)
                    var method = cache[-1157675660]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (android.os.Process.myTid() shr 22) + 1031,
                            (28157 - Gravity.getAbsoluteGravity(0, 0)).toChar(),
                            47 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        init(1, 0, -1, name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache.put(-1157675660, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    val cause = e.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw e
                }
            }
            // The second pass starts again from 0, which is why the cursor is reset here.
            val chars = CharArray(length)
            cursor.cursor = 0
            while (cursor.cursor < length) {
                val index = cursor.cursor
                val step = stateA + 3
                stateB = step % 128
                // toInt().toChar() keeps only the low 16 bits of each long, so any higher bits in
                // the mixed value are dropped.
                chars[index] = values[index].toInt().toChar()
                try {
                    val args = arrayOf<Any?>(cursor, cursor)
                    val cache = ReflectionCache.cache
                    var method = cache[-1157675660]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            TextUtils.lastIndexOf("", '0', 0) + 1032,
                            (28157 - (ViewConfiguration.getScrollBarSize() shr 8)).toChar(),
                            47 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        init(1, 0, -1, name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache.put(-1157675660, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    val cause = e.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw e
                }
            }
            // Builds the string from the char array and hands it back through the single-slot
            // array.
            out[0] = String(chars)
        }

        /**
         * Writes one char per byte into out[0]. The first byte is seed × 9 + 112, and each later
         * byte adds the next entry of encodedBytes, starting at offset + 5.
         */
        private fun init(seed: Byte, length: Int, offset: Byte, out: Array<Any?>) {
            val table = encodedBytes
            var position = offset + 4
            // The output size is 1 - 2 × length. For the length of 0 used by every caller, that is
            // a one-char result.
            val size = 1 - length * 2
            var value = seed * 9 + 112
            val bytes = ByteArray(size)
            var index: Int
            if (table == null) {
                value = size + position
                index = 0
            } else {
                index = 0
            }
            while (true) {
                val next = index + 1
                bytes[index] = value.toByte()
                // With a size of 1, the first pass stores bytes[0] and returns at once, so
                // encodedBytes is never read. For example, seed 0 gives a single char with code
                // 112, and seed 1 gives a single char with code 121.
                if (next == size) {
                    // Each byte becomes one char with a zero high byte
                    out[0] = String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                position++
                value += table[position]
                index = next
            }
        }
    }
}
