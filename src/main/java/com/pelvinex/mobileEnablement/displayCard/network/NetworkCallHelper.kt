/*
 * Turns OkHttp's callback-based call into a suspending one. execute suspends the coroutine and
 * enqueues the call with a ResponseCallback that holds the continuation, this helper and the
 * wanted type. The companion's parseResponse lets that callback reach the private parser, and
 * logFailure writes an IOException to the log.
 */
package com.pelvinex.mobileEnablement.displayCard.network

import com.pelvinex.mobileEnablement.service.DataProviderUtil
import com.pelvinex.mobileEnablement.service.JsonUtil
import com.pelvinex.mobileFoundation.dataProvider.Logger
import com.pelvinex.mobileFoundation.dataProvider.NetworkError
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Runs a request on the SDK's client and turns its answer into a NetworkResult: a body parsed as the given type
 * (okhttp3.Response hands over the response itself), SuccessEmpty for an empty body, Server for an error status.
 */
class NetworkCallHelper(private val client: OkHttpClient) {
    suspend fun <T> execute(request: Request, responseType: Type): NetworkResult<T> =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation(call)
            // enqueue returns at once, and the coroutine stays suspended until the callback
            // resumes the continuation.
            call.enqueue(ResponseCallback(continuation, this, responseType))
        }

    @Suppress("UNCHECKED_CAST")
    private fun <T> parseResponse(response: Response, responseType: Type): NetworkResult<T> {
        val headers = HttpClientFactory.fromOkHttpHeaders(response.headers())
        // The body is read once and closed, and a missing body becomes an empty string.
        val body = response.body()?.use { it.string() }.orEmpty()
        // The branch order matters. An error status wins over every other case. A requested
        // Response is returned before the empty check, with its body already read and closed. For
        // example, a 204 with no body and type String gives SuccessEmpty(204, headers).
        return when {
            !response.isSuccessful -> NetworkResult.Failure<T>(NetworkError.Server(response.code(), headers, body)).also {
                DataProviderUtil.logNetworkError(TAG, it.error)
            }
            responseType == Response::class.java -> NetworkResult.Success(response.code(), headers, response as T)
            body.isEmpty() -> NetworkResult.SuccessEmpty(response.code(), headers)
            else -> NetworkResult.Success(response.code(), headers, JsonUtil.convertJsonToObject<T>(body, responseType))
        }
    }

    fun logFailure(e: IOException) {
        Logger.log("$TAG $e")
    }

    companion object {
        private const val TAG = "NetworkCallHelper"

        internal fun <T> parseResponse(helper: NetworkCallHelper, response: Response, responseType: Type) =
            helper.parseResponse<T>(response, responseType)
    }
}
