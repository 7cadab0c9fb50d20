/*
 * Hosts a WebView sign-in flow inside a fragment and reports the outcome through the abstract
 * finishAuth. onViewCreated configures the WebView: JavaScript, DOM storage, an extended user
 * agent, multiple windows handled by ExternalLinkChromeClient, and third-party cookies.
 * onActivityCreated then restores the saved WebView state or loads webAuth.baseUrl. The
 * WebAuthCallbacks methods drive the rest: navigation results either finish auth or reload, HTTP
 * auth challenges show a CredentialDialogFragment, and client certificate requests go through the
 * KeyChain picker. Load errors are recorded for later cancel reports, and the protected log
 * helpers send the matching analytics events.
 */
package com.vallalor.tableauauth.webauth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.Cookie
import okhttp3.HttpUrl

import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent
import com.vallalor.analytics.EventProperty
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.R
import com.vallalor.auth.TableauAuth
import com.vallalor.auth.TableauException
import com.vallalor.auth.ViewIds
import com.vallalor.auth.WebViewLoadException
import com.vallalor.auth.info.AuthType
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.cookies.SharedCookies
import com.vallalor.http.redirect.UserAgent
import com.vallalor.http.redirect.origin
import com.vallalor.urlpolicy.SiteUrlPolicy

/**
 * Base implementation for the fragment which handles webview sign-in
 */
abstract class BaseWebAuthFragment : Fragment(), WebAuthCallbacks {

  /**
   * A boolean representing if the view has been loaded
   */
  protected val isLoaded: Boolean
    get() = loaded

  /**
   * the [WebAuthSession] to coordinate the authentication
   */
  protected lateinit var webAuth: WebAuthSession

  /**
   * a listener to listen to when auth is completed
   */
  private var authCompletionListener: AuthCompletionListener? = null

  /**
   * The webView to perform authentication on
   */
  protected lateinit var webView: WebView

  /**
   * A listener to be called when a credential is supplied or cancelled in a CredentialDialog
   */
  protected lateinit var credentialDialogListener: CredentialDialogListener

  /**
   * The progress bar to be shown before a webView is loaded
   */
  protected lateinit var progressBar: ProgressBar

  /**
   * A boolean representing if a view has been loaded for the first time
   */
  private var loaded = false

  /**
   * Error code in case webview failed to load. 0 implies no error
   */
  protected var webViewLoadErrorCode = 0
    /**
     * Only onReceivedError writes this, and cancelAuthentication reads it to decide whether a
     * WebViewLoadException is attached.
     */
    private set

  /**
   * Error description in case webview failed to load. "none" implies no error
   */
  protected var webViewLoadErrorDescription = "none"
    /**
     * Overwritten only when onReceivedError gets a non-null description, so it can keep "none"
     * even while the code is non-zero.
     */
    private set

  /**
   * the HttpUrl for the Host
   */
  protected lateinit var hostUrl: HttpUrl

  /**
   * Gives the WebAuthCallbacks side the fragment's context, which is null while the fragment is
   * detached.
   */
  override val hostContext: Context?
    get() = context

  /**
   * Cookie names that countAuthCookies treats as evidence of a signed-in session; any other cookie
   * for the host is ignored.
   */
  private val authCookieNames = setOf("workgroup_session_id", "XSRF-TOKEN", "tableau_access_token")

  /**
   * Cancels the authentication process.
   * @return True, if cancelled. False if no completion listener is set
   */
  fun cancelAuthentication(): Boolean {
    // With no listener there is nothing to report to, so no finishAuth call is made and false
    // tells the caller nothing was cancelled.
    if (this.authCompletionListener == null) {
      return false
    }

    // An error already held by the session takes priority and becomes the cause of the
    // USER_CANCELED exception.
    val authError = webAuth.error
    if (authError != null) {
      finishAuth("", "", TableauException(ErrorCode.USER_CANCELED, getString(R.string.user_canceled), authError))
    } else {
      // A non-zero code means a page failed to load. For example, after onReceivedError(5,
      // "timeout") the cause is WebViewLoadException(5, "timeout", hostUrl), and with code 0 the
      // cause is null.
      val errorDetail = if (webViewLoadErrorCode != 0) webViewLoadErrorDescription else null
      val failingUrl = if (errorDetail != null) hostUrl.toString() else null
      val extra = if (errorDetail != null) WebViewLoadException(webViewLoadErrorCode, errorDetail, failingUrl) else null
      finishAuth(
        "",
        "",
        TableauException(ErrorCode.USER_CANCELED, getString(R.string.user_canceled), extra)
      )
    }
    return true
  }

  /**
   * Throws the same exception type Kotlin uses for unset lateinit properties, so subclasses fail
   * loudly if setAuthCompletionListener was never called.
   */
  protected fun getAuthCompletionListener(): AuthCompletionListener {
    return authCompletionListener
      ?: throw UninitializedPropertyAccessException("lateinit property authCompletionListener has not been initialized")
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Runs after onViewCreated has bound webView, and the subclass must have set webAuth by this
    // point.
    val activity = activity
    if (activity != null) {
      // restoreState returns null when the bundle holds no usable WebView state, so that case
      // falls through to a fresh load of the session's base URL.
      if (savedInstanceState?.let { webView.restoreState(it) } != null) {
        // The webview content is restored.
      } else {
        // new webView or the webview cannot be restored.
        webView.loadUrl(webAuth.baseUrl.toString())
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    val args = arguments
    if (args != null) {
      // The server URI comes from the fragment arguments; without arguments or this key, hostUrl
      // stays uninitialized.
      val url = args.getString(TableauAuth.serverUriKey)
      if (url != null) {
        // HttpUrl.parse returns null for a malformed string, and the !! then throws during attach.
        val httpUrl = HttpUrl.parse(url)
        hostUrl = httpUrl!!
      }
    }
  }

  override fun onPause() {
    super.onPause()
    // Forwards the fragment lifecycle so the WebView pauses and resumes with it.
    webView.onPause()
  }

  override fun onResume() {
    super.onResume()
    webView.onResume()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stores the WebView history in the bundle that onActivityCreated later passes to
    // restoreState.
    webView.saveState(outState)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Report analytics only if this view is being created for the first time
    if (savedInstanceState == null) {
      Analytics.trackEventWithProperties(AuthEvent.WEB_AUTH.desc, mapOf(EventProperty.STATUS.desc to "Started"))
    }
    // The layout must contain views with these ids, or the !! throws.
    webView = view.findViewById(ViewIds.webview)!!
    webView.settings.javaScriptEnabled = true
    // Appends an auth marker and the app variant to the platform user agent; trimEnd drops the
    // trailing space when the variant is empty.
    webView.settings.userAgentString = webView.settings.userAgentString.let {
      val tableauVariant = UserAgent.tableauVariant
      it + " TableauMobileAuth/0.0.1.590 ${tableauVariant}".trimEnd()
    }
    webView.settings.domStorageEnabled = true
    progressBar = view.findViewById(ViewIds.progress_cir)!!
    webView.settings.setSupportMultipleWindows(true) // Required for handling target=_blank
    // The chrome client turns those new-window requests into external browser intents instead of
    // new WebViews.
    webView.webChromeClient = ExternalLinkChromeClient()
    Logger.info(LogCategory.WEBVIEW) { "user-agent = ${webView.settings.userAgentString}" }

    val cookieManager = CookieManager.getInstance()
    // Cookies set by pages from other domains during sign-in are kept for this WebView.
    cookieManager.setAcceptThirdPartyCookies(webView, true)
  }

  /**
   * Called as child fragments attach; a CredentialDialogFragment is bound to the listener built by
   * the latest onHttpAuthRequest.
   */
  fun handleAttachedFragment(fragment: Fragment) {
    Logger.debug(LogCategory.WEBVIEW) { "Handling attaching fragment hostUrl:$hostUrl type:${fragment.javaClass.name}" }

    if (fragment is CredentialDialogFragment) {
      fragment.setDialogListener(credentialDialogListener)
    }
  }

  /**
   * Handles a navigation result
   */
  override fun onNavigationRequest(result: EffectiveHost) {
    // A session that is also a SiteUrlPolicy finishes with the full effective URL at once,
    // skipping the cookie check below.
    if (webAuth is SiteUrlPolicy) {
      finishAuth(result.effectiveHostUrl.toString(), result.effectiveHostName, null)
      return
    }
    val url = result.effectiveHostUrl
    Logger.debug(LogCategory.WEBVIEW) { "Checking cookies for $url" }
    // The auth cookies decide the outcome. For example, a workgroup_session_id plus an XSRF-TOKEN
    // gives 2 and finishes with the URL's origin, while 0 reloads the URL in the WebView so the
    // flow continues.
    val cookieCount = countAuthCookies(url)
    if (cookieCount < 1) {
      Logger.debug(LogCategory.WEBVIEW) { "No cookies found!!! Resuming webview to $url" }
      // resume the WebView Auth only if no cookies are found
      webView.loadUrl(url.toString())

    } else {
      finishAuth(url.origin(), result.effectiveHostName, null)
    }
  }

  /**
   * handles and propagates the authentication error back to the caller
   */
  override fun onAuthError(error: TableauException) {
    // An empty URL and site name mark a failed result, and the error is passed on to the subclass.
    finishAuth("", "", error)
  }

  /**
   * a handler to handle when a web resource reports and error
   */
  override fun onReceivedError(errorCode: Int, description: String?) {
    // Each error overwrites the previous code, so a cancel reports only the most recent one.
    webViewLoadErrorCode = errorCode
    if (description != null) {
      webViewLoadErrorDescription = description
    }
  }

  /**
   * Shows the spinner if requested and it is currently hidden. Always returns false.
   */
  override fun handleBackPressed(showSpinner: Boolean): Boolean {
    // Never consumes the back press; the return value is always false and the spinner is only
    // shown if it was gone.
    if (showSpinner) {
      if (progressBar.visibility == View.GONE) {
        Logger.debug(LogCategory.WEBVIEW) { "showSpinnerForFirstLoad: Showing spinner dialog" }
        progressBar.visibility = View.VISIBLE
      }
    }
    return false
  }

  override fun dismissDialog() {
    // Acts only when the spinner is visible, so repeated calls log once.
    if (progressBar.visibility == View.VISIBLE) {
      Logger.debug(LogCategory.WEBVIEW) { "dismissSpinnerWebViewFirstLoaded: Dismissing spinner dialog" }
      progressBar.visibility = View.GONE
    }
  }

  /**
   * Sets the authentication completion listener for the fragment
   * @param authCompletionListener The completion listener implementation
   */
  fun setAuthCompletionListener(authCompletionListener: AuthCompletionListener) {
    this.authCompletionListener = authCompletionListener
  }

  override fun onHttpAuthRequest(handler: HttpAuthHandler) {
    // Showing a dialog after the state is saved would throw from the fragment manager, so the
    // challenge is cancelled instead.
    if (isStateSaved) {
      Logger.debug(LogCategory.WEBVIEW) { "Responding to auth challenge with cancel as fragment state is saved" }
      handler.cancel()
      return
    }

    Logger.debug(LogCategory.WEBVIEW) { "Responding to auth challenge with dialog" }
    val fragment = CredentialDialogFragment()
    // Not cancelable, so the HttpAuthHandler is answered only through onCancel or onSignIn.
    fragment.isCancelable = false
    // Each challenge gets a new listener that captures this handler. It is assigned before show so
    // that handleAttachedFragment can pass it to the dialog as the dialog attaches.
    credentialDialogListener = object : CredentialDialogListener {
      override fun onCancel() {
        Logger.debug(LogCategory.WEBVIEW) { "handleAuthChallenge: user canceled credential dialog" }
        handler.cancel()
      }

      override fun onSignIn(username: String, password: String) {
        Logger.debug(LogCategory.WEBVIEW) { "handleAuthChallenge: user accepted credential dialog" }
        // Entering credentials marks the session's host info as SSPI before the handler retries
        // the request with them.
        webAuth.hostInfo = AuthType.SSPI
        handler.proceed(username, password)
      }
    }
    Logger.debug(LogCategory.WEBVIEW) { "handleAuthChallenge: showing credential dialog" }
    fragment.show(parentFragmentManager, "CredentialDialog")
  }

  /**
   * Reads the chosen certificate on Dispatchers.Default, off the main thread. Each of the three
   * branches ends with proceed or ignore, so the WebView's request gets an answer.
   */
  private fun launchClientCertJob(request: ClientCertRequest, alias: String): Job {
    return GlobalScope.launch(Dispatchers.Default) {
      // The fragment may have detached while the picker was open; with no context the request is
      // ignored.
      val context: Context? = getContext()
      if (context != null) {
        val certInfo: CertificateReaderResponse? = CertificateReader.readCertificate(context, alias)
        if (certInfo != null) {
          Logger.debug(LogCategory.WEBVIEW) { "handleClientCertRequest: responding with client certificate" }
          request.proceed(certInfo.privateKey, certInfo.certificateChain)
        } else {
          Logger.debug(LogCategory.WEBVIEW) { "handleClientCertRequest: failed to access selected certificate" }
          request.ignore()
        }
      } else {
        Logger.debug(LogCategory.WEBVIEW) { "handleClientCertRequest: context is null" }
        request.ignore()
      }
    }
  }

  override fun onClientCertRequest(request: ClientCertRequest) {
    // KeyChain passes a null alias when the user dismisses the picker without choosing, and that
    // case ignores the request.
    val callback = KeyChainAliasCallback { alias ->
      if (alias == null || launchClientCertJob(request, alias) == null) {
        Logger.debug(LogCategory.WEBVIEW) { "handleClientCertRequest: no alias selected" }
        request.ignore()
      }
    }
    Logger.debug(LogCategory.WEBVIEW) { "handleClientCertRequest: showing prompt dialog" }
    // The picker is tied to the activity and filtered by the key types, issuers, host and port
    // from the WebView's request; the final null preselects no alias.
    activity?.let {
      KeyChain.choosePrivateKeyAlias(
        it,
        callback,
        request.keyTypes,
        request.principals,
        request.host,
        request.port,
        null
      )
    }
  }

  /**
   * Counts the auth cookies stored for the given url
   */
  private fun countAuthCookies(url: HttpUrl): Int {
    // Each cookie is logged by name, domain and value length only, never by its value.
    val cookies: List<Cookie> = SharedCookies().getCookies(url)
    var count = 0
    cookies.forEach {
      val name = it.name()
      Logger.debug(LogCategory.WEBVIEW) { "Name=$name, Domain=${it.domain()}, Length=${it.value().length}" }

      // Matching names are counted once per cookie, so two XSRF-TOKEN cookies for different paths
      // give 2.
      if (authCookieNames.contains(name)) {
        count++
      }
    }
    return count
  }

  /**
   * A web chrome client that opens links that have target="_blank" in an external browser.
   */
  class ExternalLinkChromeClient : WebChromeClient() {
    override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message): Boolean {
      // The hit test describes the element under the last touch, and its extra holds that link's
      // URL.
      val result = view.hitTestResult
      // A window opened by a script without a tapped link has no URL: nothing is opened.
      val url = result.extra ?: return false
      val context = view.context
      // The link goes to whichever app handles ACTION_VIEW; if none is installed, the warning is
      // logged and nothing opens.
      val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      Logger.debug(LogCategory.WEBVIEW) { "Opening link in default browser. url:$url"}
      try {
        context.startActivity(browserIntent)
      } catch (e: ActivityNotFoundException) {
        Logger.warning(LogCategory.WEBVIEW) { "No activity to open the link. url:$url" }
      }

      return false // cancel the dialog creation request
    }
  }

  /**
   * Sends LOGIN_TYPE with the auth mode and adds DATA1=SiteSAML only for site SAML logins.
   */
  protected fun logLoginType(authType: AuthType, siteSaml: Boolean) {
    val dataMap = mutableMapOf<String, String>()

    if (siteSaml) {
      dataMap[EventProperty.DATA1.desc] = "SiteSAML"
    }
    Analytics.trackEventWithProperties(AuthEvent.LOGIN_TYPE.desc,
      mapOf(EventProperty.MODE.desc to AuthType.toValue(authType)) + dataMap)
  }

  /**
   * Reports WEB_AUTH Succeeded with the effective URL as context; siteName only appears in the
   * log.
   */
  protected fun logAuthSuccess(
    effectiveUrl: String,
    siteName: String?,
    authType: AuthType,
    webAuthType: String
  ) {
    Logger.debug(LogCategory.WEBVIEW) { "*** Auth completed with Success, effectiveUrl: $effectiveUrl, siteName: $siteName" }

    Analytics.trackEventWithProperties(
      AuthEvent.WEB_AUTH.desc,
      mapOf(
        EventProperty.STATUS.desc to "Succeeded",
        EventProperty.CONTEXT.desc to effectiveUrl,
        EventProperty.TYPE.desc to AuthType.toValue(authType),
        EventProperty.MODE.desc to webAuthType
      )
    )
  }

  /**
   * Builds the WEB_AUTH completion event for a cancel or failure, and the error code picks which
   * fields are filled.
   */
  protected fun logAuthCompletion(
    effectiveUrl: String,
    authType: AuthType,
    webAuthType: String,
    error: TableauException?
  ) {
    val dataMap = mutableMapOf<String, String>()

    dataMap[EventProperty.TYPE.desc] = AuthType.toValue(authType)
    dataMap[EventProperty.MODE.desc] = webAuthType

    when {
      (error?.code == ErrorCode.USER_CANCELED) -> {
        Logger.info(LogCategory.WEBVIEW) { "*** Auth completed with User Canceled, webViewLoadErrorCode: $webViewLoadErrorCode, webViewLoadErrorDescription: $webViewLoadErrorDescription" }
        dataMap[EventProperty.STATUS.desc] = "Canceled"
        dataMap[EventProperty.FAILURE_REASON.desc] = webViewLoadErrorCode.toString()
        dataMap[EventProperty.CONTEXT.desc] = webViewLoadErrorDescription
        if (authType == AuthType.PROXY) {
          dataMap[EventProperty.URL.desc] = effectiveUrl
        }
      }
      (error?.code == ErrorCode.APPLICATION_CANCELED) -> {
        Logger.info(LogCategory.WEBVIEW) { "*** Auth completed with Application Canceled, ${error?.message}" }
        dataMap[EventProperty.STATUS.desc] = "Canceled"
        dataMap[EventProperty.FAILURE_REASON.desc] = "APPLICATION_CANCELED"
        dataMap[EventProperty.CONTEXT.desc] = error?.message.toString()
      }
      else -> {
        Logger.debug(LogCategory.WEBVIEW) { "*** Auth completed with Error, errorCode: ${error?.code}, errorMessage: ${error?.message}" }
        dataMap[EventProperty.STATUS.desc] = "Failed"
        dataMap[EventProperty.CONTEXT.desc] = effectiveUrl
        dataMap[EventProperty.FAILURE_REASON.desc] = error?.message.toString()
      }
    }

    Analytics.trackEventWithProperties(AuthEvent.WEB_AUTH.desc, dataMap)
  }

  /**
   * Subclasses deliver the result here. Every failure path in this class passes empty strings with
   * a non-null error.
   */
  abstract fun finishAuth(effectiveUrl: String, siteName: String?, error: TableauException?)
}
