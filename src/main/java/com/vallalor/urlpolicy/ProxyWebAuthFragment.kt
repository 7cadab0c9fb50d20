/*
 * Web login screen. It inflates its layout, attaches a WebAuthWebViewClient bound to a
 * SiteUrlPolicy for hostUrl, and reports how the flow ended to the auth completion listener.
 * newInstance stores the host URL in the arguments bundle under the server URI key.
 */
package com.vallalor.urlpolicy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import com.vallalor.auth.R
import com.vallalor.auth.TableauAuth
import com.vallalor.auth.TableauException
import com.vallalor.tableauauth.webauth.BaseWebAuthFragment
import com.vallalor.tableauauth.webauth.WebAuthWebViewClient

class ProxyWebAuthFragment : BaseWebAuthFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_proxy_web_auth, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Swaps in a plain WebViewClient so the web view stops calling the client that holds this
        // fragment once the fragment is destroyed.
        webView.webViewClient = WebViewClient()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webAuth = SiteUrlPolicy(hostUrl, null)
        // webAuth must be assigned on the line above, because the client receives it when it is
        // constructed.
        webView.webViewClient = WebAuthWebViewClient(this, webAuth)
    }

    override fun finishAuth(
        effectiveUrl: String,
        siteName: String?,
        error: TableauException?) {
        // The login type is logged for both outcomes, before the listener is told.
        logLoginType(webAuth.hostInfo, isLoaded)

        if (error != null) {
            logAuthCompletion(effectiveUrl, webAuth.hostInfo, webAuth.javaClass.name, error)
            // The error goes to the listener with the URL and site name; the success branch below
            // uses the overload that takes no error.
            getAuthCompletionListener().onAuthCompletionReceived(effectiveUrl, siteName, error)
        } else {
            logAuthSuccess(effectiveUrl, null, webAuth.hostInfo, webAuth.javaClass.name)
            getAuthCompletionListener().onAuthCompletionReceived(effectiveUrl, siteName)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(hostUrl: String?): ProxyWebAuthFragment {
            val fragment = ProxyWebAuthFragment()
            val args = Bundle()
            // putString accepts a null hostUrl, which leaves the key mapped to null.
            args.putString(TableauAuth.serverUriKey, hostUrl)
            fragment.arguments = args
            return fragment
        }
    }

    private var cachedViews: HashMap<Any?, Any?>? = null

    fun clearCache() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties cachedViews when the view goes away; nothing happens while it is null.
        clearCache()
    }
}
