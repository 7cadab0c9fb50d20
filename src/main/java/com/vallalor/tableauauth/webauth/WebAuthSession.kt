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
     * setHostInfo can replace this value after construction.
     */
    val hostInfo: AuthType
    val authUrl: HttpUrl
    val baseUrl: HttpUrl
    val error: TableauException?
    val effectiveHostName: String
    val effectiveHostUrl: HttpUrl
    /**
     * A new EffectiveHost is built on every access from the two properties above. The name is
     * never null here, even though EffectiveHost allows null.
     */
    val effectiveHost: EffectiveHost
        get() = EffectiveHost(effectiveHostUrl, effectiveHostName)

    fun isRedirectUrl(url: HttpUrl): Boolean
    fun setHostInfo(hostInfo: AuthType)
}
