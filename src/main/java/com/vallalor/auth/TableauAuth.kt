/*
 * Runs three kinds of sign-in on a background coroutine, each one checking the Android context,
 * initializing UserAgent from it and then handing off to one of three authenticators built in
 * init. Results reach the caller only through the callback. A null context or any thrown Exception
 * becomes an AuthError instead of escaping, and the returned Deferred completes once the callback
 * has run. The two workgroup and token methods answer NOT_IMPLEMENTED at once on the caller's
 * thread. The companion points logging and analytics at sinks the caller supplies, and holds
 * string keys.
 */
package com.vallalor.auth

import android.content.Context
import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AnalyticsSink
import com.vallalor.analytics.Severity
import com.vallalor.auth2.DirectAuthenticator
import com.vallalor.auth2.OneApiAuthenticator
import com.vallalor.auth2.ProxyAuthenticator
import com.vallalor.auth.broadcast.LocalBroadcaster
import com.vallalor.http.redirect.UserAgent
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.LogSink
import com.vallalor.auth.logging.Logger
import com.vallalor.tableauauth.webauth.WebAuthLauncher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class TableauAuth {

    private val tableauAuthService: DirectAuthenticator
    private val proxyAuthService : ProxyAuthenticator
    private val oneApiAuthService: OneApiAuthenticator

    /**
     * All three authenticators get the same LocalBroadcaster and WebAuthLauncher instances, so
     * they share them for as long as this object lives.
     */
    init {
        val broadcaster = LocalBroadcaster()
        val webAuthLauncher = WebAuthLauncher()
        tableauAuthService = DirectAuthenticator(broadcaster, webAuthLauncher)
        proxyAuthService = ProxyAuthenticator(broadcaster, webAuthLauncher)
        oneApiAuthService = OneApiAuthenticator(broadcaster, webAuthLauncher)
    }


    fun authenticate(serverUri: String,
                     siteId: String?,
                     context: Context?,
                     enableUnclsFF: Boolean,
                     callback: (AuthResult) -> Unit): Deferred<Unit> {
        // The coroutine belongs to GlobalScope, not to any lifecycle, so the returned Deferred is
        // the caller's only handle on it. Dispatchers.Default also means the callback runs on a
        // background pool thread, not the main thread.
        return GlobalScope.async(Dispatchers.Default) {
            Logger.debug(LogCategory.NATIVE) {
                "Tableau auth input server url: $serverUri, siteId: $siteId, enableUnclsFF: $enableUnclsFF"
            }
            // A missing context is reported through the callback rather than thrown, and
            // return@async ends the coroutine so the authenticator is never called.
            if (context == null) {
                Logger.debug(LogCategory.NATIVE) { "rootContext cannot be null. Returning as error" }
                callback(AuthError("Tableau",
                                   ErrorCode.INVALID_APP_STATE, "rootContext cannot be null"))
                return@async
            }

            // UserAgent is initialized on every call, before delegation, and only with a context
            // already checked as non-null.
            UserAgent.initialize(context)

            // Only leading and trailing whitespace is removed, so " mysite " becomes "mysite". A
            // null siteId stays null.
            val trimmedSiteId = siteId?.trim()
            // Any Exception from the authenticator becomes a GENERAL_ERROR result that keeps the
            // exception as its cause. The exception is also sent to Analytics at WARNING, so the
            // caller still gets exactly one callback.
            val result = try {
                tableauAuthService.authenticate(serverUri, trimmedSiteId, context, enableUnclsFF)
            } catch (e: Exception) {
                Logger.error(LogCategory.NATIVE) { "authenticate exception: ${e.message}" }
                Analytics.trackError(Severity.WARNING, "authenticate catch all block", e, emptyMap())
                AuthError("Tableau", ErrorCode.GENERAL_ERROR, "authenticate unsuccessful", e)
            }
            Logger.debug(LogCategory.NATIVE) { "returning to Tableau auth caller $result" }
            callback(result)
        }

    }

    fun oneApiAuthenticate(serverUri: String,
                     siteId: String?,
                     context: Context?,
                     enableUnclsFF: Boolean,
                     callback: (AuthResult) -> Unit): Deferred<Unit> {
        return GlobalScope.async(Dispatchers.Default){
            Logger.debug(LogCategory.NATIVE) {
                "oneapi auth input server url: $serverUri, siteId: $siteId, enableUnclsFF: $enableUnclsFF"
            }
            if (context == null) {
                Logger.debug(LogCategory.NATIVE) { "rootContext cannot be null. Returning as error" }
                callback(AuthError("Tableau",
                    ErrorCode.INVALID_APP_STATE, "rootContext cannot be null"))
                return@async
            }

            UserAgent.initialize(context)

            val trimmedSiteId = siteId?.trim()
            val result = try {
                // This path goes through normalizeAndAuthenticate on the OneApi authenticator and
                // gets the same trimming, null check and error wrapping as authenticate.
                oneApiAuthService.normalizeAndAuthenticate(serverUri,trimmedSiteId , context, enableUnclsFF)
            } catch (e: Exception) {
                Logger.error(LogCategory.NATIVE) { "onapi authenticate exception: ${e.message}" }
                Analytics.trackError(Severity.WARNING, "signin catch all block", e, emptyMap())
                AuthError("Tableau", ErrorCode.GENERAL_ERROR, "oneapi authenticate unsuccessful", e)
            }
            Logger.debug(LogCategory.NATIVE) { "returning to Tableau auth caller $result" }
            callback(result)
        }
    }

    fun proxyAuthenticate(serverUri: String,
                          context: Context?,
                          callback: (AuthResult) -> Unit): Deferred<Unit> {
        return GlobalScope.async(Dispatchers.Default) {
            Logger.debug(LogCategory.NATIVE) {
                "proxy auth input server url: $serverUri, for context: $context"
            }
            if (context == null) {
                Logger.debug(LogCategory.NATIVE) { "rootContext cannot be null. Returning as error..." }
                callback(AuthError("Tableau",
                                   ErrorCode.INVALID_APP_STATE, "rootContext cannot be null"))
                return@async
            }

            UserAgent.initialize(context)

            val result = try {
                // Proxy sign-in takes no site id or flag; only the server URI and context are
                // passed on.
                proxyAuthService.authenticate(serverUri, context)
            } catch (e: Exception) {
                Logger.error(LogCategory.NATIVE) { "proxy authenticate exception: ${e.message}" }
                Analytics.trackError(Severity.WARNING, "proxyAuthenticate catch all block", e, emptyMap())
                AuthError("Tableau", ErrorCode.GENERAL_ERROR, "proxy authenticate unsuccessful", e)
            }
            Logger.debug(LogCategory.NATIVE) { "returning to proxy auth caller $result" }
            callback(result)
        }
    }

    /*--------------*/
    /* Unimplemented */
    /*--------------*/

    fun workgroupSignIn(serverUri: String, workgroupSessionId: String, site: String, clientId: String,
                        callback: (AuthToken?, Error?) -> Unit
    ) {
        // The callback is called synchronously with a null token, and the message echoes
        // serverUri, site and clientId but not workgroupSessionId.
        callback(null, TableauException(ErrorCode.NOT_IMPLEMENTED, "not implemented: $serverUri, $site, $clientId"))
    }

    fun signInWithToken(serverUri: String, token: AuthToken, callback: (AuthToken?, Error?) -> Unit) {
        // Like workgroupSignIn, this answers straight away on the caller's thread, and the token
        // argument goes unused.
        callback(null, TableauException(ErrorCode.NOT_IMPLEMENTED, "not implemented: $serverUri"))
    }

    companion object {
        /**
         * These keys are plain strings and are not read anywhere in this class.
         */
        val serverUriKey = "com.vallalor.tableauauth.SERVER_URI"
        val siteIdKey = "com.vallalor.tableauauth.SITE_ID"
        val apiVersionKey = "com.vallalor.tableauauth.MOBILE_API_VERSION"
        val promptForSiteKey = "com.vallalor.tableauauth.PROMPT_FOR_SITE"
        val webauthStrategyKey = "com.vallalor.tableauauth.WEBAUTH_STRATEGY"
        val useUnclsBooleanKey = "com.vallalor.tableauauth.USE_UNCLS_BOOLEAN"

        @JvmStatic
        fun setAnalytics(analytics: AnalyticsSink) {
            Analytics.setSink(analytics)
        }

        /**
         * Replaces the sink on the shared Logger, which every Logger.debug and Logger.error call
         * above writes to.
         */
        @JvmStatic
        fun setLogger(logger: LogSink) {
            Logger.setSink(logger)
        }
    }
}
