package com.vallalor.tableauauth.webauth

import android.content.Context
import android.content.Intent
import com.vallalor.auth.AuthMethod
import com.vallalor.auth.BuildConfig
import com.vallalor.auth.TableauAuth

/**
 * Every launch goes through createIntent, so the server URI extra is always set.
 */
open class WebAuthLauncher {
    /**
     * Initiates Proxy Server Authentication flow
     *
     * @param context context used to start the activity.
     * @param serverUri the URI of the server to authenticate with.
     */
    open fun startProxyAuthentication(context: Context, serverUri: String) {
        // The proxy flow sends no site ID or uncls extra, only the strategy.
        val intent = createIntent(context, serverUri)
        intent.putExtra(TableauAuth.webauthStrategyKey, AuthMethod.ProxyServerAuthentication)
        context.startActivity(intent)
    }

    /**
     * This method launches [WebAuthActivity] which in turn handles
     * the web authentication with the server
     *
     * @param context context used to start the activity.
     * @param serverUri the URI of the server to authenticate with.
     * @param siteId optional value indicating with which site to be explicitly logged in into
     */
    open fun startAuthentication(context: Context, serverUri: String, siteId: String?, useUncls: Boolean) {
        // No strategy extra is added here, unlike the OneApi and proxy launches.
        val intent = createIntent(context, serverUri)
        intent.apply {
            // A null siteId leaves the extra absent rather than storing null.
            if (siteId != null) {
                putExtra(TableauAuth.siteIdKey, siteId)
            }
            putExtra(TableauAuth.useUnclsBooleanKey, useUncls)
        }
        context.startActivity(intent)
    }

    /**
     * This method launches [WebAuthActivity] which in turn handles
     * the web authentication with the server.
     *
     * Unlike the startAuthentication method we pass the OneApi
     * authentication method as an extra info to the intent
     *
     * @param context context used to start the activity.
     * @param serverUri the URI of the server to authenticate with.
     * @param siteId optional value indicating with which site to be explicitly logged in into
     */
    open fun startOneApiAuthentication(context: Context, serverUri: String, siteId: String?, useUncls: Boolean) {
        val intent = createIntent(context, serverUri)
        intent.apply {
            // The OneApi strategy extra is what tells this launch apart from startAuthentication.
            putExtra(TableauAuth.webauthStrategyKey, AuthMethod.OneApiAuthentication)
            if (siteId != null) {
                putExtra(TableauAuth.siteIdKey, siteId)
            }
            putExtra(TableauAuth.useUnclsBooleanKey, useUncls)
        }
        context.startActivity(intent)
    }

    private fun createIntent(context: Context, serverUri: String): Intent {
        val intent = Intent(context, WebAuthActivity::class.java).apply {
            putExtra(TableauAuth.serverUriKey, serverUri)
        }

        // Only nightlyTest adds NEW_TASK. Android needs that flag when the context is not an
        // Activity, so other builds need an Activity context.
        if (BuildConfig.BUILD_TYPE == "nightlyTest") {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return intent
    }
}
