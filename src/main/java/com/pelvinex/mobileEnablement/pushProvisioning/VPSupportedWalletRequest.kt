/*
 * VPSupportedWalletRequest holds an encrypted payload and optional extra info, and its toString
 * rebuilds two text fragments at runtime and joins them with the payload, the map and a closing
 * parenthesis. Each fragment comes from decodeString, which gets per-call arguments from toString
 * and reads seeds, cursors and tables kept in the companion object, so those values carry over
 * from one call to the next. decodeString finds a length, picks a start position, then walks a
 * table backwards, adding one character per step to a StringBuilder. Helper methods named u, v and
 * x are found by reflection through ReflectionBridge and kept in its methodCache. The result goes
 * back through a one-element array.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration

import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState

import java.lang.reflect.Method

data class VPSupportedWalletRequest (val encPayload: String , val otherInfo: Map<String, Any>? = null) {

  override fun toString(): String {
    // The arguments come from platform values that are fixed in practice, such as compareTo(0L)
    // giving 1 for a positive uptime (seed -24), Color.green(0) giving 0 (tag -109), and small
    // timeouts shifted right by 16 giving 0.
    val prefixSeed = SystemClock.uptimeMillis().compareTo(0L) - 25
    val prefixKey = (ViewConfiguration.getScrollDefaultDelay() shr 16).toByte()
    val prefixIndex = Color.rgb(0, 0, 0) - 1118907108
    val prefixState = -463298051 - ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L)
    val prefixTag = (-109 - Color.green(0)).toShort()
    val prefixOut = arrayOfNulls<Any>(1)
    decodeString(prefixSeed, prefixKey, prefixIndex, prefixState, prefixTag, prefixOut)
    // decodeString always stores a String in slot 0 unless it throws, so this cast holds on every
    // normal return.
    val prefix = (prefixOut[0] as String).intern()
    val separatorSeed = View.MeasureSpec.makeMeasureSpec(0, 0) - 48
    val separatorKey = (ViewConfiguration.getKeyRepeatTimeout() shr 16).toByte()
    val separatorIndex = -1135684289 - (Process.myTid() shr 22)
    val separatorState = -463298094 + (KeyEvent.getMaxKeyCode() shr 16)
    val separatorTag = ((Process.myPid() shr 22) - 15).toShort()
    val separatorOut = arrayOfNulls<Any>(1)
    decodeString(separatorSeed, separatorKey, separatorIndex, separatorState, separatorTag, separatorOut)
    // When otherInfo is null, string concatenation adds the text "null" at this point.
    return prefix + encPayload + (separatorOut[0] as String).intern() + otherInfo + ")"
  }

  private companion object {
    private const val XOR_KEY: Long = -0x45069800D95A13BEL
    private var byteTable: ByteArray? = byteArrayOf(4, 50, 29, 50, 34, -57, 60, 24, 32, 52, -24, 99, 44, 57, 31, 51, 59, -62, 9, 62, 36, 47, 58, 53, 34, 46, 28, 45, 50, 46, 47, 42, -51, 50, 37, -97, 90, 69, 118,
-92, 94, 78, 65, 86, 28, 65, 66, 66)
    /**
     * shortTable is only read on paths taken when byteTable is null.
     */
    private var shortTable: ShortArray? = null
    /**
     * cursorA and cursorB are always stored modulo 128, and the parity of cursorA + 95 chooses
     * which length formula runs on the next fallback call.
     */
    private var cursorA: Int = 0
    private var cursorB: Int = 1
    private var seedA: Int = 1027125784
    private var seedB: Int = 648408190
    private var seedE: Int = 1695860390

	// Decodes one obfuscated string from the static tables and stores it in outputRef[0]
	@JvmStatic
	private fun decodeString(seed: Int, seedC: Byte, seedD: Int, state: Int, tag: Short, outputRef: Array<Any?>) {    val uMethodKey = -1245754359
    val vMethodKey = -1904497157
    val uIndexMethodKey = -1245754359
    val xMethodKey = -1204932948

      // decodeState carries the read position, the step count and the current and previous
      // characters through the decoding loop.
      val decodeState: DecodeState = DecodeState()
      val stringBuilder: StringBuilder = StringBuilder()
      val seedBValue: Int = seedB
      var lineNumber: Int
      // u(seed, seedB) gives the string length directly, and -1 means the length must be taken
      // from the table instead.
      lineNumber = try {
        val args: Array<Any?> = arrayOfNulls(2)
        args[1] = seedBValue
        args[0] = seed
        val methodCache = ReflectionBridge.methodCache
        // The Method is looked up once per cache key and then reused. uMethodKey and
        // uIndexMethodKey have the same value, so both lookups of u share one cache slot.
        val method = ((methodCache[uMethodKey] as Method?) ?: run {
          (ReflectionBridge.loadClass(-1 - ImageFormat.getBitsPerPixel(0), (11827 - KeyEvent.keyCodeFromString("")).toChar(), 49 - TextUtils.getTrimmedLength("")) as Class<*>)
              .getMethod("u", Int::class.java, Int::class.java)
              .also { methodCache[uMethodKey] = it }
        })
        method.invoke(null, *args) as Int
      } catch (th: Throwable) {
        // Method.invoke wraps exceptions thrown by the target, so the cause is rethrown to surface
        // the original error, and the wrapper itself is rethrown when it has no cause.
        val cause: Throwable = th.cause ?: throw th
        throw cause
      }
      // 1 when the length has to be read from the byte table
      val fallbackFlag: Int
      if (lineNumber == -1) {
        fallbackFlag = 1
      } else {
        cursorB = (cursorA + 15) % 128
        fallbackFlag = 0
      }
      // This is true only when fallbackFlag is 1, that is, when u returned -1.
      if ((fallbackFlag xor 1) != 1) {
        val encodedTable = byteTable
        var decodedTable: ByteArray? = encodedTable
        if (encodedTable != null) {
          val size = encodedTable.size
          val decoded = ByteArray(size)
          cursorB = (cursorA + 3) % 128
          var index = 0
          // Each byte is passed through v. The decoded copy matters here only for being non-null,
          // and it is non-null whenever byteTable is.
          while (index < size) {
            val encodedByte = encodedTable[index]
            decoded[index] = try {
              val args = arrayOfNulls<Any>(1)
              args[0] = encodedByte.toInt()
              val methodCache = ReflectionBridge.methodCache
              val method = ((methodCache[vMethodKey] as Method?) ?: run {
                (ReflectionBridge.loadClass(Color.blue(0), (Color.alpha(0) + 11827).toChar(), View.resolveSize(0, 0) + 49) as Class<*>)
                    .getMethod("v", Int::class.java)
                    .also { methodCache[vMethodKey] = it }
              })
              method.invoke(null, *args) as Byte
            } catch (th2: Throwable) {
              val cause2: Throwable = th2.cause ?: throw th2
              throw cause2
            }
            index++
          }
          cursorA = (cursorB + 53) % 128
          decodedTable = decoded
        }
        if (decodedTable != null) {
          val branch = cursorA + 95
          cursorB = branch % 128
          val lengthByte: Byte
          val lengthOffset: Long
          // For example, cursorA = 0 gives branch 95, which is odd, so the xor path runs and
          // cursorB becomes 95.
          if (branch % 2 == 0) {
            val table = byteTable
            val tableSeed: Int = seedE
            val tableIndex: Int = try {
              val args: Array<Any?> = arrayOfNulls(2)
              args[1] = tableSeed
              args[0] = seedD
              val methodCache = ReflectionBridge.methodCache
              val method = ((methodCache[uIndexMethodKey] as Method?) ?: run {
                (ReflectionBridge.loadClass(-1 - Process.getGidForName(""), (11827 - View.MeasureSpec.getMode(0)).toChar(), Color.red(0) + 49) as Class<*>)
                    .getMethod("u", Int::class.java, Int::class.java)
                    .also { methodCache[uIndexMethodKey] = it }
              })
              method.invoke(null, *args) as Int
            } catch (th3: Throwable) {
              val cause3: Throwable = th3.cause ?: throw th3
              throw cause3
            }
            lengthByte = (table!![tableIndex].toLong() or XOR_KEY).toInt().toByte()
            lengthOffset = seedB.toLong() / -4973829967891272638L
          } else {
            val table = byteTable
            val tableSeed: Int = seedE
            val tableIndex: Int = try {
              val args: Array<Any?> = arrayOfNulls(2)
              args[1] = tableSeed
              args[0] = seedD
              val methodCache = ReflectionBridge.methodCache
              val method = ((methodCache[uMethodKey] as Method?) ?: run {
                (ReflectionBridge.loadClass(SystemClock.elapsedRealtimeNanos().compareTo(0L) - 1, (View.combineMeasuredStates(0, 0) + 11827).toChar(), AndroidCharacter.getMirror('0').code + 1) as Class<*>)
                    .getMethod("u", Int::class.java, Int::class.java)
                    .also { methodCache[uMethodKey] = it }
              })
              method.invoke(null, *args) as Int
            } catch (th4: Throwable) {
              val cause4: Throwable = th4.cause ?: throw th4
              throw cause4
            }
            lengthByte = (table!![tableIndex].toLong() xor XOR_KEY).toInt().toByte()
            lengthOffset = seedB.toLong() xor XOR_KEY
          }
          // Only the low byte of the sum is kept, sign-extended, so the length falls in -128..127.
          lineNumber = (lengthByte + lengthOffset.toInt()).toByte().toInt()
        } else {
          lineNumber = ((shortTable!![seedD + (seedE.toLong() xor XOR_KEY).toInt()].toLong() xor XOR_KEY).toInt().toShort() + (seedB.toLong() xor XOR_KEY).toInt()).toShort().toInt()
        }
      }
      // A length of zero or less skips decoding, and the output is an empty string.
      if (lineNumber > 0) {
        // The start index combines seedD, the length and a seedE-derived offset, and it moves one
        // further along when the length came from the table.
        decodeState.position = seedD + lineNumber - 2 + (seedE.toLong() xor XOR_KEY).toInt() + fallbackFlag
        val seedAValue: Int = seedA
        // x receives decodeState, state, seedA and the builder, and the StringBuilder it returns
        // gets the first character appended.
        val result: Any? = try {
          val args: Array<Any?> = arrayOfNulls(4)
          args[3] = stringBuilder
          args[2] = seedAValue
          args[1] = state
          args[0] = decodeState
          val methodCache = ReflectionBridge.methodCache
          val method = ((methodCache[xMethodKey] as Method?) ?: run {
            (ReflectionBridge.loadClass(ViewConfiguration.getFadingEdgeLength() shr 16, ((ViewConfiguration.getEdgeSlop() shr 16) + 11827).toChar(), TextUtils.indexOf("", '0') + 50) as Class<*>)
                .getMethod("x", Any::class.java, Int::class.java, Int::class.java, Any::class.java)
                .also { methodCache[xMethodKey] = it }
          })
          method.invoke(null, *args)
        } catch (th5: Throwable) {
          val cause5: Throwable = th5.cause ?: throw th5
          throw cause5
        }
        (result as StringBuilder).append(decodeState.currentChar)
        decodeState.previousChar = decodeState.currentChar
        val xorTable = byteTable
        // Only whether this copy is null is used, and that simply follows whether byteTable is
        // null.
        val xorCopy: ByteArray? = if (xorTable != null) {
          val copy = ByteArray(xorTable.size)
          var index = 0
          while (index < xorTable.size) {
            copy[index] = (xorTable[index].toLong() xor XOR_KEY).toInt().toByte()
            index++
          }
          copy
        } else {
          null
        }
        val useByteTable: Boolean = xorCopy != null

        // The count starts at 1 because the first character is already appended, so the loop adds
        // lineNumber - 1 more. For example, a length of 3 runs with counts 1 and 2.
        decodeState.count = 1

        while (decodeState.count < lineNumber) {
          if (useByteTable) {
            // The position is decremented after each read, so the table is walked backwards. Each
            // character is the previous code plus ((byte + tag) as a signed byte xor seedC). For
            // example, previous 'A' (65), a sum of 2 and seedC of 0 give 'C'.
            val encodedByte = (byteTable!![decodeState.position--].toLong() xor XOR_KEY).toInt().toByte()
            decodeState.currentChar = (decodeState.previousChar.code + ((encodedByte + tag).toByte().toInt() xor seedC.toInt())).toChar()
          } else {
            val encodedShort = (shortTable!![decodeState.position--].toLong() xor XOR_KEY).toInt().toShort()
            decodeState.currentChar = (decodeState.previousChar.code + ((encodedShort + tag).toShort().toInt() xor seedC.toInt())).toChar()
          }
          stringBuilder.append(decodeState.currentChar)
          decodeState.previousChar = decodeState.currentChar
          decodeState.count++
        }
      }
      // The caller reads the result from slot 0, since the method itself returns nothing.
      outputRef[0] = stringBuilder.toString()
    }
  }
}
