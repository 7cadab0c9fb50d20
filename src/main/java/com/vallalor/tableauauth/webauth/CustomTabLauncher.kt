/*
 * Asks the policy to turn a web view URL into its sign-in URL, then opens that URL in a Custom Tab
 * with the page title shown.
 */
package com.vallalor.tableauauth.webauth

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.vallalor.tableauauth.webauth.signin.WebAuthUrlPolicy
import okhttp3.HttpUrl

/**
 * Opens the sign-in URL that the authenticator builds from a web view URL
 */
internal class CustomTabLauncher(private val authenticator: WebAuthUrlPolicy, private val context: Context) {

    fun openInCustomTab(webViewUrl: HttpUrl) {
        val authenticationUrl = authenticator.buildRequireSignInUrl(webViewUrl)
        val builder = CustomTabsIntent.Builder()
        builder.setShowTitle(true)
        // The okhttp HttpUrl is converted to an Android Uri through its string form.
        builder.build().launchUrl(context, Uri.parse(authenticationUrl.toString()))
    }
}
