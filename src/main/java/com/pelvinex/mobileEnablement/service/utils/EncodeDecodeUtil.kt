/*
 * Wraps android.util.Base64 and java.net.URLEncoder in helpers that turn bytes or strings into
 * Base64, URL-safe Base64 or form-encoded URL text, and back. Charset names and error messages
 * come from decryptString, which rebuilds each string from a key, a state buffer and per-character
 * steps found by reflection through ReflectionCache. Every public helper first moves the shared
 * counters callFlow and callStep on, modulo 128. Two helpers pick their Base64 flags by the parity
 * of that count, so the same input can be encoded with different flags from one call to the next.
 * classInit seeds those counters and the XOR masks when the file class loads, before any helper
 * runs.
 */
package com.pelvinex.mobileEnablement.service.utils

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.util.Base64 as Base64Coder
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.reflect.ReflectionCache
import com.pelvinex.mobileEnablement.displayCard.decode.DecodeState3
import com.pelvinex.mobileFoundation.dataProvider.Logger
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

fun encodeToBase64Url(dataToEncode: ByteArray): String {
  // The parity of callStep+21 picks the flags. If this is the first helper called after load,
  // callStep is 45, so the sum is 66, which is even, and flag 11 (URL_SAFE | NO_WRAP | NO_PADDING)
  // is used. An odd sum picks 12 (URL_SAFE | CRLF), which keeps padding and wraps lines with CRLF.
  val entry = callStep + 21
  callFlow = entry % 128
  val encodeToString: String = try {
    if (entry % 2 != 0) {
      Base64Coder.encodeToString(dataToEncode, 12)
    } else {
      Base64Coder.encodeToString(dataToEncode, 11)
    }
  } catch (e: Exception) {
    // A failed encode is logged with one decoded message. It is then rethrown as
    // IllegalArgumentException with a second decoded message, and the original exception is kept
    // as the cause.
    val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
    val logMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (packedPositionForChild.compareTo(0L) + 1).toChar(),
        "",
        TextUtils.getTrimmedLength(""),
        "\u0000\u0000\u0000\u0000",
        logMessage)
    Logger.log((logMessage[0] as String).intern())
    val errorMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (TextUtils.indexOf("", '0') + 1).toChar(),
        "",
        -1 - TextUtils.lastIndexOf("", '0', 0),
        "\u0000\u0000\u0000\u0000",
        errorMessage)
    throw IllegalArgumentException((errorMessage[0] as String).intern(), e)
  }
  val exit = callFlow + 15
  callStep = exit % 128
  if (exit % 2 == 0) {
    val trap = 34 / 0
  }
  return encodeToString
}

fun encodeToBase64String(dataToEncode: ByteArray): String {
  // The flags depend on the parity of callStep+33. An odd sum gives 5 (NO_PADDING | CRLF,
  // wrapped), an even sum gives 3 (NO_PADDING | NO_WRAP, one line). Both use the standard '+' and
  // '/' alphabet. On a first call callStep is 45, so the sum is 78 and flag 3 is used.
  val entry = callStep + 33
  callFlow = entry % 128
  val flags = if (entry % 2 != 0) 5 else 3
  val encoded: String = Base64Coder.encodeToString(dataToEncode, flags)
  val exit = callFlow + 49
  callStep = exit % 128
  return encoded
}

fun decodeFromBase64String(dataToDecode: String): ByteArray {
  val entry = callStep + 111
  callFlow = entry % 128
  val decoded: ByteArray = try {
    val charsetName = arrayOfNulls<Any>(1)
    // The charset used to turn dataToDecode into bytes is itself built by decryptString, so this
    // lookup runs on every call.
    decryptString(
        "",
        (TextUtils.lastIndexOf("", '0') + 39512).toChar(),
        "",
        Color.red(0) - 518083097,
        "\u0000\u0000\u0000\u0000",
        charsetName)
    // Flag 3 has no URL_SAFE bit, so the input must use the standard '+' and '/' alphabet.
    // Malformed Base64 makes decode throw IllegalArgumentException, and nothing here catches it.
    Base64Coder.decode(
        dataToDecode.toByteArray(Charset.forName((charsetName[0] as String).intern())),
        3
    )
  } catch (e: UnsupportedEncodingException) {
    val logMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (Drawable.resolveOpacity(0, 0) + 64348).toChar(),
        "",
        Gravity.getAbsoluteGravity(0, 0) + 228321219,
        "\u0000\u0000\u0000\u0000",
        logMessage)
    Logger.log((logMessage[0] as String).intern())
    val errorMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (64348 - TextUtils.indexOf("", "", 0, 0)).toChar(),
        "",
        228321219 - (KeyEvent.getMaxKeyCode() shr 16),
        "\u0000\u0000\u0000\u0000",
        errorMessage)
    throw IllegalArgumentException((errorMessage[0] as String).intern(), e)
  }
  val exit = callStep + 7
  callFlow = exit % 128
  if (exit % 2 != 0) {
    throw NullPointerException()
  }
  return decoded
}

@JvmName("decodeFromBase64String")
fun decodeFromBase64StringOrNull(dataToDecode: String?): String? {
  // A null input gives null, not an exception.
  if (dataToDecode == null) return null
  val decoded: String = try {
    // Decodes with flag 11, the URL-safe alphabet, so it pairs with encodeToBase64Url rather than
    // encodeToBase64String. The bytes are read as UTF-8.
    String(
        Base64Coder.decode(dataToDecode, 11),
        StandardCharsets.UTF_8
    )
  } catch (e: IllegalArgumentException) {
    // Malformed Base64 also gives null, so a caller cannot tell bad input from null input.
    return null
  } catch (e: UnsupportedEncodingException) {
    val logMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (TextUtils.lastIndexOf("", '0') + 64349).toChar(),
        "",
        228321219 - ExpandableListView.getPackedPositionGroup(0L),
        "\u0000\u0000\u0000\u0000",
        logMessage)
    Logger.log((logMessage[0] as String).intern())
    val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
    val errorMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (64349 - currentThreadTimeMillis.compareTo(-1L)).toChar(),
        "",
        228321219 - View.MeasureSpec.getMode(0),
        "\u0000\u0000\u0000\u0000",
        errorMessage)
    throw IllegalArgumentException((errorMessage[0] as String).intern(), e)
  }
  val exit = callFlow + 89
  callStep = exit % 128
  if (exit % 2 == 0) {
    val trap = 28 / 0
  }
  return decoded
}

fun encodeToUrlString(dataToEncode: String): String {
  // The parity of callFlow+73 decides which of two argument sets decryptString gets when it builds
  // the charset name.
  val entry = callFlow + 73
  callStep = entry % 128
  val encodedString: String
  try {
    val charsetName = arrayOfNulls<Any>(1)
    if (entry % 2 == 0) {
      decryptString(
          "",
          (39511 shl View.MeasureSpec.makeMeasureSpec(0, 0)).toChar(),
          "",
          AndroidCharacter.getMirror('R').code * -518083049,
          "\u0000\u0000\u0000\u0000",
          charsetName)
    } else {
      decryptString(
          "",
          (View.MeasureSpec.makeMeasureSpec(0, 0) + 39511).toChar(),
          "",
          -518083049 - AndroidCharacter.getMirror('0').code,
          "\u0000\u0000\u0000\u0000",
          charsetName)
    }
    // URLEncoder.encode follows application/x-www-form-urlencoded rules, so a space becomes '+'
    // and not %20. An unknown charset name throws UnsupportedEncodingException, which the catch
    // below handles.
    encodedString = URLEncoder.encode(dataToEncode, (charsetName[0] as String).intern())
  } catch (e: Exception) {
    // Any failure is rethrown as IllegalArgumentException with a decoded message and the original
    // cause. Unlike the Base64 helpers, nothing is logged here.
    val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
    val errorMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (24416 - packedPositionForChild.compareTo(0L)).toChar(),
        "",
        ExpandableListView.getPackedPositionType(0L),
        "\u0000\u0000\u0000\u0000",
        errorMessage)
    throw IllegalArgumentException((errorMessage[0] as String).intern(), e)
  }
  val exit = callStep + 1
  callFlow = exit % 128
  if (exit % 2 != 0) {
    throw NullPointerException()
  }
  return encodedString
}

/**
 * These XOR masks are applied to every character decryptString produces. initKeys sets them during
 * class initialisation.
 */
private var longKey: Long = 0
private var intKey: Int = 0
private var charKey: Char = ' '

// Counters that drive the parity checks in the public functions and in decryptString.
private var decryptFlow: Int = 0
private var decryptStep: Int = 0
private var callFlow: Int = 0
private var callStep: Int = 0

fun encodeToBase64Url(dataToEncode: String): String {
  // Unlike the ByteArray overload, the flags here are fixed at 11 (URL_SAFE | NO_WRAP |
  // NO_PADDING). The output is one unpadded line that uses '-' and '_'.
  val entry = callFlow + 41
  callStep = entry % 128
  val encodeToString: String
  try {
    val charsetName = arrayOfNulls<Any>(1)
    // The string is turned into bytes with the charset name decryptString builds. An unknown name
    // makes Charset.forName throw; the catch below logs it and rethrows it as
    // IllegalArgumentException.
    decryptString(
        "",
        (39511 - (ViewConfiguration.getScrollBarSize() shr 8)).toChar(),
        "",
        View.resolveSizeAndState(0, 0, 0) - 518083097,
        "\u0000\u0000\u0000\u0000",
        charsetName)
    encodeToString = Base64Coder.encodeToString(
        dataToEncode.toByteArray(Charset.forName((charsetName[0] as String).intern())),
        11
    )
  } catch (e: Exception) {
    val logMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        (KeyEvent.getMaxKeyCode() shr 16).toChar(),
        "",
        View.MeasureSpec.getSize(0),
        "\u0000\u0000\u0000\u0000",
        logMessage)
    Logger.log((logMessage[0] as String).intern())
    val errorMessage = arrayOfNulls<Any>(1)
    decryptString(
        "",
        KeyEvent.normalizeMetaState(0).toChar(),
        "",
        Color.blue(0),
        "\u0000\u0000\u0000\u0000",
        errorMessage)
    throw IllegalArgumentException((errorMessage[0] as String).intern(), e)
  }
  val exit = callFlow + 123
  callStep = exit % 128
  return encodeToString
}

/**
 * Source bytes read by decodeKeyString. initKeyBytes resets this array during class
 * initialisation.
 */
var keyBytes: ByteArray? = ByteArray(0)
var keyOffset: Int = 214

// Decodes an obfuscated string into out[0]; the per-character steps are looked up reflectively.
private fun decryptString(keyText: String?, keyChar: Char, cipherText: String?,
    keyShift: Int, stateText: String?, out: Array<Any?>) {
  // keyText, cipherText and stateText must not be null. The !! checks further down throw
  // NullPointerException if any of them is.
  var step = decryptStep
  val entry = step + 99
  decryptFlow = entry % 128
  val stateSource: CharArray? = if (stateText != null) {
    step += 43
    decryptFlow = step % 128
    stateText.toCharArray()
  } else {
    null
  }
  val cipherSource: CharArray? = if (cipherText != null) {
    val check = decryptFlow + 101
    decryptStep = check % 128
    if (check % 2 == 0) {
      val chars = cipherText.toCharArray()
      val trap = 61 / 0
      chars
    } else {
      cipherText.toCharArray()
    }
  } else {
    null
  }
  val keySource: CharArray? = if (keyText != null) {
    val check = decryptStep + 99
    decryptFlow = check % 128
    if (check % 2 != 0) {
      val chars = keyText.toCharArray()
      val trap = 47 / 0
      chars
    } else {
      keyText.toCharArray()
    }
  } else {
    null
  }
  val state = DecodeState3()
  // The working copies leave the caller's arrays untouched while key and stateChars are rewritten
  // on each pass.
  val keyLength = keySource!!.size
  val key = CharArray(keyLength)
  val stateLength = stateSource!!.size
  val stateChars = CharArray(stateLength)
  System.arraycopy(keySource, 0, key, 0, keyLength)
  System.arraycopy(stateSource, 0, stateChars, 0, stateLength)
  // Before the loop, keyChar is XORed into the first key char and keyShift is added to the third
  // state char. So stateText needs at least three chars, and key needs at least four, because the
  // loop reads key[state.index % 4].
  key[0] = (key[0].code xor keyChar.code).toChar()
  stateChars[2] = stateChars[2] + keyShift
  val cipherLength = cipherSource!!.size
  val plain = CharArray(cipherLength)
  state.index = 0
  // The loop writes one output char per cipher char, so plain has the same length as cipherText,
  // and an empty cipherText gives an empty string.
  while (state.index < cipherLength) {
    // Each step method is found once, stored in ReflectionCache.methodCache under a fixed integer
    // key, and reused on later passes and calls. The catch rethrows the exception thrown by the
    // invoked method itself, not the reflective wrapper.
    val cache = ReflectionCache.methodCache
    val stateIndex = try {
      val args = arrayOf<Any?>(state)
      var method = cache[-1913742052]
      if (method == null) {
        method = (ReflectionCache.resolveClass(
            View.MeasureSpec.makeMeasureSpec(0, 0) + 2204,
            (Process.getGidForName("") + 55989).toChar(),
            Color.rgb(0, 0, 0) + 16777263) as Class<*>)
            .getMethod("", Any::class.java)
        cache.put(-1913742052, method)
      }
      (method as Method).invoke(null, *args) as Int
    } catch (e: Throwable) {
      throw e.cause ?: e
    }
    val keyIndex = try {
      val args = arrayOf<Any?>(state)
      var method = cache[1527833594]
      if (method == null) {
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        val owner = ReflectionCache.resolveClass(
            1032 - zoomControlsTimeout.compareTo(0L),
            ((ViewConfiguration.getFadingEdgeLength() shr 16) + 28157).toChar(),
            View.getDefaultSize(0, 0) + 47) as Class<*>
        val seed: Byte = 0
        val nameOut = arrayOfNulls<Any>(1)
        decodeKeyString(seed, seed.toShort(), seed.toInt(), nameOut)
        method = owner.getMethod(nameOut[0] as String, Any::class.java)
        cache.put(1527833594, method)
      }
      (method as Method).invoke(null, *args) as Int
    } catch (e: Throwable) {
      throw e.cause ?: e
    }
    // The third call updates state from keyMix and stateChar. Its return value is ignored, so it
    // affects the loop only through state.value, which is read below.
    val keyMix = key[state.index % 4].code * 32718
    val stateChar = stateChars[stateIndex]
    try {
      val args = arrayOfNulls<Any>(3)
      args[2] = stateChar.code
      args[1] = keyMix
      args[0] = state
      var method = cache[1842918870]
      if (method == null) {
        val owner = ReflectionCache.resolveClass(
            KeyEvent.keyCodeFromString("") + 696,
            (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
            46 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)) as Class<*>
        val seed: Byte = 0
        val nameOut = arrayOfNulls<Any>(1)
        decodeKeyString(seed, seed.toShort(), seed + 1, nameOut)
        method = owner.getMethod(
            nameOut[0] as String,
            Any::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType)
        cache.put(1842918870, method)
      }
      (method as Method).invoke(null, *args)
    } catch (e: Throwable) {
      throw e.cause ?: e
    }
    // stateIndex and keyIndex come from the first two calls. They must fall inside stateChars and
    // key, or the array access throws.
    val mixed = key[keyIndex].code * 32718
    val nextChar = stateChars[stateIndex]
    val replacement = try {
      val args = arrayOfNulls<Any>(2)
      args[1] = nextChar.code
      args[0] = mixed
      var method = cache[-952092488]
      if (method == null) {
        val classId = 2296 - ImageFormat.getBitsPerPixel(0)
        val scrollFriction = ViewConfiguration.getScrollFriction()
        val owner = ReflectionCache.resolveClass(
            classId,
            (7932 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)).toChar(),
            95 - AndroidCharacter.getMirror('0').code) as Class<*>
        method = owner.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        cache.put(-952092488, method)
      }
      (method as Method).invoke(null, *args) as Char
    } catch (e: Throwable) {
      throw e.cause ?: e
    }
    // Feedback step: the new char overwrites stateChars[keyIndex] and state.value overwrites
    // key[keyIndex]. Each output char therefore depends on all the earlier ones, so the passes
    // must run in order.
    stateChars[keyIndex] = replacement
    val current = state.value
    key[keyIndex] = current
    val pos = state.index
    // The output char is state.value XOR the cipher char, then XORed with masks built from
    // longKey, intKey and charKey. longKey takes part at full width; the other two are cut down
    // through Int and Char before being widened again.
    plain[pos] = ((current.code xor cipherSource[pos].code).toLong()
        xor (longKey xor 0x50e6c2bf71910734L)
        xor (intKey.toLong() xor 0x50e6c2bf71910734L).toInt().toLong()
        xor (charKey.code.toLong() xor 0x50e6c2bf71910734L).toInt().toChar().code.toLong())
        .toInt().toChar()
    state.index = pos + 1
  }
  out[0] = String(plain)
}

private fun initKeys() {
  // classInit calls this before any helper runs, so decryptString never sees the zero defaults.
  longKey = 5829560895177557812L
  intKey = 1905329972
  charKey = 2978.toChar()
}

// Builds a short method name from keyBytes into out[0].
private fun decodeKeyString(indexSeed: Byte, halfLength: Short, valueSeed: Int, out: Array<Any?>) {
    // value starts at 111 minus valueSeed, and index starts at 3 minus four times indexSeed. The
    // output holds twice halfLength plus one bytes.
    var value = 111 - valueSeed
    var index = 3 - indexSeed * 4
    val source = keyBytes
    val end = halfLength * 2

    val decoded = ByteArray(end + 1)
    var pos = 0
    if (source == null) {
        value = end + -value
    }

    // Each pass stores the current value, stops when pos reaches end, and otherwise subtracts the
    // next keyBytes entry. Both callers in decryptString pass halfLength 0, so the loop stops at
    // once and never reads keyBytes. With valueSeed 0 the result is the single byte 111; with
    // valueSeed 1 it is 110.
    while (true) {
        decoded[pos] = value.toByte()
        if (pos == end) {
            // ISO-8859-1 maps each byte to exactly one char, so the string is as long as the
            // array.
            out[0] = String(decoded, Charsets.ISO_8859_1)
            return
        }
        index++
        pos++
        value += -source!![index]
    }
}

private fun initKeyBytes() {
    keyBytes = byteArrayOf()
    keyOffset = 214
}

// Runs once when the file class is loaded, after the properties above are set.
private val classInit: Unit = run {
  // The counters and masks are reset here, after their declarations. The last step leaves callFlow
  // at 0 and callStep at 45, the starting values used in the helpers' parity examples.
  initKeyBytes()
  decryptFlow = 0
  decryptStep = 1
  callFlow = 0
  callStep = 1
  initKeys()
  AudioTrack.getMinVolume()
  ViewConfiguration.getEdgeSlop()
  Process.getThreadPriority(0)
  ViewConfiguration.getKeyRepeatDelay()
  val entry = callFlow + 45
  callStep = entry % 128
}
