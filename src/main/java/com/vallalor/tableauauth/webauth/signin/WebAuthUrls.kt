package com.vallalor.tableauauth.webauth.signin

import okhttp3.HttpUrl

internal fun buildPkceUrl(authUrl: HttpUrl, pkcePath: String): HttpUrl {
    return authUrl.resolveWithProtocol(pkcePath)
}

// Resolves the path with the app URI protocol query appended
private fun HttpUrl.resolveWithProtocol(path: String): HttpUrl {
    // The !! throws if the path cannot be resolved against this URL.
    return resolve("$path?appUriProtocol=tableauauth")!!
}
