/*
 * Extension helpers on HttpUrl for rebuilding an origin or path, stepping up to a parent domain,
 * and flattening query parameters into a map.
 */
package com.vallalor.http.redirect

import okhttp3.HttpUrl

fun HttpUrl.encodedPathQueryFragment(): String {
    val path = this.encodedPath() ?: "/"
    val query = encodedQuery()?.let { "?$it" } ?: ""
    val fragment = encodedFragment()?.let { "#$it" } ?: ""

    return path + query + fragment
}

/** Returns the URL stripped of all components other than scheme, host, and port. */
fun HttpUrl.origin(): String {
    val host = host() ?: error("host of any HttpUrl $this is not expected to be null")

    val scheme = scheme().let { if (it == null) SchemeConstants.httpPrefix else it + SchemeConstants.schemeSeparator }
    val port = port()

    // The port is left out only for the http prefix with port 80 or the https prefix with port
    // 443.
    return if (scheme == SchemeConstants.httpPrefix && port == 80 || scheme == SchemeConstants.httpsPrefix && port == 443) {
        scheme + host
    } else {
        scheme + host + ":" + port
    }
}

/** Returns a HttpUrl constructed from the origin of a HttpUrl. */
fun HttpUrl.originUrl(): HttpUrl? = HttpUrl.parse(this.origin())

fun HttpUrl.parentDomain(): HttpUrl? {
    val currentDomain = this.host()
    if (!currentDomain.contains(".")) return null

    val parentDomain = this.newBuilder().host(currentDomain.substringAfter(".")).build()
    // Dropping the first label turns a.b.example into b.example, kept only when topPrivateDomain
    // finds a registrable domain, so a bare public suffix yields null.
    return parentDomain.topPrivateDomain()?.let { parentDomain }
}

internal fun HttpUrl.queryParameterMap(): Map<String, String>? {
    val map = mutableMapOf<String, String>()
    val queryNames = queryParameterNames()

    // No query gives null rather than an empty map; a valueless parameter maps to "", and a
    // repeated name keeps its first value.
    if (queryNames.size == 0) return null

    queryNames.forEach { queryName: String ->
        val queryValue = queryParameter(queryName)
        map[queryName] = queryValue ?: ""
    }
    return map
}
