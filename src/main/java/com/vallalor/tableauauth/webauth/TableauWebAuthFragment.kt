/*
 * Runs a web view that signs a user in to a server, taking its options from the arguments Bundle
 * that newInstance writes. onAttach copies those arguments into fields. onViewCreated uses them to
 * pick a sign-in policy, stores it in webAuth and hands it to a WebAuthWebViewClient; for older
 * API versions it also adjusts zoom settings. finishAuth logs the result and reports it to the
 * auth completion listener, with or without an error. handleAuthUrl loads a callback URI into the
 * web view, but only while the PKCE policy is active.
 */
package com.vallalor.tableauauth.webauth

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauAuth
import com.vallalor.auth.R
import com.vallalor.auth.TableauException
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.tableauauth.webauth.signin.SamlSignInPolicy
import com.vallalor.tableauauth.webauth.signin.SignInPolicy
import com.vallalor.tableauauth.webauth.signin.SiteSelectionPolicy
import com.vallalor.tableauauth.webauth.signin.WebAuthUrlPolicy

/**
 * Bundle keys for the three PKCE paths. newInstance writes them and onAttach reads them back.
 */
private const val PKCE_GENERATE_CODE_URL_PATH =
    "com.vallalor.tableauauth.webauth.TableauWebAuthFragment.PKCE_GENERATE_CODE_URL_PATH"
private const val PKCE_LOGIN_BROWSER_URL_PATH =
    "com.vallalor.tableauauth.webauth.TableauWebAuthFragment.PKCE_LOGIN_BROWSER_URL_PATH"
private const val PKCE_LOGIN_URL_PATH =
    "com.vallalor.tableauauth.webauth.TableauWebAuthFragment.PKCE_LOGIN_URL_PATH"

class TableauWebAuthFragment : BaseWebAuthFragment() {
    /**
     * These fields are filled from the arguments in onAttach. If the fragment has no arguments,
     * all of them keep these defaults.
     */
    private var siteId: String? = null
    private var apiVersion: String? = null
    private var promptForSite = false
    private var useUncls = false
    private var pkceGenerateCodeUrlPath: String? = null
    private var pkceLoginBrowserUrlPath: String? = null
    private var pkceLoginUrlPath: String? = null

    /**
     * PKCE is chosen only when useUncls is set and all three paths are present. If any path is
     * missing, onViewCreated falls through to its next choice.
     */
    private fun hasPkceUrls(): Boolean {
        return useUncls &&
                pkceGenerateCodeUrlPath != null &&
                pkceLoginBrowserUrlPath != null &&
                pkceLoginUrlPath != null
    }

    /**
     * Does nothing unless webAuth is a WebAuthUrlPolicy. It also loads nothing when
     * resolveCallbackUrl returns null.
     */
    fun handleAuthUrl(authUrl: Uri) {
        Logger.debug(LogCategory.WEBVIEW) {
            "being asked to handle auth url with scheme: ${authUrl.scheme} path: ${authUrl.authority}"
        }
        (webAuth as? WebAuthUrlPolicy)?.let {
            val webAddress = it.resolveCallbackUrl(authUrl)
            if (webAddress != null) {
                webView.loadUrl(webAddress.toString())
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            siteId = it.getString(TableauAuth.siteIdKey)
            apiVersion = it.getString(TableauAuth.apiVersionKey)
            promptForSite = it.getBoolean(TableauAuth.promptForSiteKey)
            pkceGenerateCodeUrlPath = it.getString(PKCE_GENERATE_CODE_URL_PATH)
            pkceLoginBrowserUrlPath = it.getString(PKCE_LOGIN_BROWSER_URL_PATH)
            pkceLoginUrlPath = it.getString(PKCE_LOGIN_URL_PATH)
            useUncls = it.getBoolean(TableauAuth.useUnclsBooleanKey)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tableau_web_auth, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Swaps in a plain WebViewClient, so later page events no longer reach the
        // WebAuthWebViewClient that holds this fragment and its policy.
        webView.webViewClient = WebViewClient()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The checks run in order: site selection wins over PKCE, PKCE over SAML for trusted
        // hosts, and plain sign-in is the fallback.
        val authenticator = if (promptForSite) {
            SiteSelectionPolicy(hostUrl, useUncls)
        } else if (hasPkceUrls()) {
            // The !! assertions hold because hasPkceUrls has just checked all three paths for
            // null.
            WebAuthUrlPolicy(hostUrl, siteId, pkceGenerateCodeUrlPath!!, pkceLoginBrowserUrlPath!!, pkceLoginUrlPath!!)
        } else if (TrustedHosts.checker.isTrusted(hostUrl)) {
            SamlSignInPolicy(hostUrl, siteId)
        } else {
            SignInPolicy(hostUrl, siteId)
        }
        // webAuth must be set before the client below is built, because the client receives it and
        // finishAuth reads it.
        webAuth = authenticator

        Logger.info(LogCategory.WEBVIEW) { "***** webAuth is of type ${webAuth.javaClass.name}" }

        webView.webViewClient = WebAuthWebViewClient(this, webAuth)
        // If apiVersion is missing, sign-in ends at once with UNEXPECTED_SERVER_RESPONSE and an
        // empty URL. The web view client is already attached by then.
        if (apiVersion != null) {
            // For example, "2.19" turns on overview mode, wide viewport and pinch zoom with the
            // on-screen buttons hidden, while "2.20" leaves the defaults.
            if (isOlderApiVersion(apiVersion)) {
                webView.settings.loadWithOverviewMode = true
                webView.settings.useWideViewPort = true
                webView.settings.builtInZoomControls = true
                webView.settings.displayZoomControls = false
            }
        } else {
            finishAuth("", "", TableauException(
                ErrorCode.UNEXPECTED_SERVER_RESPONSE,
                "Unexpected error: mobile api version not found"
            ))
        }
    }

    /**
     * Logs the login type first and then makes exactly one completion call: the error form when
     * error is non-null, otherwise the success form, which also logs siteId.
     */
    override fun finishAuth(effectiveUrl: String, siteName: String?, error: TableauException?) {
        // Make sure we log the proper type of auth type used for this log in
        logLoginType(webAuth.hostInfo, isLoaded)

        error?.let {
            logAuthCompletion(effectiveUrl, webAuth.hostInfo, webAuth.javaClass.name, it)
            getAuthCompletionListener().onAuthCompletionReceived(effectiveUrl, siteName, it)
        } ?: run {
            logAuthSuccess(effectiveUrl, siteId, webAuth.hostInfo, webAuth.javaClass.name)
            getAuthCompletionListener().onAuthCompletionReceived(effectiveUrl, siteName)
        }
    }

    /**
     * "2.19" and "1.30" give true, and "2.20" gives false. A version with no minor part or a
     * non-numeric part falls back to true.
     */
    private fun isOlderApiVersion(apiVersion: String?): Boolean {
        try {
            // The only caller checks apiVersion for null first, so the !! holds on that path.
            val version = apiVersion!!.split(".")
            // Parts are compared as numbers: "2.5" gives minor 5 < 20 and returns true, "3.0"
            // gives major 3 and returns false, and "2.20.1" ignores its third part.
            val major = version[0].toInt()
            val minor = version[1].toInt()
            // Versions older than API 2.20 get the overview and zoom settings
            return major < 2 || major <= 2 && minor < 20
        } catch (ex: IndexOutOfBoundsException) {
        } catch (ex: NumberFormatException) {
        }
        // Reached only when the version split was too short or a part was not a number.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Puts every parameter into the arguments Bundle so onAttach can restore it when the
         * fragment is recreated. hostUrl goes under serverUriKey and is not read back in onAttach.
         */
        @JvmStatic
        fun newInstance(
            hostUrl: String, siteId: String?, apiVersion: String?,
            promptForSite: Boolean = false, useUncls: Boolean = false,
            pkceGenerateCodeUrlPath: String? = null, pkceLoginBrowserUrlPath: String? = null,
            pkceLoginUrlPath: String? = null
        ) =
            TableauWebAuthFragment().apply {
                Logger.debug(LogCategory.WEBVIEW) { "Creating TableauWebAuthFragment with uncls=$useUncls" }
                arguments = Bundle().apply {
                    putString(TableauAuth.serverUriKey, hostUrl)
                    putString(TableauAuth.siteIdKey, siteId)
                    putString(TableauAuth.apiVersionKey, apiVersion)
                    putBoolean(TableauAuth.promptForSiteKey, promptForSite)
                    putString(PKCE_GENERATE_CODE_URL_PATH, pkceGenerateCodeUrlPath)
                    putString(PKCE_LOGIN_BROWSER_URL_PATH, pkceLoginBrowserUrlPath)
                    putString(PKCE_LOGIN_URL_PATH, pkceLoginUrlPath)
                    putBoolean(TableauAuth.useUnclsBooleanKey, useUncls)
                }
            }
    }
}
