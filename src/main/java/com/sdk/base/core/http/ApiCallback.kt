package com.sdk.base.core.http

interface ApiCallback {

    fun onSuccess(response: String)

    fun onError(errorCode: Int, error: String)

    // Codes reported to onError when no HTTP status is available
    companion object {
        // Small codes that cannot clash with HTTP statuses, which start at 100.
        val networkError = 0
        val exceptionError = 1
        val formatError = 2
    }
}
