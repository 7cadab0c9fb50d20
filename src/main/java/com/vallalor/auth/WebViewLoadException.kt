package com.vallalor.auth

/**
 * Errors during webview onload callbacks are encapsulated in this class with a specific
 * ErrorCode.
 */
class WebViewLoadException(@Suppress("MemberVisibilityCanBePrivate") val webviewErrorCode: Int, message: String?, val url: String?) :
    TableauException(ErrorCode.WEBVIEW_LOAD_ERROR, message) {

    /**
     * Adds the URL and the WebView's numeric error; code is always WEBVIEW_LOAD_ERROR.
     */
    override fun toString() = "$code '$message' url=$url webviewErrorCode=$webviewErrorCode cause=$cause"
}
