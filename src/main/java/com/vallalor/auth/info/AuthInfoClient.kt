/*
 * Fetches a server's auth info over HTTP and turns the answer into a ServerInfoResult.
 * fetchAuthInfo resolves a fixed auth path against the given url, then suspends until the
 * HttpFetcher callback runs. It resumes with either ServerInfo, which holds the parsed AuthInfo
 * and the base of the fetcher's final url, or ServerInfoError. A proxy response is checked first,
 * so it wins even when an error is also reported. toBaseUrl reduces the final url to its scheme,
 * host and port.
 */
package com.vallalor.auth.info

import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.analytics.AuthEvent
import com.vallalor.analytics.EventProperty
import com.vallalor.analytics.Analytics
import com.vallalor.http.redirect.HttpFetcher
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import kotlin.coroutines.resume

class AuthInfoClient internal constructor(
    private val httpClient: HttpFetcher
) {
    /**
     * Only a failed resolve of the auth path is thrown here; every fetch or parse failure is
     * returned as a ServerInfoError instead.
     */
    @Throws(IllegalArgumentException::class)
    suspend fun fetchAuthInfo(url: HttpUrl): ServerInfoResult = suspendCancellableCoroutine { continuation ->
        val fetchUrl = url
            .resolve("/manual/auth?format=xml&api=0.31&:mobile=true")
            ?: throw IllegalArgumentException("Couldn't create $url with /manual/auth?format=xml&api=0.31&:mobile=true.")

        // The when takes the first matching case, so branch order sets priority, and each branch
        // resumes the continuation once.
        httpClient.fetch(fetchUrl) { finalUrl, responseStream, proxyResponseDetected, error ->
            when {
                proxyResponseDetected -> {
                    Logger.debug(LogCategory.NETWORK, ProxyResponseMessage)
                    Analytics.trackEventWithProperties(
                        AuthEvent.REVERVESE_PROXY_RESPONSE_ERROR_DETECED.desc,
                        mapOf(EventProperty.URL.desc to "$url")
                    )
                    continuation.resume(
                        ServerInfoError(
                            TableauException(
                                ErrorCode.REVERSE_PROXY_RESPONSE_ERROR,
                                "proxy response detected"
                            )
                        )
                    )
                }
                // This case is reached only without a proxy response; the fetch error is kept as
                // the cause of the TableauException.
                error != null -> {
                    Logger.debug(LogCategory.NETWORK) { "Error retrieving auth info: ${error.message}" }
                    continuation
                        .resume(
                            ServerInfoError(
                                TableauException.withMessage(
                                    "Could not retrieve auth info: ${error.message}",
                                    error
                                )
                            )
                        )
                }
                // Both values are needed: the body is parsed, and the final url supplies the base
                // url stored with the result.
                responseStream != null && finalUrl != null -> {
                    try {
                        // use closes the stream even when parsing throws, and the catch turns any
                        // failure into UNEXPECTED_SERVER_RESPONSE.
                        responseStream.use { stream ->
                            val authInfo = AuthInfoKeys.Parser.parse(stream)
                            val baseUrl = toBaseUrl(finalUrl)
                            continuation.resume(ServerInfo(baseUrl, authInfo))
                        }
                    } catch (e: Exception) {
                        Logger.debug(LogCategory.XML) { "Error processing auth info: ${e.message}" }
                        continuation.resume(
                            ServerInfoError(
                                TableauException(
                                    ErrorCode.UNEXPECTED_SERVER_RESPONSE,
                                    "error parsing auth info: ${e.message}",
                                    e
                                )
                            )
                        )
                    }
                }
                // A success without a body or final url has nothing to parse.
                else -> continuation.resume(
                    ServerInfoError(
                        TableauException(
                            ErrorCode.UNEXPECTED_SERVER_RESPONSE,
                            "no auth info in the response from $url"
                        )
                    )
                )
            }
        }
    }

    companion object {
        // Keeps only the scheme, host and port of the final response url.
        fun toBaseUrl(responseUrl: HttpUrl): HttpUrl {
            return HttpUrl.Builder()
                .scheme(responseUrl.scheme())
                .host(responseUrl.host())
                .port(responseUrl.port())
                .build()
        }
    }
}
