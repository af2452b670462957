package com.pelvinex.mobileEnablement.displayCard.network

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call

/**
 * Extension function to cancel the OkHttp call when the coroutine is cancelled.
 * 
 * @param call The OkHttp call to cancel
 */
internal fun CancellableContinuation<*>.invokeOnCancellation(call: Call) {
    invokeOnCancellation { cause ->
        try {
            call.cancel()
        } catch (e: Throwable) {
            // Suppress any exceptions during cancellation
        }
    }
}
