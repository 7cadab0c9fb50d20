/*
 * Contract between the WebView layer and its host. Load errors, client-certificate and HTTP-auth
 * requests, auth errors and navigation are reported through these methods, while hostContext
 * supplies a Context that may be null.
 */
package com.vallalor.tableauauth.webauth

import android.content.Context
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import com.vallalor.auth.TableauException

interface WebAuthCallbacks {
    fun dismissDialog()
    fun onReceivedError(errorCode: Int, errorDesc: String?)
    fun onClientCertRequest(request: ClientCertRequest)
    fun onHttpAuthRequest(handler: HttpAuthHandler)
    fun onAuthError(errorMessage: TableauException)
    fun onNavigationRequest(effectiveHost: EffectiveHost)
    fun handleBackPressed(showSpinner: Boolean): Boolean

    val hostContext: Context?
}
