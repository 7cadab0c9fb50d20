/*
 * Runs the One Api web sign-in as a suspend call. normalizeAndAuthenticate first passes the raw
 * server URL through TrustedHosts.checker. If that throws, it returns an INVALID_URL AuthError;
 * otherwise it hands the normalized URL as a string to authenticate. authenticate registers an
 * AuthReceiver, starts the flow through startOneApiAuthentication and suspends until the broadcast
 * result arrives.
 */
package com.vallalor.auth2

import android.content.Context
import com.vallalor.auth.AuthData
import com.vallalor.auth.AuthError
import com.vallalor.auth.AuthResult
import com.vallalor.auth.ErrorCode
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

internal class OneApiAuthenticator(
    private val broadcastManager: LocalBroadcaster,
    private val webAuthLauncher: WebAuthLauncher
) {

    // Normalizes the server URL before starting the authentication.
    suspend fun normalizeAndAuthenticate(
        rawUrl: String,
        siteName: String?,
        context: Context,
        useUncls: Boolean
    ): AuthResult {
        // Any exception from normalization is caught and returned as a value, so nothing is
        // registered or launched for a URL that failed to normalize. If the exception has no
        // message, the text reads "null" after the colon.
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

        // Only the normalized form, not rawUrl, reaches the launcher.
        return authenticate(httpUrl.toString(), siteName, context, useUncls)
    }

    // Suspends until the web auth result is broadcast back, then unregisters the receiver.
    internal suspend fun authenticate(
        url: String,
        siteName: String?,
        context: Context,
        useUncls: Boolean
    ): AuthResult = suspendCancellableCoroutine { continuation ->
        val authReceiver = AuthReceiver(object : ReceiverCallback {
            // This siteName parameter shadows the caller's nullable argument, so a successful
            // AuthData holds the non-null site name taken from the broadcast rather than the one
            // passed in.
            override fun onResult(
                receiver: AuthReceiver,
                effectiveUrl: String,
                siteName: String,
                error: TableauException?
            ) {
                if (error != null) {
                    Logger.debug(LogCategory.NATIVE) { "One Api Authenticate failed with error: $error" }
                    continuation.resume(AuthError.fromException(error))
                } else {
                    Logger.debug(LogCategory.NATIVE) { "One Api Authenticate succeed returning auth data to caller" }
                    continuation.resume(AuthData(effectiveUrl, "", arrayOf(), siteName, null))
                }
                // Runs after either resume, so the receiver is removed as soon as it has answered.
                broadcastManager.unregisterReceiver(context, receiver)
            }
        })

        // The receiver is registered before the launch so that a quick result broadcast still
        // finds a listener. A cancelled sign-in or a failed launch removes it again.
        broadcastManager.registerReceiver(context, authReceiver, AuthReceiver.actionKey)
        // Cancelling the waiting coroutine before a broadcast arrives unregisters the receiver, so
        // no callback runs for an abandoned sign-in.
        continuation.invokeOnCancellation { broadcastManager.unregisterReceiver(context, authReceiver) }
        try {
            webAuthLauncher.startOneApiAuthentication(context, url, siteName, useUncls)
        } catch (e: Exception) {
            // A launch that throws leaves no receiver registered. The rethrown exception escapes
            // both authenticate and normalizeAndAuthenticate, because the latter only catches
            // normalization errors.
            broadcastManager.unregisterReceiver(context, authReceiver)
            throw e
        }
    }
}
