package com.pelvinex.mobileEnablement.displayCard.profilingApi

data class ProfilingStatus(var status: ResultStatus,var message: String? = null)

enum class ResultStatus{
    SUCCESS,
    ERROR
}
