/*
 * Routes each OkHttp request to an OfflineInterceptor instead of the network. The request's URL,
 * method, headers and body become a RequestInfo, the service executes it, and its code, headers
 * and typed body are rebuilt into an OkHttp Response.
 */
package com.pelvinex.mobileEnablement.displayCard.network

import com.pelvinex.mobileEnablement.displayCard.offline.OfflineInterceptor
import com.pelvinex.mobileEnablement.displayCard.offline.RequestInfo
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Interceptor that redirects network requests to the offline proxy service.
 */
class ProxyInterceptor(private val service: OfflineInterceptor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Convert OkHttp request to domain RequestInfo
        val url = originalRequest.url().toString()
        val method = originalRequest.method()
        val requestHeaders = HttpClientFactory.fromOkHttpHeaders(originalRequest.headers())
        val requestBody = HttpClientFactory.bytesToString(originalRequest)

        val requestInfo = RequestInfo(
            url,
            method,
            requestHeaders,
            requestBody,
        )

        // chain.proceed is never called, so this result is the only response the caller sees, and
        // interceptors after this one do not run.
        val response = service.execute(requestInfo)

        // The protocol is fixed at HTTP_2 and the message left empty because the service result
        // carries neither; a content type that cannot be parsed gives a body with no media type.
        return Response.Builder()
            .body(
                ResponseBody.create(
                    MediaType.parse(response.content.type), response.content.body
                )
            )
            .request(originalRequest)
            .protocol(Protocol.HTTP_2)
            .headers(HttpClientFactory.toOkHttpHeaders(response.headers))
            .message("")
            .code(response.code)
            .build()
    }
}
