/*
 * Runs a reverse-proxy sign-in and checks its result. awaitCompletion clears non-Tableau cookies
 * for serverUrl and attaches a ProxyWebAuthFragment through the fragment controller. The webview
 * screen reports back through onAuthCompletionReceived, which starts verifyProxyAuthAsync to fetch
 * an XML auth endpoint on the effective URL. A REVERSE_PROXY_RESPONSE_ERROR points serverUrl at
 * that endpoint and relaunches the webview. Other outcomes are tracked in analytics and passed to
 * the AuthCompletionListener. The launch counter is never reset, so its limit covers every
 * relaunch made by one instance.
 */
package com.vallalor.tableauauth.webauth.session

import android.net.Uri
import androidx.fragment.app.Fragment
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent.WEB_AUTH_CONTROLLER
import com.vallalor.analytics.ErrorProperty.ERROR
import com.vallalor.analytics.ErrorProperty.FAILURE_REASON
import com.vallalor.analytics.EventProperty.CONTEXT
import com.vallalor.analytics.EventProperty.DATA1
import com.vallalor.analytics.EventProperty.STATUS
import com.vallalor.analytics.EventProperty.TYPE
import com.vallalor.cookies.SharedCookies
import com.vallalor.http.redirect.HttpFetcher
import com.vallalor.auth.logging.LogCategory.NATIVE
import com.vallalor.auth.logging.LogCategory.NETWORK
import com.vallalor.auth.logging.LogCategory.WEBVIEW
import com.vallalor.auth.logging.Logger
import com.vallalor.urlpolicy.ProxyWebAuthFragment
import com.vallalor.tableauauth.webauth.AuthCompletionListener
import com.vallalor.tableauauth.webauth.BaseWebAuthFragment
import com.vallalor.tableauauth.webauth.FragmentCallbacks
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * isReauth only feeds the analytics DATA1 field, where null shows as "unknown".
 * provideTableauCookieManager is invoked each time cookies are cleared, so every clearing asks the
 * factory for its own SharedCookies.
 */
internal class ProxyAuthenticator(
    private var serverUrl: HttpUrl,
    private val fragmentController: FragmentCallbacks,
    private val completionListener: AuthCompletionListener,
    private val isReauth: Boolean? = null,
    private val httpClient: HttpFetcher = HttpFetcher(),
    private val provideTableauCookieManager: () -> SharedCookies = { SharedCookies() }
) : AuthNavigator {

    /**
     * Maximum number of times the proxy authentication webview can be launched per
     * authentication.
     */
    val maxProxyAuthWebviewLaunches = 5

    /**
     * Number of times the proxy authentication webview was launched per authentication.
     */
    private var proxyAuthWebviewLaunchCount = 0

    /**
     * To keep track of the proxy auth web fragment that was launched.
     */
    private var proxyAuthFragment: ProxyWebAuthFragment? = null

    /**
     *  Reports to the [AuthCompletionListener] that auth has completed with failed result.
     */
    private fun reportAuthFailure(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException
    ) {
        // The exception's code and message are copied into the analytics properties; a null
        // message is recorded as the text "null" through toString.
        Logger.debug(NETWORK) { "Failed to complete Proxy authentication." }
        val eventProps = mapOf(
            STATUS.desc to "Failed",
            TYPE.desc to "Proxy",
            CONTEXT.desc to effectiveUrl,
            ERROR.desc to error.code.code.toString(),
            FAILURE_REASON.desc to error.message.toString()
        )
        Analytics.trackEventWithProperties(WEB_AUTH_CONTROLLER.desc, eventProps)
        completionListener.onAuthCompletionReceived(
            effectiveUrl,
            siteName,
            error
        )
    }

    /**
     *  Reports to the [AuthCompletionListener] that auth result verification has failed.
     */
    private fun reportVerificationFailure(
        effectiveUrl: String,
        reason: String,
        cause: TableauException
    ) {
        // siteName is not passed on here: the listener receives null for it and a new
        // PROXY_SIGN_IN_FAILED exception that carries the reason as its message and the fetch
        // error as its cause.
        Logger.debug(NETWORK) { "Failed to fetch auth info xml file." }
        val eventProps = mapOf(
            STATUS.desc to "VerificationFailed",
            CONTEXT.desc to effectiveUrl,
            ERROR.desc to ErrorCode.PROXY_SIGN_IN_FAILED.code.toString(),
            FAILURE_REASON.desc to reason
        )
        Analytics.trackEventWithProperties(WEB_AUTH_CONTROLLER.desc, eventProps)
        completionListener.onAuthCompletionReceived(
            effectiveUrl,
            null,
            TableauException(
                ErrorCode.PROXY_SIGN_IN_FAILED,
                message = reason,
                cause = cause
            )
        )
    }

    /**
     *  Reports to the [AuthCompletionListener] that auth was a success.
     */
    private fun reportAuthSuccess(
        effectiveUrl: String,
        siteName: String?
    ) {
        // Calling the listener without an error argument is what signals success to it.
        Logger.debug(WEBVIEW) { "*** Auth completed with Success, " +
                "effectiveUrl: $effectiveUrl, siteName: $siteName" }
        val eventProps = mapOf(
            STATUS.desc to "Succeeded",
            TYPE.desc to "Proxy",
            CONTEXT.desc to effectiveUrl
        )
        Analytics.trackEventWithProperties(WEB_AUTH_CONTROLLER.desc, eventProps)
        completionListener.onAuthCompletionReceived(
            effectiveUrl,
            siteName
        )
    }

    /**
     *  Verify the return result from proxy auth. Reports completion to the [AuthCompletionListener].
     */
    fun verifyProxyAuthAsync(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException?
    ): Deferred<Unit> =
        GlobalScope.async(Dispatchers.Default) {
            // A result that already carries an error skips the network check and is forwarded
            // unchanged through reportAuthFailure.
            if (error == null) {
                val verificationUrl = HttpUrl.parse(effectiveUrl)
                    ?.resolve(
                        "/manual/auth?format=xml&api=0.31&:mobile=true"
                    )

                if (verificationUrl != null) {
                    Logger.debug(NATIVE) { "Verifying Proxy Auth Result with $verificationUrl" }
                    httpClient.fetch(verificationUrl) { result, input, _, verificationError ->
                        if (verificationError != null) {
                            // Only a reverse-proxy response error while launches remain shows the
                            // webview again. The counter starts at 0 and increments while below 5,
                            // so launches happen at counts 0 through 4; a sixth such error sees 5
                            // and is reported as a verification failure.
                            if (verificationError.code ==
                                ErrorCode.REVERSE_PROXY_RESPONSE_ERROR
                                && proxyAuthWebviewLaunchCount < maxProxyAuthWebviewLaunches) {
                                proxyAuthWebviewLaunchCount++
                                Logger.debug(NATIVE) {
                                    """
                                    Presenting proxy auth webview.
                                    proxyAuthWebviewLaunchCount: $proxyAuthWebviewLaunchCount
                                """.trimMargin().trimIndent().replace("\n", " ")
                                }
                                // Pointing serverUrl at the verification endpoint makes the
                                // relaunched webview load it, and the cookie clearing in
                                // awaitCompletion and onAuthCompletionReceived then targets that
                                // URL.
                                serverUrl = verificationUrl
                                // awaitCompletion only tracks, clears cookies and attaches the
                                // fragment. runBlocking lets this non-suspending callback call it,
                                // and the new result comes back later through
                                // onAuthCompletionReceived, starting another verification round.
                                runBlocking { awaitCompletion() }
                            } else {
                                val failedMsg =
                                    "Verification failed for proxy auth: ${verificationError.message}"
                                Logger.debug(NATIVE) { failedMsg }
                                reportVerificationFailure(
                                    effectiveUrl,
                                    failedMsg,
                                    verificationError
                                )
                            }
                        } else if (input != null && result != null) {
                            // Success needs both result and input to be non-null; when there is no
                            // error and either one is null, nothing is reported to the listener.
                            reportAuthSuccess(effectiveUrl, siteName)
                        }
                    }
                } else {
                    // An unparsable effective URL is reported as PROXY_SIGN_IN_FAILED, keeping the
                    // siteName that came with the result.
                    val failedMsg = "Failed to create verification url from $effectiveUrl"
                    Logger.error(NATIVE) { failedMsg }
                    reportAuthFailure(
                        effectiveUrl,
                        siteName,
                        TableauException("Tableau", ErrorCode.PROXY_SIGN_IN_FAILED, failedMsg)
                    )
                }
            } else {
                Logger.debug(NATIVE) { "No need to verify failed auth result"}
                reportAuthFailure(effectiveUrl, siteName, error)
            }
        }

    /**
     * Filter that returns true if the cookie is not a Tableau cookie.
     */
    fun isNotTableauCookie(cookie: Cookie): Boolean =
        !SharedCookies.isTableauCookie(cookie.name())

    /**
     * Starts the authentication flow by attaching the initial auth fragment to the controller.
     */
    override suspend fun awaitCompletion() {
        // A Started event is tracked on every launch, relaunches included.
        Analytics.trackEventWithProperties(
            WEB_AUTH_CONTROLLER.desc,
            mapOf(
                STATUS.desc to "Started",
                TYPE.desc to "Proxy",
                DATA1.desc to "isReauth:" + (isReauth ?: "unknown")
            )
        )
        // The filter selects cookies whose names SharedCookies does not treat as Tableau cookies.
        // When clearing returns false, no fragment is attached and the attempt ends with
        // INVALID_APP_STATE.
        if (!provideTableauCookieManager().clearCookies(serverUrl, ::isNotTableauCookie)) {
            reportAuthFailure(
                serverUrl.toString(), null,
                TableauException(
                    "Tableau",
                    ErrorCode.INVALID_APP_STATE,
                    "Failed to delete non Tableau cookies."
                )
            )
            return
        }
        // The fragment is kept so that openFragment can hand child fragments to it.
        proxyAuthFragment = ProxyWebAuthFragment.newInstance(serverUrl.toString())
        fragmentController.onFragmentAttached(proxyAuthFragment!!)
    }

    // Proxy auth does not act on custom-scheme redirects; they are only logged.
    override fun openUri(authUrl: Uri) {
        Logger.debug(NATIVE) {
            "Not expecting Proxy auth to handle custom url scheme. Ignoring."
        }
    }

    override fun openScreen(fragment: BaseWebAuthFragment) {
        // Screens report completion to this authenticator rather than straight to the outer
        // listener, so each webview result goes through verification first.
        fragment.setAuthCompletionListener(this)
    }

    override fun openFragment(fragment: Fragment) {
        // Does nothing until awaitCompletion has created the proxy fragment.
        proxyAuthFragment?.handleAttachedFragment(fragment)
    }

    override fun onAuthCompletionReceived(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException?
    ) {
        if (error != null) {
            Logger.debug(NATIVE) { "Proxy auth resulted with error" }
            // A failure to clear cookies here is only logged; the original error still goes on to
            // verification, which reports it.
            if (!provideTableauCookieManager().clearCookies(serverUrl, ::isNotTableauCookie)) {
                Logger.debug(NATIVE) { "Warning: failed clearing cookies after proxy auth failure" }
            }
        }

        // The returned Deferred is not awaited; the outcome reaches the caller through
        // completionListener.
        verifyProxyAuthAsync(effectiveUrl, siteName, error)
    }
}
