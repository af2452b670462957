package com.pelvinex.mobileFoundation.dataProvider

sealed class NetworkError {
    class NoNetwork() : NetworkError()
    class Timeout() : NetworkError()
    class Server(val httpStatusCode: Int, val headers: Headers, val message: String?) : NetworkError()
    class Unknown() : NetworkError()
    class CustomError(val httpStatusCode: Int, val headers: Headers, val errorObject: Any) : NetworkError()
}

/** The HTTP status of an error the server answered with, else null. */
fun NetworkError.getStatusCode(): Int? = when (this) {
    is NetworkError.Server -> httpStatusCode
    is NetworkError.CustomError -> httpStatusCode
    else -> null
}
