/*
 * Success case of ServerInfoResult, holding the effective host URL and its AuthInfo.
 */
package com.vallalor.auth.info

import okhttp3.HttpUrl

data class ServerInfo(
    val effectiveHostUrl: HttpUrl,
    val authInfo: AuthInfo
) : ServerInfoResult()
