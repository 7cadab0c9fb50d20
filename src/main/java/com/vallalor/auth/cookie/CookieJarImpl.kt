/*
 * Stores OkHttp response cookies in Android's CookieManager under the response url, and loads
 * request cookies through SharedCookies built on that same manager, so both directions see one
 * store.
 */
package com.vallalor.auth.cookie

import android.webkit.CookieManager
import com.vallalor.cookies.SharedCookies
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A cookie jar over the WebView cookie store, so native requests and the sign-in screens share one
 * session.
 */
class CookieJarImpl(
    private val cookieManager: CookieManager? = CookieManager.getInstance()
) : CookieJar {
    private val sharedCookies = SharedCookies(cookieManager)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            // With a null cookieManager the safe call skips every cookie, so nothing is saved.
            cookieManager?.setCookie(url.toString(), cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = sharedCookies.getCookies(url)
}
