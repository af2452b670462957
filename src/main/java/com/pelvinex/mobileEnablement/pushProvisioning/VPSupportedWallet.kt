/*
 * Holds one wallet entry for push provisioning as a parcelable value: code, status, name, an
 * optional reason, category, an optional logo URL and a default-card flag. The companion keeps a
 * shared key table and small counters that equals, hashCode, toString and decodeString read and
 * rewrite, each step adding a constant and reducing modulo 128. toString builds its label text by
 * feeding packed int arrays through decodeString. decodeString maps the key table through a
 * reflectively fetched method, then runs sixteen rounds over two 32-bit halves per block with
 * BlockCipher and two more reflective methods. Fetched methods go into
 * ReflectiveLoader.methodCache under fixed int keys, so lookups after the first reuse the cached
 * Method.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.pelvinex.mobileEnablement.pushProvisioning.cipher.BlockCipher

import java.lang.reflect.Method

import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel writing and reading for the seven constructor properties, while
 * equals, hashCode and toString are overridden below.
 */
@Parcelize
data class VPSupportedWallet(
        val code: VPSupportedWalletCode, 
        val status: VPProvisionStatus, 
        val name: String, 
        val reason: VPReason? = null, 
        val category: String, 
        val logoImageUrlString: String? = null, 
        val isDefaultCard: Boolean = false
) : Parcelable {
    /**
     * State shared by every instance: cursorB and cursorC are rewritten by init, equals, hashCode
     * and toString, and scrambleIndexA and scrambleIndexB only by decodeString.
     */
    companion object {
        private var cursorB: Int = 0
        private var scrambleIndexA: Int = 1
        private var scrambleIndexB: Int = 0
        /**
         * Filled once by init; decodeString reads entries 0 through 17 as round and final keys, so
         * it needs at least eighteen entries.
         */
        private var encodedKeys: IntArray? = null
        private var cursorC: Int = 1

        /**
         * Runs once when the class loads, so the key table exists before any toString call. With
         * cursorB starting at 0, counter is 11, cursorC becomes 11 and the odd value skips the
         * throw.
         */
        init {
            initEncodedKeys()
            val counter = cursorB + 11
            cursorC = counter % 128
            if (counter % 2 == 0) {
                throw NullPointerException()
            }
        }

        /**
         * Eighteen values: sixteen for the rounds plus two for the final step.
         */
        private fun initEncodedKeys() {
            encodedKeys = intArrayOf(-1151334087, -1902737732, 647307522, -1168985721, 574856428, 1067188743, 1017302879, 660523703, -492748767, 236819460, 523988510, -2073638559, -1996589831, 843394475, -459530954, 269350153, -2038796303, -697681417)
        }

        // Decodes an obfuscated string into result[0], keeping its first charCount characters.
        private fun decodeString(encodedChars: IntArray, charCount: Int, result: Array<Any?>) {
            // blockCipher carries the left and right halves and blockIndex, and is the state
            // object passed to the reflective f and l calls.
            val blockCipher = BlockCipher()
            // Four 16-bit chars make two ints, one 64-bit block.
            val inputChunk = CharArray(4)
            // Each input int yields two chars, so twelve ints give room for twenty-four chars.
            val outputBuffer = CharArray(encodedChars.size * 2)
            // In this first pass, only the size of the mapped array is used later, as keyLength.
            var expandedKey_step1 = encodedKeys
            if (expandedKey_step1 != null) {             
                val firstCounter = scrambleIndexA + 61                
                scrambleIndexB = firstCounter % 128
                if (firstCounter % 2 == 0) {
                }

                val keyCount = expandedKey_step1.size
                val mappedKeys = IntArray(keyCount)
                var keyIndex = 0
                while (keyIndex < keyCount) {
                    val key = expandedKey_step1[keyIndex]
                    mappedKeys[keyIndex] = try {
                        val methodCache = ReflectiveLoader.methodCache
                        var method = methodCache[-1904854649]
                        if (method == null) {
                            // The class comes from ReflectiveLoader.loadClass with three computed
                            // arguments; its static method j takes and returns an int.
                            method = (ReflectiveLoader.loadClass(ViewConfiguration.getScrollBarSize() shr 8,
                                    ((ViewConfiguration.getPressedStateDuration() shr 16) + 11827).toChar(),
                                    MotionEvent.axisFromString("") + 50) as Class<*>)
                                    .getMethod("j", Int::class.javaPrimitiveType)
                            methodCache[-1904854649] = method
                        }
                        (method as Method).invoke(null, key) as Int
                    } catch (thrown: Throwable) {
                        // Method.invoke wraps whatever j throws in an InvocationTargetException,
                        // so the cause is rethrown to surface the original exception.
                        throw thrown.cause ?: thrown
                    }
                    ++keyIndex
                }

                expandedKey_step1 = mappedKeys
            }

            // keyLength is the key table size, eighteen for the table set in init.
            val keyLength = expandedKey_step1!!.size
            val expandedKey = IntArray(keyLength)
            // This second pass produces the keys that are actually used: each entry goes through j
            // and the result is copied into expandedKey.
            var roundKeys = encodedKeys
            if (roundKeys != null) {                
                val previousIndex = scrambleIndexB
                val secondCounter = previousIndex + 15                
                scrambleIndexA = secondCounter % 128
                if (secondCounter % 2 != 0) {
                }

                val roundKeyCount = roundKeys.size
                val mappedRoundKeys = IntArray(roundKeyCount)
                // Only this assignment to scrambleIndexA survives into the loop. On the first
                // call, scrambleIndexB is 62, so previousIndex is 62 and scrambleIndexA becomes
                // 133 % 128 = 5.
                val thirdCounter = previousIndex + 71                
                scrambleIndexA = thirdCounter % 128
                if (thirdCounter % 2 == 0) {
                }

                var roundIndex = 0
                while (roundIndex < roundKeyCount) {
                    // scrambleIndexA does not change inside the loop, so every iteration takes the
                    // same branch. On the first call loopCounter is 5 + 119 = 124, which is even,
                    // so the lower path below maps each key.
                    val loopCounter = scrambleIndexA + 119                        
                    scrambleIndexB = loopCounter % 128
                    if (loopCounter % 2 != 0) {
                        val key = roundKeys[roundIndex]
                        mappedRoundKeys[roundIndex] = try {
                            val methodCache = ReflectiveLoader.methodCache
                            var method = methodCache[-1904854649]
                            if (method == null) {
                                val measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0)
                                val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                                val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                                method = (ReflectiveLoader.loadClass(measureSpec,
                                        ((if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1)
                                                + 11826).toChar(),
                                        (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) + 48) as Class<*>)
                                        .getMethod("j", Int::class.javaPrimitiveType)
                                methodCache[-1904854649] = method
                            }
                            (method as Method).invoke(null, key) as Int
                        } catch (thrown: Throwable) {
                            throw thrown.cause ?: thrown
                        }
                        roundIndex %= 0
                        continue
                    }

                    // Maps one key through j, caching the method like the upper path, then moves
                    // to the next index.
                    val key = roundKeys[roundIndex]
                    mappedRoundKeys[roundIndex] = try {
                        val methodCache = ReflectiveLoader.methodCache
                        var method = methodCache[-1904854649]
                        if (method == null) {
                            val touchSlop = ViewConfiguration.getTouchSlop() shr 8
                            val offsetChar = (TextUtils.getOffsetAfter("", 0) + 11827).toChar()
                            val scrollFriction = ViewConfiguration.getScrollFriction()
                            method = (ReflectiveLoader.loadClass(touchSlop, offsetChar,
                                    (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 48) as Class<*>)
                                    .getMethod("j", Int::class.javaPrimitiveType)
                            methodCache[-1904854649] = method
                        }
                        (method as Method).invoke(null, key) as Int
                    } catch (thrown: Throwable) {
                        throw thrown.cause ?: thrown
                    }
                    ++roundIndex
                }

                roundKeys = mappedRoundKeys
            }

            // Copies the mapped keys into expandedKey; the rounds below index it from 0 to 17.
            System.arraycopy(roundKeys, 0, expandedKey, 0, keyLength)
            // The loop body never assigns blockCipher.blockIndex itself; the object is handed to f
            // and l after it is reset here.
            blockCipher.blockIndex = 0

            while (blockCipher.blockIndex < encodedChars.size) {
                // Each block reads encodedChars[i] and [i + 1], so the input needs an even length.
                // All seven arrays in toString have even length.
                var blockIndex = blockCipher.blockIndex

                val packed = encodedChars[blockIndex]

                inputChunk[0] = (packed shr 16).toChar()

                inputChunk[1] = packed.toChar()

                inputChunk[2] = (encodedChars[blockIndex + 1] shr 16).toChar()
                blockIndex++

                inputChunk[3] = encodedChars[blockIndex].toChar()

                // Recombining the chars gives left equal to the first int and right equal to the
                // second.
                blockCipher.left = inputChunk[0].code shl 16 or inputChunk[1].code
                blockCipher.right = inputChunk[2].code shl 16 or inputChunk[3].code
                // Any result of expandKey is discarded, so any effect it has must be on the array
                // it is given. It is called again after the block with the same array.
                BlockCipher.expandKey(expandedKey)

                // Each round XORs left with key[round], substitutes it, mixes through f, then
                // shifts right into left and puts f's result into right.
                for (round in 0 until 16) {
                    blockCipher.left = blockCipher.left xor expandedKey[round]
                    val substituted = BlockCipher.substitute(blockCipher.left)
                    val mixed = try {
                        val methodCache = ReflectiveLoader.methodCache
                        var method = methodCache[1077627003]
                        if (method == null) {
                            // The f method takes an object, an int and two more objects; here
                            // blockCipher fills all three object slots.
                            method = (ReflectiveLoader.loadClass(48 - AndroidCharacter.getMirror('0').code,
                                    (11827 - Drawable.resolveOpacity(0, 0)).toChar(),
                                    48 - TextUtils.indexOf("", '0', 0)) as Class<*>)
                                    .getMethod("f", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                            methodCache[1077627003] = method
                        }
                        (method as Method).invoke(null, blockCipher, substituted, blockCipher, blockCipher) as Int
                    } catch (thrown: Throwable) {
                        throw thrown.cause ?: thrown
                    }
                    blockCipher.left = blockCipher.right
                    blockCipher.right = mixed
                }

                // After sixteen rounds the halves are swapped back and XORed with keys 16 and 17:
                // right becomes left ^ key[16], left becomes right ^ key[17].
                val blockLeft = blockCipher.left
                val blockRight = blockCipher.right

                val finalRight = blockLeft xor expandedKey[16]
                blockCipher.right = finalRight
                val finalLeft = blockRight xor expandedKey[17]
                blockCipher.left = finalLeft

                // Unpacks the result into four chars, high half before low half, matching the
                // input split.
                inputChunk[0] = (finalLeft ushr 16).toChar()

                inputChunk[1] = finalLeft.toChar()

                inputChunk[2] = (finalRight ushr 16).toChar()

                inputChunk[3] = finalRight.toChar()

                BlockCipher.expandKey(expandedKey)

                // The block at index i covers input ints i and i + 1 and writes chars 2i through
                // 2i + 3. For example, index 2 writes chars 4 to 7.
                val outputIndex = blockCipher.blockIndex
                outputBuffer[outputIndex * 2] = inputChunk[0]
                outputBuffer[outputIndex * 2 + 1] = inputChunk[1]
                outputBuffer[outputIndex * 2 + 2] = inputChunk[2]
                outputBuffer[outputIndex * 2 + 3] = inputChunk[3]

                // l receives blockCipher for both arguments after each block is written.
                try {
                    val methodCache = ReflectiveLoader.methodCache
                    var method = methodCache[805133760]
                    if (method == null) {
                        val offsetBefore = TextUtils.getOffsetBefore("", 0)
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        method = (ReflectiveLoader.loadClass(offsetBefore,
                                ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 11826).toChar(),
                                49 - (ViewConfiguration.getJumpTapTimeout() shr 16)) as Class<*>)
                                .getMethod("l", Any::class.java, Any::class.java)
                        methodCache[805133760] = method
                    }
                    (method as Method).invoke(null, blockCipher, blockCipher)
                } catch (thrown: Throwable) {
                    throw thrown.cause ?: thrown
                }
            }

            // Keeps the first charCount decoded chars. A count larger than the buffer makes the
            // String constructor throw an index exception.
            result[0] = String(outputBuffer, 0, charCount)
        }
    }

    /**
     * Combines the same seven fields that equals compares, multiplying by 31 between them, so
     * equal wallets hash alike. A null reason or logo counts as 0, and the counter updates do not
     * change the result.
     */
    override fun hashCode(): Int {
        val result = ((((this.code.hashCode() * 31 + this.status.hashCode()) * 31 + this.name.hashCode()) * 31 + (if (this.reason == null) {
            val counter = cursorC + 17
            cursorB = counter % 128
            if (counter % 2 == 0) {
            }

          0
        } else {
          val h = this.reason.hashCode()
          val counter = cursorC + 85
          cursorB = counter % 128
          if (counter % 2 == 0) {
          }

          h
        })) * 31 + this.category.hashCode()) * 31

        // Adding the logo hash and then multiplying by 31 keeps the 31 * previous + field pattern.
        // isDefaultCard then adds 1 for true and 0 for false.
        val withLogo: Int = ((this.logoImageUrlString?.hashCode() ?: 0) + result) * 31

        val defaultCardHash = if (this.isDefaultCard) {
            1
        } else {
            0
        }
        if (defaultCardHash != 0) {
            val counter = cursorC + 93
            cursorB = counter % 128
            if (counter % 2 != 0) {
            }

        }

        return withLogo + defaultCardHash
    }

    /**
     * Advances the shared counter before comparing. A reference to the same object returns true at
     * once; otherwise fields are checked in declaration order, and the first mismatch returns
     * false.
     */
    override operator fun equals(other: Any?): Boolean {
        val counter = cursorB + 89
        cursorC = counter % 128
        if (counter % 2 == 0) {
            throw NullPointerException()
        } else {
            if (this !== other) {
                if (other !is VPSupportedWallet) {
                    return false
                }

                if (this.code != other.code) {
                    return false
                }

                if (this.status != other.status) {
                    return false
                }

                if (this.name != other.name) {
                    val nameCounter = cursorB + 3
                    cursorC = nameCounter % 128
                    if (nameCounter % 2 != 0) {
                    }

                    return false
                }

                if (this.reason != other.reason) {
                    val reasonCounter = cursorB + 85
                    cursorC = reasonCounter % 128
                    if (reasonCounter % 2 == 0) {
                    }

                    return false
                }

                if (this.category != other.category) {
                    return false
                }

                if (this.logoImageUrlString != other.logoImageUrlString) {
                    return false
                }

                if (this.isDefaultCard != other.isDefaultCard) {
                    val defaultCardCounter = cursorC + 55
                    cursorB = defaultCardCounter % 128
                    if (defaultCardCounter % 2 == 0) {
                    }

                    return false
                }
            }

            return true
        }
    }

    /**
     * Each label is decoded from a packed int array and a char count computed from platform calls.
     * Labels are interned and alternate with the field values, and a closing parenthesis ends the
     * text.
     */
    override fun toString(): String {
        val beforeCodeResult = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(-712469445, 1213519316, -65652582, -1367591821, 296438814, 1776243820, 1919189765, -649835407,
                1328195509, 1543384030, 340758659, 1585102813), (android.os.Process.myTid() shr 22) + 23, beforeCodeResult)
        val beforeCode = (beforeCodeResult[0] as String).intern()

        val beforeStatusResult = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(-626874283, 1949656498, 292894544, 411209103, -1046913229, -2026853730),
                8 - TextUtils.lastIndexOf("", '0'), beforeStatusResult)
        val beforeStatus = (beforeStatusResult[0] as String).intern()

        val beforeNameResult = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(564752886, 1015426086, 1288728963, 235828749), Color.red(0) + 7, beforeNameResult)
        val beforeName = (beforeNameResult[0] as String).intern()

        val beforeReasonResult = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(-564439951, 1890878630, 535718714, 1132985528, -1046913229, -2026853730),
                (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 9, beforeReasonResult)
        val beforeReason = (beforeReasonResult[0] as String).intern()

        val beforeCategoryResult = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(1803999680, 1457332209, 31340732, 1285027366, 819367049, -2118899587),
                TextUtils.indexOf("", "", 0, 0) + 11, beforeCategoryResult)
        val beforeCategory = (beforeCategoryResult[0] as String).intern()

        val beforeLogoResult = arrayOfNulls<Any>(1)
        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        decodeString(intArrayOf(-628073143, -845351970, 455989381, 166883910, -762042022, 317350659, -1496735361, 1937562216,
                -919910694, -637134094, -1046913229, -2026853730),
                22 - (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1), beforeLogoResult)
        val beforeLogo = (beforeLogoResult[0] as String).intern()

        val beforeDefaultCardResult = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(-1731679009, -1582144704, 418839774, 1222899150, 1937111200, 799176693, 11365425, -109405335),
                16 - View.resolveSize(0, 0), beforeDefaultCardResult)

        // String concatenation prints a null reason or logo URL as "null".
        val text = beforeCode + this.code + beforeStatus + this.status + beforeName + this.name + beforeReason + this.reason +
                beforeCategory + this.category + beforeLogo + this.logoImageUrlString +
                (beforeDefaultCardResult[0] as String).intern() + this.isDefaultCard + ")"
        // The shared counter is advanced again after the text is built.
        val counter = cursorC + 93

        cursorB = counter % 128
        if (counter % 2 != 0) {
            throw NullPointerException()
        }

        return text
    }
}
