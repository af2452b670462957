package com.pelvinex.mobileEnablement.displayCard.offline

import com.pelvinex.mobileFoundation.dataProvider.Content
import com.pelvinex.mobileFoundation.dataProvider.Headers

/**
 * Answers the SDK's requests in place of the network when the app hands one in (HttpConfiguration.offlineInterceptor).
 */
interface OfflineInterceptor {
    fun execute(request: RequestInfo): ResponseInfo
}

data class RequestInfo(val url: String, val method: String, val headers: Headers, val body: String)

data class ResponseInfo(val code: Int, val headers: Headers, val content: Content)
