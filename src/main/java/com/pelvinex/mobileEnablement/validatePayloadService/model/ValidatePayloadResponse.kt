/*
 * Holds the result of validating a payload: the supported features, locales and optional
 * properties, the payment instrument, a confirmation string and the card display lifetime in
 * seconds. toString places each field's value after a label returned by decrypt. decrypt rewrites
 * each character through two static methods that it finds by reflection and caches in
 * ReflectionCache.cache. decodeName builds the names of those methods from NAME_TABLE.
 */
package com.pelvinex.mobileEnablement.validatePayloadService.model

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.displayCard.cipher.CharCipher
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import java.lang.reflect.Method

data class ValidatePayloadResponse(
	val supportedFeatures: List<SupportedFeature>,
	val supportedLocales: List<SupportedLocale>,
	val supportedProperties: List<SupportedProperty>? = null,
	val paymentInstrument: PaymentInstrument,
	val confirmation: String,
	val cardDisplayExpiresInSec: Int
) {

	/**
	 * Joins six labels, each from decrypt, with the field values in declaration order; a null
	 * supportedProperties is written as "null" by Kotlin's nullable toString.
	 */
	override fun toString(): String {
		val featuresLabel = decrypt("", 1 - TextUtils.getTrimmedLength("")).intern()
		val features = supportedFeatures.toString()
		val localesLabel = decrypt("", -TextUtils.indexOf("", '0', 0, 0)).intern()
		val locales = supportedLocales.toString()
		val propertiesLabel = decrypt("", (KeyEvent.getMaxKeyCode() shr 16) + 1).intern()
		val properties = supportedProperties.toString()
		val instrumentLabel = decrypt("", -ExpandableListView.getPackedPositionChild(0L)).intern()
		val instrument = paymentInstrument.toString()
		val confirmationLabel = decrypt("", 1 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)).intern()
		val expiresLabel = decrypt("", 1 - (ViewConfiguration.getMaximumFlingVelocity() shr 16))
		return featuresLabel + features + localesLabel + locales + propertiesLabel + properties +
				instrumentLabel + instrument + confirmationLabel + confirmation + expiresLabel.intern() +
				cardDisplayExpiresInSec + ""
	}

	companion object {
		/**
		 * Used twice: XORed with a second constant to seed CharCipher.decode, and passed unchanged
		 * to the per-character method.
		 */
		private const val CIPHER_KEY: Long = 1170794840569514914L

		// Encoded bytes from which reflected method names are rebuilt
		@JvmField
		val NAME_TABLE: ByteArray? = byteArrayOf()

		const val NAME_TABLE_MARK: Int = 91

		// Decodes an obfuscated string; each character is resolved through reflected helper methods
		private fun decrypt(encoded: String?, length: Int): String {
			val chars = encoded?.toCharArray()
			val cipher = CharCipher()
			val decoded = CharCipher.decode(CIPHER_KEY xor 0x8c7c22df53ece73L, chars, length)
			// Starts at 4 because the first four decoded characters act as a repeating XOR key and
			// are dropped from the returned string.
			cipher.index = 4
			while (cipher.index < decoded.size) {
				val current = cipher.index
				cipher.position = current - 4
				val position = cipher.position
				// Each character from index 4 on is XORed with the key character at index % 4; for
				// example, index 6 uses key slot 2.
				val mixed = (decoded[current].code xor decoded[current % 4].code).toLong()
				val cache = ReflectionCache.cache
				val decodedChar: Char
				try {
					// Each Method is looked up at most once per cache key and reused on later
					// characters and calls.
					var charMethod = cache[-1159755874]
					if (charMethod == null) {
						val owner = ReflectionCache.loadClass(
							Color.red(0) + 495,
							(-1 - TextUtils.lastIndexOf("", '0')).toChar(),
							53 - (ViewConfiguration.getTouchSlop() shr 8)
						) as Class<*>
						val marker: Byte = -1
						val zero = (marker + 1).toByte()
						// With count zero, decodeName returns a one-byte name and never reads
						// NAME_TABLE.
						val name = decodeName(marker, zero, (zero + 1).toByte().toInt())
						val longType = Long::class.javaPrimitiveType
						charMethod = owner.getMethod(name, longType, longType, longType)
						cache[-1159755874] = charMethod
					}
					decodedChar = (charMethod as Method).invoke(null, mixed, position.toLong(), CIPHER_KEY) as Char
				} catch (e: Throwable) {
					val cause = e.cause
					if (cause != null) {
						throw cause
					}
					throw e
				}
				decoded[current] = decodedChar
				try {
					// The while loop only ends once this second call has moved cipher.index to
					// decoded.size.
					var advanceMethod = cache[-320835046]
					if (advanceMethod == null) {
						val owner = ReflectionCache.loadClass(
							KeyEvent.keyCodeFromString("") + 2016,
							ExpandableListView.getPackedPositionType(0L).toChar(),
							48 - TextUtils.indexOf("", "")
						) as Class<*>
						val marker: Byte = -1
						val zero = (marker + 1).toByte()
						val name = decodeName(marker, zero, zero.toInt())
						advanceMethod = owner.getMethod(name, Any::class.java, Any::class.java)
						cache[-320835046] = advanceMethod
					}
					(advanceMethod as Method).invoke(null, cipher, cipher)
				} catch (e: Throwable) {
					val cause = e.cause
					if (cause != null) {
						throw cause
					}
					throw e
				}
			}
			// Skips the four key characters and returns the rest.
			return String(decoded, 4, decoded.size - 4)
		}

		// Rebuilds a method name from NAME_TABLE
		private fun decodeName(start: Byte, count: Byte, seed: Int): String {
			var index = start + 4
			val table = NAME_TABLE
			var value = seed + 118
			// The name is last + 1 bytes long; for example, count 0 gives one byte.
			val last = count * 3
			val out = ByteArray(last + 1)
			var pos = 0
			if (table == null) {
				value = -last + value
			}
			// Writes the current byte, then subtracts the next table entry to get the following
			// byte.
			while (true) {
				out[pos] = value.toByte()
				index++
				if (pos == last) {
					return String(out, Charsets.ISO_8859_1)
				}
				pos++
				value = -table!![index] + value
			}
		}
	}
}
