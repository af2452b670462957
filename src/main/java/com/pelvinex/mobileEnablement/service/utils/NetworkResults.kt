/*
 * Turns a NetworkResult into a plain value or a thrown NetworkResultException, so callers can use
 * exceptions instead of branching on each result.
 */
package com.pelvinex.mobileEnablement.service.utils

import com.pelvinex.mobileFoundation.dataProvider.NetworkError
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult

/**
 * SuccessEmpty has no value to return, so it throws with NetworkError.Unknown.
 */
internal fun <T> unwrap(result: NetworkResult<T>): T =
    when (result) {
        is NetworkResult.Success -> result.result
        is NetworkResult.Failure -> throw NetworkResultException(result.error)
        is NetworkResult.SuccessEmpty -> throw NetworkResultException(NetworkError.Unknown())
    }

/**
 * Works like unwrap, but returns the Success wrapper instead of its payload.
 */
internal fun <T> asSuccess(result: NetworkResult<T>): NetworkResult.Success<T> =
    when (result) {
        is NetworkResult.Success -> result
        is NetworkResult.Failure -> throw NetworkResultException(result.error)
        is NetworkResult.SuccessEmpty -> throw NetworkResultException(NetworkError.Unknown())
    }
