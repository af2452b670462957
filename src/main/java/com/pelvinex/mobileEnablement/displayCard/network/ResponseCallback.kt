/*
 * Bridges OkHttp's callback API to a suspended coroutine by resuming the stored continuation with
 * a NetworkResult. OkHttp calls one of the two methods: a response is parsed by NetworkCallHelper,
 * and an IOException is mapped to a NetworkError.
 */
package com.pelvinex.mobileEnablement.displayCard.network

import com.pelvinex.mobileFoundation.dataProvider.NetworkError
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import java.io.IOException
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback that resumes the waiting coroutine with the network result.
 */
class ResponseCallback<T> internal constructor(
    private val continuation: CancellableContinuation<NetworkResult<T>>, 
    private val helper: NetworkCallHelper, 
    private val responseType: Type
) : Callback {
    /**
     * Handle a response by delegating its parsing to NetworkCallHelper.
     */
    override fun onResponse(call: Call, response: Response) {
        // The NetworkResult from parseResponse is resumed as-is, whether it is a success or a
        // failure.
        val result = NetworkCallHelper.parseResponse<T>(helper, response, responseType)
        continuation.resume(result)
    }

    /**
     * Handle network failures by mapping exceptions to NetworkError types.
     */
    override fun onFailure(call: Call, e: IOException) {
        // A cancelled continuation has already completed, so a failure that arrives afterwards,
        // such as the one OkHttp reports once call.cancel() runs, is dropped.
        if (continuation.isCancelled) return
        // Timeouts map to Timeout, and unresolved hosts and refused connections map to NoNetwork;
        // only the other IOExceptions are logged before they become Unknown.
        when (e) {
            is java.net.SocketTimeoutException -> {
                continuation.resume(NetworkResult.Failure(NetworkError.Timeout()))
            }
            is java.net.UnknownHostException, is java.net.ConnectException -> {
                continuation.resume(NetworkResult.Failure(NetworkError.NoNetwork()))
            }
            else -> {
                helper.logFailure(e)
                continuation.resume(NetworkResult.Failure(NetworkError.Unknown()))
            }
        }
    }
}
