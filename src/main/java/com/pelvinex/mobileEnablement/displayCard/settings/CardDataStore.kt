package com.pelvinex.mobileEnablement.displayCard.settings

import com.pelvinex.mobileEnablement.displayCard.cipher.CipherState
import com.pelvinex.mobileEnablement.displayCard.config.ConfigProvider
import com.pelvinex.mobileEnablement.displayCard.reflection.ReflectionCache
import com.pelvinex.mobileEnablement.mepAnalytics.session.SessionDataHolder
import com.pelvinex.mobileFoundation.storage.StorageInterface
import java.lang.reflect.Method

class CardDataStore (private val storage: StorageInterface) : CardDataSource {
    /**
     * Updates secure storage card number with the value passed in.
     *
     * @param value card number
     */
    private fun storeCardNumber(value: String?) {
        value?.let { number ->
            storage.put(decode(KEY_OFFSET, null, null, "").intern(), number)
        }
    }

    companion object {
        private const val KEY_OFFSET = 127

        private val encodedNames = byteArrayOf()
        private val alphabet = charArrayOf()
        private val decodeFromBytes = true
        private val decodeFromChars = true
        private val alphabetKey = -818025291

        /**
         * Decodes an obfuscated string: the encoded data is read back to front and
         * mapped through the translated alphabet.
         */
        private fun decode(offset: Int, chars: String?, codes: IntArray?, bytes: String?): String {
            val byteData = bytes?.toByteArray(charset(""))
            val charData = chars?.toCharArray()
            val state = CipherState()
            val decodedAlphabet = CharArray(alphabet.size) { transformChar(alphabet[it]) }
            val key = transformKey(alphabetKey)
            if (decodeFromBytes) {
                state.length = byteData!!.size
                val result = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    result[state.index] = decodedAlphabet[byteData[state.length - 1 - state.index] + offset] - key
                    advance(state)
                }
                return String(result)
            }
            if (decodeFromChars) {
                state.length = charData!!.size
                val result = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    result[state.index] = decodedAlphabet[charData[state.length - 1 - state.index].code - offset] - key
                    advance(state)
                }
                return String(result)
            }
            state.length = codes!!.size
            val result = CharArray(state.length)
            state.index = 0
            while (state.index < state.length) {
                result[state.index] = decodedAlphabet[codes[state.length - 1 - state.index] - offset] - key
                state.index++
            }
            return String(result)
        }

        // Translates one alphabet entry through a reflectively resolved helper, cached by id
        private fun transformChar(value: Char): Char {
            try {
                var method = ReflectionCache.methodCache[1206387600]
                if (method == null) {
                    val owner = ReflectionCache.resolveClass(1272, '\u0000', 47) as Class<*>
                    val nameBase = encodedNames.size.toByte()
                    val nameCount = (nameBase - 4).toByte()
                    method = owner.getMethod(
                        decodeName(nameBase.toInt(), nameCount.toInt(), nameCount.toShort()),
                        Int::class.javaPrimitiveType
                    )
                    ReflectionCache.methodCache[1206387600] = method
                }
                return (method as Method).invoke(null, value.code) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // Translates the alphabet key through a reflectively resolved helper, cached by id
        private fun transformKey(value: Int): Int {
            try {
                var method = ReflectionCache.methodCache[1313072508]
                if (method == null) {
                    val owner = ReflectionCache.resolveClass(441, '\u07eb', 54) as Class<*>
                    method = owner.getMethod(decodeName(3, 0, 0), Int::class.javaPrimitiveType)
                    ReflectionCache.methodCache[1313072508] = method
                }
                return (method as Method).invoke(null, value) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // Moves the decoding state on by one position through a reflectively resolved helper
        private fun advance(state: CipherState) {
            try {
                var method = ReflectionCache.methodCache[1390514453]
                if (method == null) {
                    val owner = ReflectionCache.resolveClass(1548, '\u076a', 46) as Class<*>
                    method = owner.getMethod(decodeName(0, 0, 0), Any::class.java, Any::class.java)
                    ReflectionCache.methodCache[1390514453] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // Builds a method name from the running differences stored in encodedNames
        private fun decodeName(base: Int, count: Int, start: Short): String {
            val length = count * 3 + 1
            val data = encodedNames
            var index = 3 - start * 4
            var value = 109 - base
            val out = ByteArray(length)
            var position = 0
            while (true) {
                out[position] = value.toByte()
                index++
                if (++position == length) {
                    return String(out, Charsets.ISO_8859_1)
                }
                value += -data[index]
            }
        }
    }

    /**
     * Updates secure storage expiry with the value passed in.
     *
     * @param value expiry
    */
    private fun storeExpiry(value: String?) {
        value?.let { expiry ->
            storage.put(decode(KEY_OFFSET, null, null, "").intern(), expiry)
        }
    }
    /**
     * Updates secure storage card token with the value passed in.
     *
     * @param value card token
    */
    private fun storeCardToken(value: String?) {
        value?.let { token ->
            storage.put(decode(KEY_OFFSET, null, null, "").intern(), token)
        }
    }

    /**
     * Updates secure storage cardholder name with the value passed in.
     *
     * @param value cardholder name
    */
    private fun storeCardholderName(value: String?) {
        value?.let { name ->
            storage.put(decode(KEY_OFFSET, null, null, "").intern(), name)
        }
    }

    /**
     * Retrieves the stored card number.
     *
     * @return secure storage card number
     */
    override fun getCardNumber(): String? {
        return storage.getString(decode(KEY_OFFSET, null, null, "").intern())
    }

    /**
     * Retrieves the stored expiry.
     *
     * @return secure storage expiry
    */
    override fun getExpiry(): String? {
        return  storage.getString(decode(KEY_OFFSET, null, null, "").intern())
    }

    /**
     * Retrieves the stored card token.
     *
     * @return secure storage card token
    */
    override fun getCardToken(): String? {
        return storage.getString(decode(KEY_OFFSET, null, null, "").intern())
    }

    /**
     * Retrieves the stored cardholder name.
     *
     * @return secure storage cardholder name
     */
    override fun getCardholderName(): String? {
        return  storage.getString(decode(KEY_OFFSET, null, null, "").intern())
    }

    /**
     * Load the Data Card data to the store
     */
    override fun storeConfig() {
        val dataStoreConfig = ConfigProvider.config
        storeCardToken(dataStoreConfig.card.token)
        storeCardNumber(dataStoreConfig.card.number)
        storeExpiry(dataStoreConfig.expiry)
        storeCardholderName(dataStoreConfig.cardholderName)
    }

    /**
     * Clears the store when the session base URL differs from the stored one,
     * then records the current base URL.
     */
    override fun resetIfBaseUrlChanged() {
        val storedBaseUrl = storage.getString(decode(KEY_OFFSET, null, null, "").intern())
        if (SessionDataHolder.sessionConfig.baseUrl != storedBaseUrl) {
            storage.clear()
            storage.put(decode(KEY_OFFSET, null, null, "").intern(), SessionDataHolder.sessionConfig.baseUrl)
        }
    }
}
