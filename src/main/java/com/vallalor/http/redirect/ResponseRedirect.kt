/*
 * Returns a redirect's target, parsing Location as an absolute url or else resolving it against
 * the request url.
 */
package com.vallalor.http.redirect

import okhttp3.HttpUrl
import okhttp3.Response

internal fun Response.redirectTarget(): HttpUrl? {
    if (!isRedirect) return null
    val locationHeader: String = header("Location") ?: return null
    return HttpUrl.parse(locationHeader)
        ?: request().url().resolve(locationHeader)
}
