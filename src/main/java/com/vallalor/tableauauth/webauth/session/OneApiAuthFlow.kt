/*
 * Runs one server sign-in: it fetches auth info, may first sign in through a reverse proxy, checks
 * whether stored cookies already give a valid session, and otherwise starts interactive web
 * sign-in. awaitCompletion is the entry point, and completeWithSession decides between reporting
 * success and building a WebAuthFlow delegate. The ProxyAuthenticator and the WebAuthFlow each get
 * this object as their completion listener. Their results come back through
 * onAuthCompletionReceived, which branches on the type of the current delegate. The mutable
 * delegate is the state shared by the forwarding methods, the callback branch and the two places
 * that assign it.
 */
package com.vallalor.tableauauth.webauth.session

import android.net.Uri
import androidx.fragment.app.Fragment
import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent
import com.vallalor.analytics.ErrorProperty
import com.vallalor.analytics.EventProperty
import com.vallalor.auth.AuthData
import com.vallalor.auth.AuthError
import com.vallalor.auth.AuthResult
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.auth.info.AuthInfoClient
import com.vallalor.auth.info.ServerInfo
import com.vallalor.auth.info.ServerInfoError
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.cookies.SharedCookies
import com.vallalor.http.redirect.HttpFetcher
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.tableauauth.vizportal.VizportalClient
import com.vallalor.tableauauth.webauth.AuthCompletionListener
import com.vallalor.tableauauth.webauth.BaseWebAuthFragment
import com.vallalor.tableauauth.webauth.FragmentCallbacks
import com.vallalor.urlpolicy.ReverseProxyDetector
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.HttpUrl

/**
 * An [AuthNavigator] for servers that support the 1API authentication endpoints.
 *
 * This navigator routes between [ProxyAuthenticator] and [WebAuthFlow].  When the auth info request points to an
 * unauthenticated reverse proxy, the proxy is authenticated first; the WebAuthFlow is started when no valid session
 * exists.
 */
internal class OneApiAuthFlow constructor(
    private val serverUrl: HttpUrl,
    private val siteName: String?,
    private val fragmentController: FragmentCallbacks,
    private val completionListener: AuthCompletionListener,
    private val useUncls: Boolean,
    private val isReauth: Boolean = siteName != null
) : AuthNavigator {

    /**
     * Holds the active flow, assigned in awaitCompletion (proxy) or completeWithSession (web
     * sign-in). The navigation forwards drop calls made before the first assignment.
     * authenticateAsync reads it without that check, so it must be assigned before a completion
     * arrives.
     */
    lateinit var delegate: AuthNavigator
    /**
     * Builds the proxy delegate. Because it is a var, construction can be replaced. By default it
     * passes its four arguments straight to the ProxyAuthenticator constructor.
     */
    private var proxyDelegateFactory: (serverUrl: HttpUrl,
                                       fragmentController: FragmentCallbacks,
                                       completionListener: AuthCompletionListener,
                                       isReauth: Boolean) -> ProxyAuthenticator =
        { serverUrl: HttpUrl, fragmentController: FragmentCallbacks,
          completionListener: AuthCompletionListener, isReauth: Boolean ->
            ProxyAuthenticator(serverUrl, fragmentController, completionListener, isReauth) }
    /**
     * Builds the web-auth delegate. completeWithSession passes the effective host URL from
     * ServerInfo here, not the constructor's serverUrl.
     */
    private var delegateFactory: (serverUrl: HttpUrl, siteName: String?,
                                  fragmentController: FragmentCallbacks,
                                  completionListener: AuthCompletionListener,
                                  useUncls: Boolean, isReauth: Boolean) -> WebAuthFlow =
        { serverUrl: HttpUrl, siteName: String?,
          fragmentController: FragmentCallbacks, completionListener: AuthCompletionListener,
          useUncls: Boolean, isReauth: Boolean ->
            WebAuthFlow(serverUrl, siteName, fragmentController, completionListener,
                useUncls, isReauth) }
    /**
     * Invoked on every fetch, so each auth-info request uses a new AuthInfoClient with its own
     * HttpFetcher.
     */
    var authInfoClientFactory : () -> AuthInfoClient =  { AuthInfoClient(HttpFetcher()) }
    private var vizportalClientFactory : () -> VizportalClient =  { VizportalClient() }
    /**
     * Invoked separately in the reauth cookie check and in checkExistingSession, so each read goes
     * through a new SharedCookies instance.
     */
    var cookieStoreFactory : () -> SharedCookies =  { SharedCookies() }
    /**
     * Before a delegate exists there is nowhere to route the URI, so it is silently ignored.
     */
    override fun openUri(authUrl: Uri) {
        if (::delegate.isInitialized) {
            delegate.openUri(authUrl)
        }
    }

    override fun openScreen(fragment: BaseWebAuthFragment) {
        if (::delegate.isInitialized) {
            delegate.openScreen(fragment)
        }
    }

    override fun openFragment(fragment: Fragment) {
        if (::delegate.isInitialized) {
            delegate.openFragment(fragment)
        }
    }

    override fun onAuthCompletionReceived(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException?
    ) {
        // The returned Deferred is discarded. Any exception thrown inside the coroutine stays in
        // that Deferred and is not rethrown to the caller.
        authenticateAsync(effectiveUrl, siteName, error)
    }

    /**
     * Runs on Dispatchers.Default in GlobalScope, so the work is not tied to any fragment
     * lifecycle. The when has no else branch, so a delegate of any other type produces no report.
     */
    fun authenticateAsync(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException?
    ): Deferred<Unit> = GlobalScope.async(Dispatchers.Default) {
        delegate.let {
            when (it) {
                is ProxyAuthenticator -> {
                    // A failed proxy sign-in is reported as an auth failure straight away, with no
                    // auth-info fetch.
                    if (error != null) {
                        Logger.debug(LogCategory.WEBVIEW) {
                            "No need to verify failed proxy auth result"
                        }
                        reportAuthFailure(effectiveUrl, error)
                        return@async
                    }

                    // After a successful proxy sign-in the controller is told the session ended.
                    // Auth info for serverUrl is then fetched again.
                    fragmentController.onSessionEnded()

                    val result = authInfoClientFactory().fetchAuthInfo(serverUrl)
                    when (result) {
                        is ServerInfoError -> {
                            // Wraps the fetch error with a message prefix. It is reported against
                            // serverUrl rather than the effectiveUrl from the callback.
                            val error = TableauException.withMessage(
                                "Auth info retrieval failed after proxy: ${result.error.message}",
                                result.error
                            )
                            reportVerificationFailure(serverUrl.toString(), error)
                        }
                        is ServerInfo -> {

                            // isReauth defaults to siteName != null. For example, siteName "sales"
                            // makes this a reauth unless the constructor is given false. An auth
                            // cookie already stored for serverUrl then reports success at the
                            // effective host URL, skipping the Vizportal session check.
                            if (isReauth) {
                                Logger.info(LogCategory.NATIVE) { "Reauth detected" }
                                val storedCookies =
                                    cookieStoreFactory().getCookies(serverUrl)
                                SharedCookies.findAuthCookie(
                                    serverUrl,
                                    storedCookies
                                )?.let {
                                    Logger.info(LogCategory.NATIVE) {
                                        "Will not attempt re-auth against Tableau Server " +
                                                "because we have oauth tokens"
                                    }

                                    reportSuccess(
                                        result.effectiveHostUrl.toString(),
                                        siteName
                                    )
                                    return@async
                                }
                            }

                            // Follows the same path as a first attempt. If no session is valid,
                            // delegate becomes a WebAuthFlow, so the next callback takes the
                            // WebAuthFlow branch below.
                            completeWithSession(result, siteName)
                        }
                    }
                }
                is WebAuthFlow -> {
                    // The web sign-in result is final. A null error means success with the
                    // callback's URL and site name, and anything else is reported as a failure.
                    when (error) {
                        null -> reportSuccess(effectiveUrl, siteName)
                        else -> reportAuthFailure(effectiveUrl, error)
                    }
                }
            }
        }
    }

    /**
     * Logs, tracks a Succeeded event of type OneApi with the URL as context, then notifies the
     * outer listener.
     */
    private fun reportSuccess(effectiveUrl: String, siteName: String?) {
        Logger.debug(LogCategory.WEBVIEW) { "*** Auth completed with Success, effectiveUrl: $effectiveUrl, siteName: $siteName" }
        Analytics.trackEventWithProperties(
            AuthEvent.WEB_AUTH_CONTROLLER.desc,
            mapOf(EventProperty.STATUS.desc to "Succeeded",
                EventProperty.TYPE.desc to "OneApi",
                EventProperty.CONTEXT.desc to effectiveUrl)
        )
        completionListener.onAuthCompletionReceived(effectiveUrl, siteName)
    }

    /**
     * The site name is passed as null on failure. The event records the numeric error code and the
     * error message.
     */
    private fun reportAuthFailure(effectiveUrl: String, error: TableauException) {
        Logger.debug(LogCategory.NETWORK) { "Failed to complete 1API authentication." }
        Analytics.trackEventWithProperties(
            AuthEvent.WEB_AUTH_CONTROLLER.desc,
            mapOf(
                EventProperty.STATUS.desc to "Failed",
                EventProperty.TYPE.desc to "OneApi",
                EventProperty.CONTEXT.desc to effectiveUrl,
                ErrorProperty.ERROR.desc to error.code.code.toString(),
                ErrorProperty.FAILURE_REASON.desc to error.message.toString()
            )
        )
        completionListener.onAuthCompletionReceived(effectiveUrl, null, error)
    }

    /**
     * Differs from reportAuthFailure in two ways: the status is VerificationFailed and the event
     * has no TYPE property.
     */
    private fun reportVerificationFailure(effectiveUrl: String, error: TableauException) {
        Logger.debug(LogCategory.NETWORK) { "Failed to fetch auth info xml file." }
        Analytics.trackEventWithProperties(
            AuthEvent.WEB_AUTH_CONTROLLER.desc,
            mapOf(
                EventProperty.STATUS.desc to "VerificationFailed",
                EventProperty.CONTEXT.desc to effectiveUrl,
                ErrorProperty.ERROR.desc to error.code.code.toString(),
                ErrorProperty.FAILURE_REASON.desc to error.message.toString()
            )
        )
        completionListener.onAuthCompletionReceived(effectiveUrl, null, error)
    }

    /**
     * Tracks a Started event, then chooses a path. Non-hosted servers may sit behind a proxy, so
     * their fetch errors are inspected. Hosted services get a plain fetch.
     */
    override suspend fun awaitCompletion() {
        Analytics.trackEventWithProperties(
            AuthEvent.WEB_AUTH_CONTROLLER.desc,
            mapOf(
                EventProperty.STATUS.desc to "Started",
                EventProperty.TYPE.desc to "OneApi",
                EventProperty.DATA1.desc to "isReauth:$isReauth"
            )
        )
        if (!TrustedHosts.checker.isHostedService(serverUrl)) {
            Logger.info(LogCategory.NATIVE) {
                "Check for Proxy"
            }

            val result = authInfoClientFactory().fetchAuthInfo(serverUrl)

            when (result) {
                is ServerInfo -> {
                    completeWithSession(result, siteName)
                }
                is ServerInfoError -> {
                    // Only two error codes can lead to the proxy path.
                    // REVERSE_PROXY_RESPONSE_ERROR counts directly. UNEXPECTED_SERVER_RESPONSE
                    // counts only if ReverseProxyDetector confirms it. Every other code becomes a
                    // verification failure.
                    var proxySessionDetected = false
                    if (result.error.code == ErrorCode.REVERSE_PROXY_RESPONSE_ERROR) {
                        Logger.info(LogCategory.NATIVE) {
                            "Unauthenticated Proxy session detected from error"
                        }
                        proxySessionDetected = true
                    } else if (result.error.code == ErrorCode.UNEXPECTED_SERVER_RESPONSE) {
                        try {
                            if (ReverseProxyDetector.isReverseProxy(serverUrl)) {
                                Logger.info(LogCategory.NATIVE) {
                                    "Unauthenticated Proxy session detected from detector"
                                }
                                proxySessionDetected = true
                            }
                        } catch (error: Error) {
                            Logger.debug(LogCategory.NATIVE) {
                                "Defaulting to false due to ${error.message}"
                            }
                        }
                    }

                    if (proxySessionDetected) {
                        // The proxy delegate reports back to this object, so its result reaches
                        // the ProxyAuthenticator branch of authenticateAsync. The call suspends
                        // until the delegate's awaitCompletion returns.
                        delegate = proxyDelegateFactory(
                            serverUrl,
                            fragmentController,
                            this,
                            isReauth
                        )
                        delegate.awaitCompletion()
                    } else {
                        // The fetch error is reported unwrapped, unlike the hosted branch, which
                        // adds a message prefix.
                        reportVerificationFailure(serverUrl.toString(), result.error)
                    }
                }
            }
        } else {
            Logger.info(LogCategory.NATIVE) {
                "URL is Tableau Online"
            }
            Logger.info(LogCategory.NATIVE) {
                "Start authenticate to Tableau"
            }

            // Hosted services skip proxy detection entirely. Any fetch error becomes a wrapped
            // verification failure.
            val result = authInfoClientFactory().fetchAuthInfo(serverUrl)

            when (result) {
                is ServerInfoError -> {
                    val error = TableauException.withMessage(
                        "Auth info retrieval failed for tableau online: ${result.error.message}",
                        result.error
                    )
                    reportVerificationFailure(serverUrl.toString(), error)
                }
                is ServerInfo -> {
                    completeWithSession(result, siteName)
                }
            }
        }
    }

    /**
     * A valid session reports the URI and site name from the returned AuthData, not the caller's.
     * checkExistingSession uses the constructor's siteName, while the WebAuthFlow gets this
     * parameter. The two differ only when authenticateAsync forwards a site name from a callback.
     */
    internal suspend fun completeWithSession(serverInfo: ServerInfo, siteName: String?) {
        when (val authResult = checkExistingSession(serverInfo)) {
            is AuthData -> {
                Logger.debug(LogCategory.NATIVE) {
                    "Valid Tableau Session. Skip WebAuth"
                }
                reportSuccess(authResult.serverUri, authResult.siteName)
            }
            else -> {
                val message = "No valid Tableau Session. Error: $authResult"
                Logger.debug(LogCategory.NATIVE) { message }
                // Replaces any earlier delegate, including a ProxyAuthenticator, and suspends
                // until web sign-in finishes its awaitCompletion.
                delegate = delegateFactory(serverInfo.effectiveHostUrl,
                    siteName,
                    fragmentController,
                    this,
                    useUncls,
                    isReauth)
                delegate.awaitCompletion()
            }
        }
    }

    /**
     * Only an AuthData result counts as a valid session. Any other AuthResult is returned
     * unchanged, and completeWithSession includes it in its log message.
     */
    internal suspend fun checkExistingSession(serverInfo: ServerInfo): AuthResult {
        Logger.info(LogCategory.NATIVE) {
            "Tableau server info retrieved"
        }
        Logger.info(LogCategory.NATIVE) {
            "Start checking for a valid Tableau session"
        }

        val baseUrl = serverInfo.effectiveHostUrl

        // Cookies are read for the effective host URL, which may differ from serverUrl when the
        // server info points elsewhere.
        val storedCookies = cookieStoreFactory().getCookies(baseUrl)

        // A null site name is sent as an empty string.
        val result = vizportalClientFactory().checkSession(
            baseUrl,
            siteName ?: "",
            storedCookies
        )

        when (result) {
            is AuthData -> {
                Logger.debug(LogCategory.NATIVE) {
                    "Current Tableau Session is valid"
                }
            }
            else -> {
                Logger.debug(LogCategory.NATIVE) {
                    "Current Tableau Session is NOT valid"
                }
            }
        }

        return result
    }
}
