/*
 * Holds the outcome of a network call: a success with a payload, a success without one, or a
 * NetworkError. Each on-handler acts only on its own case and returns this, so the handlers can be
 * chained.
 */
package com.pelvinex.mobileFoundation.dataProvider

sealed class NetworkResult<T> {
    class Success<T>(val statusCode: Int, val headers: Headers, val result: T) : NetworkResult<T>()
    class SuccessEmpty<T>(val statusCode: Int, val headers: Headers) : NetworkResult<T>()
    class Failure<T>(val error: NetworkError) : NetworkResult<T>()

    companion object

    /**
     * When chained as onSuccess{}.onSuccessEmpty{}.onError{}, exactly one block runs.
     */
    fun onSuccess(action: (statusCode: Int, headers: Headers, value: T) -> Unit): NetworkResult<T> {
        if (this is Success) {
            action(this.statusCode, this.headers, this.result)
        }
        return this
    }

    fun onSuccessEmpty(action: (statusCode: Int, headers: Headers) -> Unit): NetworkResult<T> {
        if (this is SuccessEmpty<T>) {
            action(this.statusCode, this.headers)
        }
        return this
    }

    fun onError(action: (error: NetworkError) -> Unit): NetworkResult<T> {
        if (this is Failure<T>) {
            action(this.error)
        }
        return this
    }

    /**
     * Only Success invokes action. The other cases are rebuilt under the new type parameter, with
     * their status, headers or error kept unchanged.
     */
    fun <R> map(action: (value: T) -> R): NetworkResult<R> {
        return when (this) {
            is Success<T> -> Success(this.statusCode, this.headers, action.invoke(this.result))
            is SuccessEmpty<T> -> SuccessEmpty(this.statusCode, this.headers)
            is Failure<T> -> Failure(this.error)
        }
    }
}
