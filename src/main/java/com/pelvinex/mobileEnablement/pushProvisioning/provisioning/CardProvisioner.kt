/*
 * Works out whether the card in `card` already has a wallet token, and forwards other wallet
 * actions to ProvisioningRepository. provisionAsync first suspends in fetchToken until
 * TokenCallback resumes it with a string or null. It then passes that string to requestStatus,
 * which either resumes at once with ReadyToProvision or asks the repository for the token list and
 * waits for TokenListHandler. The handler matches tokens to the card by last four digits and brand
 * through isSameCard, and maps the matched token's state through statusFor. Each branch of these
 * callbacks resumes with a success value, so lookup failures come back as null or ReadyToProvision
 * rather than as exceptions.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.provisioning

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.android.gms.tapandpay.issuer.TokenInfo
import com.google.android.gms.tapandpay.issuer.UserAddress
import com.pelvinex.mobileEnablement.pushProvisioning.ReflectionBridge
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.crypto.BlockCipher
import com.pelvinex.mobileEnablement.pushProvisioning.service.ProvisionService
import com.pelvinex.mobileEnablement.pushProvisioning.storage.SecureStorage
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.AddressInfo
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.CardBrand
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.CardInfo
import com.pelvinex.mobileEnablement.pushProvisioningService.model.provisioning.ProvisionResult
import com.pelvinex.mobileFoundation.dataProvider.Logger
import java.lang.reflect.Method
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * The default repository is built from context once, at construction, so reassigning the var
 * context later does not change which repository is used.
 */
class CardProvisioner(
    var context: Context,
    private val card: CardInfo,
    private val settings: SecureStorage,
    private val repository: ProvisioningRepository = ProvisioningRepository(context)
) : ProvisionService {

    /**
     * The coroutine resumes only when the repository calls TokenCallback, and suspendCoroutine has
     * no timeout, so a callback that never fires leaves the caller suspended for good.
     */
    suspend fun fetchToken(): String? = suspendCoroutine {
        val result = Ref.ObjectRef<String?>()
        val callback = TokenCallback(it, result)
        repository.fetchToken(callback)
    }

    /**
     * A null or empty cardId resumes at once with ReadyToProvision and an empty second field,
     * without contacting the repository. Otherwise the handler receives this instance so it can
     * reach isSameCard and statusFor.
     */
    private suspend fun requestStatus(cardId: String?): ProvisionResult =
        suspendCoroutine {
            if (cardId.isNullOrEmpty()) {
                it.resume(ProvisionResult(VPProvisionStatus.ReadyToProvision, ""))
            } else {
                repository.listTokens(TokenListHandler(it, this, cardId))
            }
        }

    /**
     * The result depends only on the token's state and default flag. For example, a SUSPENDED
     * default token gives AlreadyProvisionedAndSetAsDefault, an ACTIVE non-default one gives
     * AlreadyProvisioned, and any other state gives ReadyToProvision.
     */
    private fun statusFor(token: TokenInfo, cardSuffix: String?, token2: String?): VPProvisionStatus {
        return when (tokenStateOf(token.tokenState)) {
            TokenState.ACTIVE, TokenState.SUSPENDED -> if (token.isDefaultToken) {
                VPProvisionStatus.AlreadyProvisionedAndSetAsDefault
            } else {
              VPProvisionStatus.AlreadyProvisioned
            }
            else -> VPProvisionStatus.ReadyToProvision
        }
    }


    @VisibleForTesting
    fun isSameCard(token: TokenInfo): Boolean {
        return card.last4digits == token.fpanLastFour &&
               card.cardBrand.name == brandNameFor(token.tokenServiceProvider)
    }

    suspend fun loadTokenData() = repository.loadTokenData()

    fun openAuthentication(activity: Activity, callerCode: Int) {
        repository.openAuthentication(activity, callerCode)
    }

    fun launchProvisioning(activity: Activity, dataToProvision: String, cardBrand: CardBrand, callerCode: Int) {
        repository.launchProvisioning(activity, dataToProvision, cardBrand, callerCode)
    }

    /**
     * The AddressInfo is converted before the hand-off. phoneNumber travels separately from the
     * phone number carried inside the address.
     */
    fun provision(activity: Activity, provider: Int, opaquePaymentCard: ByteArray, address: AddressInfo, phoneNumber: String, cardBrand: CardBrand) {
        repository.provision(activity, provider, opaquePaymentCard, address.toUserAddress(), phoneNumber, cardBrand)
    }

    /**
     * The string from fetchToken becomes the cardId for requestStatus. A failed fetch gives null,
     * which yields ReadyToProvision without any token listing.
     */
    suspend fun provisionAsync(): ProvisionResult {
        val token = fetchToken()
        return requestStatus(token)
    }

    /**
     * Every null field becomes an empty string, so the builder never receives null.
     */
    private fun AddressInfo.toUserAddress(): UserAddress =
        UserAddress.newBuilder()
            .setAddress1(addressLine1 ?: "")
            .setAddress2(addressLine2 ?: "")
            .setAdministrativeArea(stateProvinceCode ?: "")
            .setLocality(city ?: "")
            .setPhoneNumber(phoneNumber ?: "")
            .setPostalCode(postalCode ?: "")
            .setCountryCode(countryCode ?: "")
            .build()

    /**
     * Only the two constants are distinguished. For example, 3 gives MASTER_CARD, 4 gives VISA,
     * and 7 also gives VISA through the fallback.
     */
    private fun brandNameFor(tokenServiceProvider: Int): String = when (tokenServiceProvider) {
            TAP_AND_PAY_MASTERCARD -> CardBrand.MASTER_CARD.name
            TAP_AND_PAY_VISA -> CardBrand.VISA.name
            else -> CardBrand.VISA.name
        }

    companion object {
        /**
         * These provider numbers are compared against TokenInfo.tokenServiceProvider in
         * brandNameFor.
         */
        private const val TAP_AND_PAY_MASTERCARD = 3
        private const val TAP_AND_PAY_VISA = 4
    }

    /**
     * Each path resumes exactly once. A resume at all is required, since suspendCoroutine throws
     * IllegalStateException if the same continuation is resumed twice.
     */
    private class TokenCallback(
        private var continuation: Continuation<String?>,
        private val token: Ref.ObjectRef<String?>,
    ) : ProvisionCallback {
        override fun onResult(result: FetchResult) {
            when (result) {
                is FetchResult.Failure -> {
                    // Failure and the else branch both resume with null, so callers of fetchToken
                    // cannot tell them apart.
                    continuation.resumeWith(Result.success(null))
                }
                is FetchResult.Success -> {
                    // The shared Ref is filled before resuming, so the value resumed with is the
                    // value now held in the Ref.
                    token.element = result.token
                    continuation.resumeWith(Result.success(token.element))
                }
                else -> {
                    token.element = null
                    continuation.resumeWith(Result.success(token.element))
                }
            }
        }
    }

    private class TokenListHandler(
        private var continuation: Continuation<ProvisionResult>,
        private val owner: CardProvisioner,
        private val cardId: String,
    ) : ProvisionHandler {

        /**
         * The tokens are scanned in list order, and the status of the first token that matches the
         * card wins. Later tokens for the same card are ignored even if their state differs.
         */
        override fun onTokens(tokens: List<TokenInfo>) {
            Logger.log(
                decode(
                    intArrayOf(
                        1013958684, -1301243161, -1517518330, 1582140296, -1674581235, -1857868036, -663924168,
                        931630441, -1490240140, -1921111076, 822569444, 659919068, -195923643, -1702380357,
                        -2128312874, 1788751629, 1429264995, -2117400937
                    ), 33
                )
            )
            if (tokens.isEmpty()) {
                continuation.resumeWith(Result.success(ProvisionResult(VPProvisionStatus.ReadyToProvision, "")))
            } else {
                for (token in tokens) {
                    if (owner.isSameCard(token)) {
                        Logger.log(
                            decode(
                                intArrayOf(
                                    1013958684, -1301243161, -1517518330, 1582140296, -1674581235, -1857868036,
                                    1355012337, -477687760
                                ), 13
                            ) + token + decode(
                                intArrayOf(
                                    -861131680, -2039292526, -1614411978, -888700024, -263492518, -321751889,
                                    1552523160, -1329989915, 1640500589, 1575232719
                                ), 20
                            )
                        )
                        // statusFor is private to the outer class but reachable here because this
                        // is a nested class. The last-four and cardId arguments do not affect the
                        // result.
                        continuation.resumeWith(Result.success(ProvisionResult(
                            owner.statusFor(token, owner.card.last4digits, cardId), ""
                        ))
                        )
                        // Returning here skips the fallback resume below, which would otherwise
                        // resume the continuation a second time and throw.
                        return
                    }
                }
                continuation.resumeWith(Result.success(ProvisionResult(VPProvisionStatus.ReadyToProvision, "")))
            }
        }

        /**
         * A listing error is treated the same as finding no matching token.
         */
        override fun onError() {
            continuation.resumeWith(Result.success(ProvisionResult(VPProvisionStatus.ReadyToProvision, "")))
        }

        companion object {
            /**
             * There are eighteen entries: sixteen per-round keys plus the two keys applied to the
             * output halves at indices 16 and 17.
             */
            private val keys = intArrayOf(
                -705450461, 298143800, 1636318423, -360085706, 1557615139, 1992132546, -1073977463,
                853081363, 1955565189, -1727103154, -1115635146, -370703508, -877737269, -1003474429, 1584111838,
                1564308954, 934062757, 1841595326
            )

            // Decodes an encoded string constant block by block with a 16-round Feistel network.
            private fun decode(data: IntArray, length: Int): String {
                val state = BlockCipher()
                val block = CharArray(4)
                // Each pair of input ints yields four chars, one from the high 16 bits and one
                // from the low 16 bits of each int. The buffer therefore holds twice as many chars
                // as input ints, so 18 ints give 36 chars, trimmed to length 33. data must have an
                // even size, or reading data[offset + 1] runs past the end.
                val chars = CharArray(data.size * 2)
                // Every call derives the round keys afresh from the static keys array through
                // transformKey, so the static array itself is never altered.
                val roundKeys = IntArray(keys.size) { transformKey(keys[it]) }
                state.index = 0
                while (state.index < data.size) {
                    val offset = state.index
                    block[0] = (data[offset] shr 16).toChar()
                    block[1] = data[offset].toChar()
                    block[2] = (data[offset + 1] shr 16).toChar()
                    block[3] = data[offset + 1].toChar()
                    state.left = (block[0].code shl 16) + block[1].code
                    state.right = (block[2].code shl 16) + block[3].code
                    // The key order is reversed before the rounds and reversed back after them, so
                    // every block starts from the same order. Without the second reverse,
                    // alternate blocks would use opposite key orders.
                    BlockCipher.reverse(roundKeys)
                    for (round in 0 until 16) {
                        // Each round XORs the left half with a round key, mixes it through
                        // scramble and roundFunction, then moves the old right half to the left.
                        state.left = state.left xor roundKeys[round]
                        val mixed = roundFunction(state, BlockCipher.scramble(state.left))
                        state.left = state.right
                        state.right = mixed
                    }
                    val left = state.left
                    val right = state.right
                    // After the rounds, the halves are swapped and each is XORed with one of the
                    // two final keys.
                    val outRight = left xor roundKeys[16]
                    state.right = outRight
                    val outLeft = right xor roundKeys[17]
                    state.left = outLeft
                    block[0] = (outLeft ushr 16).toChar()
                    block[1] = outLeft.toChar()
                    block[2] = (outRight ushr 16).toChar()
                    block[3] = outRight.toChar()
                    BlockCipher.reverse(roundKeys)
                    // The output slot is twice the data offset. That lines up with the four chars
                    // just produced only if advance moves index past the two ints consumed.
                    val position = state.index
                    chars[position * 2] = block[0]
                    chars[position * 2 + 1] = block[1]
                    chars[position * 2 + 2] = block[2]
                    chars[position * 2 + 3] = block[3]
                    advance(state)
                }
                // Chars beyond length are padding from the last block and are dropped.
                return String(chars, 0, length)
            }

            /**
             * The reflected Method is looked up once and cached in ReflectionBridge.methodCache
             * under a fixed integer key. Later calls skip the class load and getMethod.
             */
            private fun transformKey(value: Int): Int {
                try {
                    val cache = ReflectionBridge.methodCache
                    var method: Any? = cache[-1904854649]
                    if (method == null) {
                        method = (ReflectionBridge.loadClass(0, 11827.toChar(), 49) as Class<*>)
                            .getMethod("j", Int::class.javaPrimitiveType)
                        cache[-1904854649] = method
                    }
                    return (method as Method).invoke(null, value) as Int
                } catch (e: Throwable) {
                    // Method.invoke wraps failures in InvocationTargetException, so the cause is
                    // rethrown to surface the underlying exception.
                    throw e.cause ?: e
                }
            }

            private fun roundFunction(state: BlockCipher, value: Int): Int {
                try {
                    val cache = ReflectionBridge.methodCache
                    var method: Any? = cache[1077627003]
                    if (method == null) {
                        method = (ReflectionBridge.loadClass(0, 11827.toChar(), 49) as Class<*>)
                            .getMethod("f", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                        cache[1077627003] = method
                    }
                    // The same BlockCipher is passed in three argument positions, together with
                    // the scrambled left half.
                    return (method as Method).invoke(null, state, value, state, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            /**
             * This uses the same cache-then-invoke pattern as transformKey under its own cache
             * key, and the invoke result is discarded, so its only effect is on state.
             */
            private fun advance(state: BlockCipher) {
                try {
                    val cache = ReflectionBridge.methodCache
                    var method: Any? = cache[805133760]
                    if (method == null) {
                        method = (ReflectionBridge.loadClass(0, 11827.toChar(), 49) as Class<*>)
                            .getMethod("l", Any::class.java, Any::class.java)
                        cache[805133760] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }
    }
}
