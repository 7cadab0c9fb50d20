package com.vallalor.tableauauth.webauth

import okhttp3.HttpUrl

/**
 * Implementations return the authentication URL as a String.
 */
interface UrlResolver {
    /**
     * resolves an URL to AuthenticationUrl
     */
    fun resolveAuthUrl(inputUrl: HttpUrl): String
}
