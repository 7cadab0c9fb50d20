/*
 * Turns a browser-based sign-in into one suspend call. authenticate passes its arguments unchanged
 * to authenticateViaBroadcast. That method registers an AuthReceiver on the LocalBroadcaster, asks
 * the WebAuthLauncher to start the web flow, and suspends until the receiver's callback answers.
 * The callback turns the broadcast into an AuthError or an AuthData, resumes the caller and
 * removes the receiver.
 */
package com.vallalor.auth2

import android.content.Context
import com.vallalor.auth.AuthData
import com.vallalor.auth.AuthError
import com.vallalor.auth.AuthResult
import com.vallalor.auth.TableauException
import com.vallalor.auth.broadcast.AuthReceiver
import com.vallalor.auth.broadcast.LocalBroadcaster
import com.vallalor.auth.broadcast.ReceiverCallback
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.tableauauth.webauth.WebAuthLauncher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class DirectAuthenticator(
    private val broadcastManager: LocalBroadcaster,
    private val webAuthLauncher: WebAuthLauncher
) {

    /**
     * Adds no logic of its own, so any exception from the launcher propagates out of this call.
     */
    suspend fun authenticate(
        url: String,
        siteName: String?,
        context: Context,
        useUncls: Boolean
    ): AuthResult = authenticateViaBroadcast(url, siteName, context, useUncls)

    // Suspends until the web auth result is broadcast back, then unregisters the receiver.
    internal suspend fun authenticateViaBroadcast(
        url: String,
        siteName: String?,
        context: Context,
        useUncls: Boolean
    ): AuthResult = suspendCancellableCoroutine { continuation ->
        val authReceiver = AuthReceiver(object : ReceiverCallback {
            // This siteName parameter shadows the caller's nullable argument, so a successful
            // AuthData holds the non-null site name taken from the broadcast.
            override fun onResult(
                receiver: AuthReceiver,
                effectiveUrl: String,
                siteName: String,
                error: TableauException?
            ) {
                if (error != null) {
                    Logger.debug(LogCategory.NATIVE) { "Authenticate failed with error: $error" }
                    continuation.resume(AuthError.fromException(error))
                } else {
                    Logger.debug(LogCategory.NATIVE) { "Authenticate succeed returning auth data to caller" }
                    continuation.resume(AuthData(effectiveUrl, "", arrayOf(), siteName, null))
                }
                // This runs after resuming on both branches, so the receiver is removed once it
                // has delivered a result.
                broadcastManager.unregisterReceiver(context, receiver)
            }
        })

        // Registration comes before the launch so that an early result broadcast is still
        // received. A cancelled sign-in or a failed launch removes the receiver again.
        broadcastManager.registerReceiver(context, authReceiver, AuthReceiver.actionKey)
        // If the waiting coroutine is cancelled before any broadcast arrives, this handler
        // unregisters the receiver so no callback runs for an abandoned call.
        continuation.invokeOnCancellation { broadcastManager.unregisterReceiver(context, authReceiver) }
        try {
            webAuthLauncher.startAuthentication(context, url, siteName, useUncls)
        } catch (e: Exception) {
            // The receiver is removed before rethrowing, so a failed launch leaves no listener
            // behind and the exception surfaces from the suspend call.
            broadcastManager.unregisterReceiver(context, authReceiver)
            throw e
        }
    }
}
