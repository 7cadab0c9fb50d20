/*
 * Runs a proxy web sign-in as a suspend call. authenticate normalizes the raw server URL through
 * TrustedHosts.checker, returning an INVALID_URL AuthError on any exception. It then calls
 * launchProxyAuth with the normalized string. launchProxyAuth registers an AuthReceiver, starts
 * the flow with startProxyAuthentication and suspends until the broadcast answers. Success yields
 * a ProxyAuthSuccess holding only the effective URL, and failure yields an AuthError.
 */
package com.vallalor.auth2

import android.content.Context
import com.vallalor.auth.AuthError
import com.vallalor.auth.AuthResult
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.ProxyAuthSuccess
import com.vallalor.auth.TableauException
import com.vallalor.auth.broadcast.AuthReceiver
import com.vallalor.auth.broadcast.LocalBroadcaster
import com.vallalor.auth.broadcast.ReceiverCallback
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.tableauauth.webauth.WebAuthLauncher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Both collaborators default to new instances, so the class can be built with no arguments or with
 * supplied ones.
 */
internal class ProxyAuthenticator(
    private val broadcastManager: LocalBroadcaster = LocalBroadcaster(),
    private val webAuthLauncher: WebAuthLauncher = WebAuthLauncher()
) {

    // Normalizes the server URL before launching the proxy authentication.
    suspend fun authenticate(rawUrl: String, context: Context): AuthResult {
        // A failure to normalize is returned as a value rather than thrown, so in that case no
        // receiver is registered and nothing is launched.
        val httpUrl = try {
            TrustedHosts.checker.normalize(rawUrl)
        } catch (ex: Exception) {
            return AuthError(
                "Contoso",
                ErrorCode.INVALID_URL,
                "Normalizing the server uri failed with error: ${ex.message}",
                ex
            )
        }

        return launchProxyAuth(httpUrl.toString(), context)
    }

    // Suspends until the web auth result is broadcast back, then unregisters the receiver.
    internal suspend fun launchProxyAuth(url: String, context: Context): AuthResult = suspendCancellableCoroutine { continuation ->
        val authReceiver = AuthReceiver(object : ReceiverCallback {
            // The broadcast's siteName is ignored here, because a proxy sign-in reports only the
            // effective URL.
            override fun onResult(
                receiver: AuthReceiver,
                effectiveUrl: String,
                siteName: String,
                error: TableauException?
            ) {
                if (error == null) {
                    Logger.debug(LogCategory.NATIVE) { "Resuming coroutine for ProxyAuthenticate with success for $effectiveUrl" }
                    continuation.resume(ProxyAuthSuccess(effectiveUrl))
                } else {
                    Logger.debug(LogCategory.NATIVE) { "Resuming coroutine for ProxyAuthenticate with error: $error" }
                    continuation.resume(AuthError.fromException(error))
                }
                // Runs after either resume, so the receiver is removed once it has delivered a
                // result.
                broadcastManager.unregisterReceiver(context, receiver)
            }
        })

        // Registering before launching means the result broadcast cannot arrive before a receiver
        // exists. A cancelled sign-in or a failed launch removes it again.
        broadcastManager.registerReceiver(context, authReceiver, AuthReceiver.actionKey)
        // Cancelling the waiting coroutine before the broadcast arrives unregisters the receiver,
        // so no callback fires for an abandoned sign-in.
        continuation.invokeOnCancellation { broadcastManager.unregisterReceiver(context, authReceiver) }
        Logger.debug(LogCategory.NATIVE) { "Launch Proxy Webauth for $url" }
        try {
            webAuthLauncher.startProxyAuthentication(context, url)
        } catch (e: Exception) {
            // The receiver is removed before the exception is rethrown, so a failed launch
            // propagates out of authenticate with nothing left registered.
            broadcastManager.unregisterReceiver(context, authReceiver)
            throw e
        }
    }
}
