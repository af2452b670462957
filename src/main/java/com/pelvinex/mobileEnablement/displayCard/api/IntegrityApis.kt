/*
 * Two clients POST JSON to the card network's integrity endpoints under environmentConfig.baseUrl:
 * NonceApi fetches a nonce and TokenVerifier sends back a token that must carry it, so a nonce is
 * requested first. Both build their requests through the shared integrityRequest extension, which
 * adds the service's default headers, and run them through a NetworkCallHelper over an OkHttp
 * client.
 */
package com.pelvinex.mobileEnablement.displayCard.api

import com.pelvinex.mobileEnablement.displayCard.model.NonceRequest
import com.pelvinex.mobileEnablement.displayCard.model.NonceResponse
import com.pelvinex.mobileEnablement.displayCard.model.TokenVerifyRequest
import com.pelvinex.mobileEnablement.displayCard.network.HttpClientFactory
import com.pelvinex.mobileEnablement.displayCard.network.NetworkCallHelper
import com.pelvinex.mobileEnablement.service.BaseService
import com.pelvinex.mobileEnablement.service.EnvironmentConfiguration
import com.pelvinex.mobileEnablement.service.JsonUtil
import com.pelvinex.mobileFoundation.dataProvider.HttpConfiguration
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The card network's nonce API: a nonce for a card on a device, which the Play Integrity token must carry.
 */
class NonceApi(environmentConfig: EnvironmentConfiguration, httpConfiguration: HttpConfiguration) : BaseService(environmentConfig) {
    /**
     * Each instance builds its own OkHttp client from httpConfiguration when it is constructed.
     */
    private val helper = NetworkCallHelper(HttpClientFactory.createConfiguredOkHttpClient(httpConfiguration))

    suspend fun requestNonce(request: NonceRequest): NetworkResult<NonceResponse> =
        helper.execute(integrityRequest("nonce", request), NonceResponse::class.java)
}

/**
 * The card network's verify API: checks a Play Integrity token against the nonce it carries.
 */
class TokenVerifier(environmentConfig: EnvironmentConfiguration, httpConfiguration: HttpConfiguration) : BaseService(environmentConfig) {
    private val helper = NetworkCallHelper(HttpClientFactory.createConfiguredOkHttpClient(httpConfiguration))

    /**
     * Asks NetworkCallHelper for OkHttp's Response class rather than a response model.
     */
    suspend fun verify(request: TokenVerifyRequest): NetworkResult<Response> =
        helper.execute(integrityRequest("verify", request), Response::class.java)
}

/**
 * path ends the URL, e.g. "nonce" gives baseUrl followed by /vdc/v1/integrity/nonce; JsonUtil
 * serializes body, which is sent as an application/json POST.
 */
private fun BaseService.integrityRequest(path: String, body: Any) =
    Request.Builder().url(environmentConfig.baseUrl + "/vdc/v1/integrity/" + path).headers(HttpClientFactory.toOkHttpHeaders(defaultHeaders))
        .post(RequestBody.create(MediaType.parse("application/json"), JsonUtil.convertObjectToJson(body))).build()
