/*
 * Gives tests a running SignInServer, plus a way to get its session cookies by posting the login
 * form over OkHttp, with no WebView involved.
 */
package standin

import java.util.Properties
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Starts the stand-in sign-in server on a free port and signs in there as the web screen would. */
object StandIn {
    fun start(vararg settings: Pair<String, String>): SignInServer {
        val properties = Properties()
        // PORT 0 is set before the caller's settings, so a PORT passed by the caller overrides it.
        properties[SignInServer.PORT] = "0"
        settings.forEach { (key, value) -> properties[key] = value }
        return SignInServer(properties).also { it.start() }
    }

    fun url(server: SignInServer): HttpUrl = HttpUrl.parse(server.origin())!!

    /** Posts the sign-in form; the cookies go to [jar] (the WebView store, say) and are returned. */
    fun signIn(server: SignInServer, user: String, password: String, site: String = "", jar: CookieJar = CookieJar.NO_COOKIES): List<Cookie> {
        val url = url(server).resolve("/auth/login")!!
        // Redirects are not followed, so the cookies parsed are those of the login response
        // itself, not of a later page. The jar receives them through OkHttp as the response
        // arrives.
        val client = OkHttpClient.Builder().followRedirects(false).cookieJar(jar).build()
        val form = FormBody.Builder().add("username", user).add("password", password).add("site", site).build()
        client.newCall(Request.Builder().url(url).post(form).build()).execute().use { response ->
            return Cookie.parseAll(url, response.headers())
        }
    }
}
