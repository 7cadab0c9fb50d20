/*
 * Builds OkHttp POST requests for two VizPortal JSON methods: session info and site names. Each
 * public method joins the server origin with a fixed API path, attaches a preset JSON body and
 * passes both to buildRequest, which adds the XSRF token header.
 */
package com.vallalor.tableauauth.vizportal

import com.vallalor.http.redirect.origin
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class VizPortalRequests {
  companion object {
    private val mediaTypeJson = MediaType.parse("application/json; charset=utf-8")

    /**
     * Asks for a single page starting at index 0 with up to 1000 items; no method here builds a
     * request for a later startIndex.
     */
    private val siteNamesJson = """
                {"method":"getSiteNamesAcrossAllPods","params":{"page":{"startIndex":0,"maxItems":1000}}}
                """.trimIndent()

    private val sessionInfoJson = """
                {"method":"getSessionInfo"}
                """.trimIndent()

    private val logoutJson = """
                {"method":"logout"}
                """.trimIndent()

    fun sessionInfoRequest(server: HttpUrl, xsrfToken: String): Request {
      // The !! throws NullPointerException when the joined text is not a valid URL, since
      // HttpUrl.parse returns null in that case.
      val url = HttpUrl.parse(server.origin() + "/vizportal/api/web/v1/getSessionInfo")!!
      val body = RequestBody.create(mediaTypeJson, sessionInfoJson)
      return buildRequest(url, body, xsrfToken)
    }

    fun siteNamesRequest(server: HttpUrl, xsrfToken: String): Request {
      val url = HttpUrl.parse(server.origin() + "/vizportal/api/web/v1/getSiteNamesAcrossAllPods")!!
      val body = RequestBody.create(mediaTypeJson, siteNamesJson)
      return buildRequest(url, body, xsrfToken)
    }

    /**
     * Every request goes out as a POST with the caller's token in X-XSRF-TOKEN; the token is taken
     * as given.
     */
    private fun buildRequest(url: HttpUrl, body: RequestBody, xsrfToken: String): Request {
      return Request.Builder()
        .url(url)
        .post(body)
        .addHeader("X-XSRF-TOKEN", xsrfToken)
        .build()
    }
  }
}
