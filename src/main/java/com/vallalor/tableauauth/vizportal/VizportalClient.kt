/*
 * Checks a saved cookie session against the server's session-info endpoint and turns the answer
 * into an AuthResult. checkSession takes the XSRF token from the cookies, adds every cookie to the
 * prepared request as one Cookie header, and suspends until the fetcher's callback resumes it. The
 * callback reads the body through MoshiHolder, so an empty body, an unreadable body and a missing
 * site name all end as the same invalid-response error.
 */
package com.vallalor.tableauauth.vizportal

import com.vallalor.auth.AuthData
import com.vallalor.auth.AuthError
import com.vallalor.auth.AuthResult
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.cookies.SharedCookies
import com.vallalor.http.redirect.HttpFetcher
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Cookie
import okhttp3.HttpUrl
import kotlin.coroutines.resume

/**
 * Asks VizPortal whether the session held in a set of cookies is still signed in.
 */
class VizportalClient(private val httpClient: HttpFetcher = HttpFetcher()) {

  /**
   * Gives AuthData for the session's site when the server accepts the session (and, when site is
   * not empty, the session is on that site); otherwise an AuthError.
   */
  suspend fun checkSession(host: HttpUrl, site: String, cookies: List<Cookie>): AuthResult {
    // Without an XSRF token no request is sent; the call returns UNAUTHORIZED at once.
    val xsrfToken = SharedCookies.getXsrfToken(host, cookies)
      ?: return AuthError(errorCode = ErrorCode.UNAUTHORIZED, message = "No session cookies for $host")
    // The header is built by hand, so cookies a=1 and b=2 give "a=1; b=2", and header() replaces
    // any Cookie header the prepared request already had.
    val request = VizPortalRequests.sessionInfoRequest(host, xsrfToken).newBuilder()
      .header("Cookie", cookies.joinToString("; ") { "${it.name()}=${it.value()}" })
      .build()

    return suspendCancellableCoroutine { continuation ->
      httpClient.fetchWithRedirects(request, followRedirects = true) { _, data, _, error ->
        if (error != null) {
          Logger.debug(LogCategory.NETWORK) { "Session check failed with $host: $error" }
          continuation.resume(AuthError.fromException(error))
          return@fetchWithRedirects
        }
        val sessionInfo = MoshiHolder.fromJson<GetSessionInfoResponse>(data)
        val sessionSite = sessionInfo?.result?.site?.urlName
        continuation.resume(
          when {
            sessionSite == null ->
              AuthError(errorCode = ErrorCode.INVALID_SERVER_RESPONSE, message = "Unknown session info from $host")
            // An empty site accepts any session site; otherwise case is ignored, so "Sales"
            // accepts "sales" and the result then carries the server's spelling.
            site.isNotEmpty() && !site.equals(sessionSite, ignoreCase = true) ->
              AuthError(errorCode = ErrorCode.UNAUTHORIZED, message = "Session is on site '$sessionSite', not '$site'")
            else -> AuthData(
              host.toString(),
              cookies.lastOrNull { it.name() == "workgroup_session_id" }?.value() ?: "",
              arrayOf(sessionSite),
              sessionSite,
              null
            )
          }
        )
      }
    }
  }
}
