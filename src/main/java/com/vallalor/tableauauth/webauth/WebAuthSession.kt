package com.vallalor.tableauauth.webauth

import com.vallalor.auth.TableauException
import com.vallalor.auth.info.AuthType
import okhttp3.HttpUrl

/**
 * Interface that represents a common set of operations we need to perform for most types of authentication
 * classes that we use to handle building auth urls and parsing redirects
 */
interface WebAuthSession {
    /**
     * Can be replaced after construction.
     */
    var hostInfo: AuthType
    val authUrl: HttpUrl
    val baseUrl: HttpUrl
    val error: TableauException?
    val effectiveHostName: String?
    val effectiveHostUrl: HttpUrl
    /**
     * A new EffectiveHost is built on every access from the two properties above.
     */
    val effectiveHost: EffectiveHost
        get() = EffectiveHost(effectiveHostUrl, effectiveHostName)

    fun isRedirectUrl(url: HttpUrl?): Boolean
}
