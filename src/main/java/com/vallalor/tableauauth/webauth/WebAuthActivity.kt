/*
 * Hosts a web sign-in. onCreate reads the server URI and auth method from the intent, normalizes
 * the URI and builds one AuthNavigator: OneApiAuthFlow, ProxyAuthenticator or WebAuthFlow. It then
 * waits for that navigator to complete in a background coroutine. The navigator drives the screen
 * back through FragmentCallbacks, swapping fragments into the activity layout, and reports its
 * outcome through AuthCompletionListener. The cancel paths, onCreate failures and a finishing
 * destroy call that same onAuthCompletionReceived. On the main thread it broadcasts the result
 * locally and then finishes the activity, with authCompleted ensuring only the first report is
 * broadcast.
 */
package com.vallalor.tableauauth.webauth

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.MenuIds
import com.vallalor.auth.R
import com.vallalor.auth.TableauAuth
import com.vallalor.auth.TableauException
import com.vallalor.auth.ViewIds
import com.vallalor.auth.AuthMethod
import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent
import com.vallalor.analytics.EventProperty
import com.vallalor.auth.broadcast.AuthReceiver
import com.vallalor.auth.broadcast.BroadcastData
import com.vallalor.auth.broadcast.LocalBroadcaster
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.auth.logging.LogCategory.WEBVIEW
import com.vallalor.auth.logging.Logger
import com.vallalor.tableauauth.webauth.session.AuthNavigator
import com.vallalor.tableauauth.webauth.session.OneApiAuthFlow
import com.vallalor.tableauauth.webauth.session.ProxyAuthenticator
import com.vallalor.tableauauth.webauth.session.WebAuthFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.Serializable
import okhttp3.HttpUrl

@TargetApi(VERSION_CODES.LOLLIPOP)
class WebAuthActivity : AppCompatActivity(), FragmentCallbacks, AuthCompletionListener {
    /**
     * Assigned only in onCreate after the URI normalizes. It stays uninitialized when the URI is
     * missing or invalid, and also while super.onCreate restores fragments on recreation.
     */
    private lateinit var webAuthController: AuthNavigator
    /**
     * Delivers the auth result to AuthReceiver listeners through broadcastAuthResult.
     */
    private val eventBus = LocalBroadcaster()
    private var serverUrl: HttpUrl? = null
    /**
     * Remembered when the cancel action is chosen so cancelAuth can disable it; it stays null
     * until then, so a back press alone disables nothing.
     */
    private var cancelMenuItem: MenuItem? = null
    /**
     * Set by the first onAuthCompletionReceived; every later call returns early. It is read and
     * written only inside runOnUiThread blocks.
     */
    private var authCompleted = false

    override fun onDestroy() {
        Logger.debug(WEBVIEW) {
            "Handling activity lifecycle onDestroy"
        }

        // A final destroy reports APPLICATION_CANCELED. If a result was already broadcast,
        // authCompleted turns this into a no-op. A configuration-change destroy has isFinishing
        // false and reports nothing.
        if (isFinishing) {
            onAuthCompletionReceived(
                "",
                "",
                TableauException(
                    ErrorCode.APPLICATION_CANCELED,
                    "Application called cancel auth"
                )
            )
        }

        super.onDestroy()
    }

    override fun onAttachFragment(fragment: Fragment) {
        Logger.debug(WEBVIEW) {
            "Attaching fragment serverUrl:$serverUrl type:${fragment?.javaClass?.name}"
        }

        super.onAttachFragment(fragment)

        // Restored fragments attach during super.onCreate, before webAuthController is assigned,
        // so the isInitialized checks avoid an uninitialized-property exception. Auth fragments go
        // to the navigator as screens; any other fragment goes through openFragment.
        if (fragment is BaseWebAuthFragment) {
            if (::webAuthController.isInitialized) {
                webAuthController.openScreen(fragment)
            } else {
                Logger.debug(WEBVIEW) {
                    "Cannot attach fragment to uninitialized controller. This could be due to the activity being recreated."
                }
            }
        } else if (fragment != null) {
            if (::webAuthController.isInitialized) {
                webAuthController.openFragment(fragment)
            } else {
                Logger.debug(WEBVIEW) {
                    "Cannot attach (generic) fragment to uninitialized controller. This could be due to the activity being recreated."
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        Logger.debug(WEBVIEW) {
            "Receiving new intent with data: ${intent?.data}"
        }

        // The new intent's data URI is passed to the navigator, and an intent without data is
        // ignored.
        intent?.data?.let { webAuthController.openUri(it) }

        super.onNewIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.debug(WEBVIEW) {
            "Handling activity lifecycle onConfigurationChanged"
        }

        super.onConfigurationChanged(newConfig)
    }

    /**
     * Back never pops the back stack; it goes through cancelAuth, where the top auth fragment may
     * take over the cancellation.
     */
    override fun onBackPressed() {
        cancelAuth()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // isInMultiWindowMode exists only from API 24, so older devices log "unknown".
        val isMultiWindowMode = if (VERSION.SDK_INT >= VERSION_CODES.N) {
            isInMultiWindowMode.toString()
        } else {
            "unknown"
        }

        // Analytics fire on a fresh start, or on a recreation while in multi-window mode; other
        // recreations are not tracked.
        if (savedInstanceState == null || isMultiWindowMode == "true") {
            val properties = mapOf(
                Pair(EventProperty.TYPE.desc, WebAuthActivity::class.java.name),
                Pair(EventProperty.STATUS.desc, "onCreate"),
                Pair(EventProperty.DATA1.desc, "savedInstanceState:${savedInstanceState != null}"),
                Pair(EventProperty.DATA2.desc, "isInMultiWindowMode:${isMultiWindowMode}")
            )

            Analytics.trackEventWithProperties(AuthEvent.ENTITY_EVENTS.desc, properties)
        }

        setContentView(R.layout.activity_web_auth)

        val serverUri = intent.getStringExtra(TableauAuth.serverUriKey)
        if (serverUri != null) {
            val useUncls = intent.getBooleanExtra(TableauAuth.useUnclsBooleanKey, false)
            // A URI that fails normalization reports INVALID_URL and leaves serverUrl null, so no
            // controller is built and the activity finishes through onAuthCompletionReceived.
            serverUrl = try {
                TrustedHosts.checker.normalize(serverUri)
            } catch (e: Exception) {
                onAuthCompletionReceived(
                    serverUri,
                    null,
                    TableauException(
                        ErrorCode.INVALID_URL,
                        "Normalizing the server uri failed with error: ${e.message}"
                    )
                )
                null
            }

            serverUrl?.let { url ->
                val authMethod = intent.getSerializableExtra(TableauAuth.webauthStrategyKey) as AuthMethod?
                    ?: AuthMethod.TableauServerAuthentication

                webAuthController = when (authMethod) {
                    AuthMethod.OneApiAuthentication -> {
                        val siteId = intent.getStringExtra(TableauAuth.siteIdKey)
                        OneApiAuthFlow(url, siteId, this, this, useUncls)
                    }
                    AuthMethod.ProxyServerAuthentication -> {
                        // The proxy flow receives no site id and no useUncls flag.
                        ProxyAuthenticator(url, this, this)
                    }
                    else -> {
                        val siteId = intent.getStringExtra(TableauAuth.siteIdKey)
                        WebAuthFlow(url, siteId, this, this, useUncls)
                    }
                }

                @Suppress("OPT_IN_USAGE")
                GlobalScope.launch(Dispatchers.Default) {
                    webAuthController.awaitCompletion()
                }
            }

            if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
                // Remote WebView debugging is enabled only for debuggable builds on API 19 and
                // above.
                if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                    WebView.setWebContentsDebuggingEnabled(true)
                }
            }
        } else {
            // if we don't have a server url, just complete the completionListener with an error
            onAuthCompletionReceived(
                "",
                "",
                TableauException(
                    ErrorCode.UNEXPECTED_SERVER_RESPONSE,
                    "Unexpected error: host url not found"
                )
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(MenuIds.web_auth_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the cancel action is handled here; any other item falls through to the superclass.
        if (item?.itemId == ViewIds.action_cancel) {
            cancelMenuItem = item
            cancelAuth()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun cancelAuth() {
        cancelMenuItem?.let { it.isEnabled = false }
        val fragments = supportFragmentManager.fragments
        // Only the last fragment in the manager's list is asked. If it is a BaseWebAuthFragment
        // and returns true, it owns the cancellation and a later completion is expected. With no
        // fragments or a non-auth fragment last, USER_CANCELED is reported at once.
        if (fragments.size > 0 && fragments.last() is BaseWebAuthFragment) {
            val fragment = fragments.last() as BaseWebAuthFragment
            // the activity completes the auth only when the fragment did not handle the cancellation
            if (!fragment.cancelAuthentication()) {
                onAuthCompletionReceived(
                    "",
                    "",
                    TableauException(
                        ErrorCode.USER_CANCELED,
                        getString(R.string.user_canceled)
                    )
                )
            }
        } else {
            onAuthCompletionReceived(
                "",
                "",
                TableauException(
                    ErrorCode.USER_CANCELED,
                    getString(R.string.user_canceled)
                )
            )
        }
    }

    /**
     * Wrapped in runOnUiThread so authCompleted and finish are touched only on the main thread. A
     * call made already on the main thread, such as from onDestroy, runs immediately.
     */
    override fun onAuthCompletionReceived(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException?
    ) = runOnUiThread {
        // The flows report from their own threads; results and fragment changes run on the main thread.
        // Handle only the first call to this method.
        if (authCompleted) {
            return@runOnUiThread
        }

        authCompleted = true
        broadcastAuthResult(effectiveUrl, siteName, error)

        // Skips finish when the activity is already finishing, as when called from onDestroy.
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * Replaces whatever occupies the auth container with the given fragment, and does nothing once
     * the activity is finishing. When the new fragment attaches, onAttachFragment hands it to the
     * navigator.
     */
    override fun onFragmentAttached(destFragment: Fragment) = runOnUiThread {
        if (!isFinishing) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(ViewIds.webauth_activity_Layout, destFragment)
            transaction.commit()
        }
    }

    /**
     * Clears the auth container when the navigator's session ends but leaves the activity open; an
     * empty container is left as is.
     */
    override fun onSessionEnded() = runOnUiThread {
        if (!isFinishing) {
            val fragment = supportFragmentManager.findFragmentById(ViewIds.webauth_activity_Layout)
            fragment?.let {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(it)
                transaction.commit()
            }
        }
    }

    private fun broadcastAuthResult(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException?
    ) {
        // A missing key means no site name or no error. The effective URL key is always present,
        // though it is empty on every cancel path.
        val broadcastData: MutableMap<String, Serializable> = HashMap()
        broadcastData[AuthReceiver.effectiveUrlKey] = effectiveUrl
        siteName?.let {
            broadcastData[AuthReceiver.siteNameKey] = siteName
        }
        error?.let {
            broadcastData[AuthReceiver.errorKey] = error
        }

        val message = BroadcastData(AuthReceiver.actionKey, broadcastData)

        Logger.debug(WEBVIEW) {
            "Broadcasting auth has completed!"
        }
        // Sent through LocalBroadcaster under AuthReceiver.actionKey.
        eventBus.sendBroadcast(this, message)
    }
}
