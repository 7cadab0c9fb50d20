/*
 * Reads cookies for a url out of a WebView CookieManager, gathering them across the url and each
 * level that parentDomain() returns, and expires the ones a caller picks. getCookies builds the
 * list that clearCookies and getCookieValue both work from. The companion functions pick named
 * tokens out of such a list. With no manager, reads come back empty and writes are skipped.
 */
package com.vallalor.cookies

import android.webkit.CookieManager
import com.vallalor.http.redirect.parentDomain
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import okhttp3.Cookie
import okhttp3.HttpUrl
import java.util.LinkedList

/**
 * Defaults to the process-wide WebView manager; with null, getCookies returns an empty list.
 */
public class SharedCookies(
    private val tableauCookieManager: CookieManager? = CookieManager.getInstance()
) {

    public fun getCookies(
        url: HttpUrl
    ): List<Cookie> {
        return tableauCookieManager?.let { mgr ->
            val results = LinkedList<Cookie>()
            // Walks parentDomain() until it yields null, adding each url to the front, so the list
            // runs from the outermost level down to url itself and broader cookies are collected
            // first.
            val urls = LinkedList<HttpUrl>().apply {
                var parent: HttpUrl? = url
                while (parent != null) {
                    addFirst(parent)
                    parent = parent.parentDomain()
                }
            }

            for (site in urls) {
                val rawCookies: Array<String> = mgr.getCookie(site.toString())?.let { cookiesString ->
                    when {
                        // An empty header string yields no cookies; a null one falls to emptyArray
                        // below.
                        cookiesString.isEmpty() -> emptyArray<String>()
                        else -> cookiesString.split(';').map(String::trim).let {
                            it.take(
                                it.indexOfLast(String::isNotEmpty) + 1
                            ).toTypedArray()
                        }
                    }
                } ?: emptyArray()

                for (rawCookie in rawCookies) {
                    val cookieName = rawCookie.substringBefore("=")
                    val cookieValue = rawCookie.substringAfter("=")
                    // The manager can report the same pair again at each deeper level, so only the
                    // surplus over pairs already collected is added. Example: "a=1" at the parent
                    // is added, then at the child 1 - 1 = 0 and it is skipped.
                    val countOfRawCookies = rawCookies.count { it == rawCookie }
                    val countOfCookies = results.count { it.name() == cookieName && it.value() == cookieValue }
                    val countOfDecrementedCookies = countOfRawCookies - countOfCookies
                    if (countOfDecrementedCookies != 0) {
                        // A surplus other than 1 is logged, but the cookie is still added; with
                        // "a=1" twice at one site, the passes see 2 - 0 and 2 - 1, so both copies
                        // go in.
                        if (countOfDecrementedCookies != 1) {
                            Logger.warning(LogCategory.NATIVE) {
                                "Decremented count for cookie $cookieName is invalid: $countOfDecrementedCookies, " +
                                "kvs: $rawCookies, url: $site"
                            }
                        }
                        // Cookie.parse returns null for entries it cannot parse, and those are
                        // skipped.
                        Cookie.parse(site, rawCookie)?.let { cookie ->
                            Logger.debug(LogCategory.NETWORK) {
                                """
                                Collecting cookie from shared CookieManager:
                                Name=${cookie.name()},
                                Domain=${cookie.domain()},
                                Length=${cookie.value().length}
                                """.trimIndent().replace("\n", " ")
                            }
                            results.add(cookie)
                        }
                    }
                }
            }
            results
        } ?: listOf()
    }

    /**
     * Expires each cookie that getCookies finds and shouldClear accepts, by writing it back with a
     * past date; returns true in every case.
     */
    public fun clearCookies(
        url: HttpUrl,
        shouldClear: (Cookie) -> Boolean
    ): Boolean {
        Logger.info(LogCategory.NATIVE) { "Start clearing cookies." }
        getCookies(url).let { cookies ->
            if (cookies.isNotEmpty()) {
                tableauCookieManager?.setAcceptCookie(true)
                for (cookie in cookies) {
                    if (shouldClear(cookie)) {
                        Logger.debug(LogCategory.NETWORK) {
                            "Expiring cookie from shared CookieManager: ${cookie.name()} " +
                            "Path=${cookie.path()} Domain=${cookie.domain()}"
                        }
                        // Writes go to url itself, whatever level the cookie came from; the
                        // collapsed string reads "name=value; Domain=d; Path=/p; Expires=...;".
                        tableauCookieManager?.setCookie(
                            url.toString(),
                            """
                            ${cookie.name()}=${cookie.value()};
                            Domain=${cookie.domain()};
                            Path=${cookie.path()};
                            Expires=$expiredDate;
                            """.trimIndent().replace("\n", " ")
                        )
                        tableauCookieManager?.setCookie( // this part insures that we delete cookies without Domain
                            url.toString(),
                            """
                            ${cookie.name()}=${cookie.value()};
                            Path=${cookie.path()};
                            Expires=$expiredDate;
                            """.trimIndent().replace("\n", " ")
                        )

                    } else {
                        Logger.debug(LogCategory.NETWORK) {
                            "Preserving cookie in shared CookieManager: " +
                            "${cookie.name()} Path=${cookie.path()} Domain=${cookie.domain()}"
                        }
                    }
                }
                Logger.debug(LogCategory.NETWORK) {
                    "Finished clearing cookie from shared CookieManager"
                }
            }
        }
        return true
    }

    /**
     * Returns the first match in getCookies order, so the broadest level wins; an unparsable url
     * or no match gives null.
     */
    public fun getCookieValue(url: String, cookieName: String): String? {
        HttpUrl.parse(url)?.let { httpUrl ->
            getCookies(url = httpUrl).let { cookies ->
                for (cookie in cookies) {
                    if (cookie.name() == cookieName) {
                        return cookie.value()
                    }
                }
            }
        }
        return null
    }

    public companion object {

        /**
         * A past date, so a cookie written with it is expired as soon as it is set.
         */
        private var expiredDate = "Thu, 01 Jan 1970 00:00:01 GMT"

        /**
         * A case-sensitive substring test over the whole header, so a match inside the value
         * counts too.
         */
        public fun isTableauCookie(header: String): Boolean {
            return header.let {
                it.contains("tableau") ||
                it.contains("XSRF-TOKEN") ||
                it.contains("workgroup_session_id")
            }.also {
                // Only the cookie name is logged, never its value
                if (it) Logger.debug(LogCategory.NETWORK) {
                    "Tableau cookie found: ${header.substringBefore("=")}"
                }
            }
        }

        public fun findAuthCookie(url: HttpUrl, cookies: List<Cookie>): String? {
            Logger.debug(LogCategory.NETWORK) { "Retrieving oauth access token for $url" }
            // lastOrNull scans from the end, so with a list from getCookies the deepest level
            // wins; values under 10 characters are rejected, and url appears only in the log.
            return cookies.lastOrNull { c ->
                Logger.debug(LogCategory.NETWORK) {
                    """
                       cookie-> name: ${c.name()}
                       isEmptyValue: ${c.value().isEmpty()}
                       sufficientLength: ${c.value().length >= 10}
                    """.toSingleLine()
                }
                c.value().length >= 10 && c.name() == "tableau_access_token"
            }?.value()
        }

        public fun getXsrfToken(url: HttpUrl, cookies: List<Cookie>): String? {
            Logger.debug(LogCategory.NETWORK) { "Retrieving xsrf token for $url" }
            // Works the same as findAuthCookie, but for XSRF-TOKEN.
            return cookies.lastOrNull { c ->
                Logger.debug(LogCategory.NETWORK) {
                    """
                       cookie-> name: ${c.name()}
                       isEmptyValue: ${c.value().isEmpty()}
                       sufficientLength: ${c.value().length >= 10}
                    """.toSingleLine()
                }
                c.value().length >= 10 && c.name() == "XSRF-TOKEN"
            }?.value()
        }
    }

}
