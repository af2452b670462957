package com.pelvinex.mobileEnablement.inAppCore

/** The kinds of in-app core error; the SDK's files name none. */
enum class VICErrorType
