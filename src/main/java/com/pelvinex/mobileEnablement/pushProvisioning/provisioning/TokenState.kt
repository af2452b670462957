package com.pelvinex.mobileEnablement.pushProvisioning.provisioning

import com.google.android.gms.tapandpay.TapAndPay

/**
 * A wallet token's state, from TapAndPay's token state code.
 */
enum class TokenState(val code: Int) {
    PENDING(TapAndPay.TOKEN_STATE_PENDING),
    NEEDS_IDENTITY_VERIFICATION(TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION),
    SUSPENDED(TapAndPay.TOKEN_STATE_SUSPENDED),
    ACTIVE(TapAndPay.TOKEN_STATE_ACTIVE)
}

/** Null for a code this list does not know. */
fun tokenStateOf(code: Int): TokenState? = TokenState.values().firstOrNull { it.code == code }
