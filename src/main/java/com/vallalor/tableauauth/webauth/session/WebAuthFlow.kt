/*
 * Drives a web sign-in to a Tableau server. It fetches the server's auth info, attaches a
 * TableauWebAuthFragment for the sign-in page, and, when the fragment reports back through
 * onAuthCompletionReceived, checks the resulting session before telling completionListener.
 * awaitCompletion must run first, because it sets the state the later steps read:
 * selectedSiteName, unclsEnabled, serverVersion and a zeroed site-selection counter. Verification
 * reads the XSRF-TOKEN cookie and then sends a session-info or site-names request. Either request
 * can attach a new fragment that prompts for a site, so control loops through the fragment until a
 * site matches, the selection limit in requestSiteNames is reached, or a failure is reported.
 */
package com.vallalor.tableauauth.webauth.session

import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent
import com.vallalor.analytics.ErrorProperty
import com.vallalor.analytics.EventProperty
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.auth.info.AuthInfoClient
import com.vallalor.auth.info.AuthType
import com.vallalor.auth.info.ServerInfo
import com.vallalor.auth.info.ServerInfoError
import com.vallalor.cookies.SharedCookies
import com.vallalor.http.redirect.HttpFetcher
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.http.redirect.origin
import com.vallalor.http.redirect.originUrl
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.tableauauth.vizportal.GetSessionInfoResponse
import com.vallalor.tableauauth.vizportal.GetSiteNamesAcrossAllPodsResponse
import com.vallalor.tableauauth.vizportal.MoshiHolder
import com.vallalor.tableauauth.vizportal.VizPortalRequests
import com.vallalor.tableauauth.vizportal.VizPortalSiteNamesPagedResponse
import com.vallalor.tableauauth.webauth.AuthCompletionListener
import com.vallalor.tableauauth.webauth.BaseWebAuthFragment
import com.vallalor.tableauauth.webauth.FragmentCallbacks
import com.vallalor.tableauauth.webauth.TableauWebAuthFragment
import com.vallalor.tableauauth.webauth.signin.SiteIdExtractor
import com.vallalor.tableauauth.webauth.signin.WebAuthUrlPolicy
import com.vallalor.urlpolicy.ReverseProxyDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * Handles web authentication requests/responses from the [TableauWebAuthFragment].
 */
internal class WebAuthFlow(
  private val serverUrl: HttpUrl,
  private val targetSiteUrl: String?,
  private val fragmentController: FragmentCallbacks,
  private val completionListener: AuthCompletionListener,
  private val useUncls: Boolean,
  private val reauth: Boolean? = null,
  private val httpClient: HttpFetcher = HttpFetcher(),
  private val authInfoFetcher: AuthInfoClient = AuthInfoClient(httpClient)
) : AuthNavigator {

  /**
   * Number of times we launched auth in site selection mode.
   */
  private var siteSelectionCounter = 0

  /**
   * Set to whether the server's auth types include SITESAML, each time the auth info fetch
   * succeeds.
   */
  private var siteSamlEnabled = false

  /**
   * The fragment attached most recently. Each launch replaces it. openUri and openFragment forward
   * to it and do nothing while it is still null, before the auth info has arrived.
   */
  private var authFragment: TableauWebAuthFragment? = null

  /**
   * Copied, along with userDomain and userName, from the user in the server's auth info on a
   * successful fetch.
   */
  private var userLuid: String? = null

  private var userDomain: String? = null

  private var userName: String? = null

  /**
   * Tracks the site name the user selects for UnCLS site-selection.
   */
  var selectedSiteName: String? = null
    /**
     * Only this class writes it. awaitCompletion seeds it from targetSiteUrl, and relaunchAuth
     * overwrites it with the site resolved from the other pod's URL.
     */
    private set

  /**
   * True only when the caller passed useUncls and canUseUncls approved the server. relaunchAuth
   * forces UnCLS on its fragment but leaves this value unchanged.
   */
  var unclsEnabled = false
    private set

  /**
   * Holds the server's mobileApiVersion, which becomes the apiVersion of every fragment. It stays
   * empty until the auth info fetch succeeds.
   */
  private var serverVersion = ""

  // used to log auth info to analytics
  private val contextKeys = listOf(
    EventProperty.DATA1.desc,
    EventProperty.DATA2.desc,
    EventProperty.DATA3.desc
  )

  /**
   * Starts the flow. It fetches auth info for serverUrl and, on success, records the server's
   * settings and attaches the first sign-in fragment. The flow only continues later, through the
   * callbacks on this navigator.
   */
  override suspend fun awaitCompletion() {
    Analytics.trackEventWithProperties(
      AuthEvent.WEB_AUTH_CONTROLLER.desc,
      mapOf(
        EventProperty.STATUS.desc to "Started",
        EventProperty.TYPE.desc to "Tableau",
        EventProperty.DATA1.desc to "isReauth:${reauth ?: "unknown"}"
      )
    )

    Analytics.trackEventWithProperties(
      AuthEvent.AUTH_INFO_XML.desc,
      mapOf(EventProperty.STATUS.desc to "Started")
    )
    // The result is either ServerInfoError or ServerInfo. Any other result falls through both
    // branches, so nothing is attached and no completion is reported.
    val resultOrError = authInfoFetcher.fetchAuthInfo(serverUrl)
    if (resultOrError is ServerInfoError) {
      Analytics.trackEventWithProperties(
        AuthEvent.AUTH_INFO_XML.desc,
        mapOf(
          EventProperty.STATUS.desc to "Failed",
          EventProperty.CONTEXT.desc to serverUrl.toString(),
          ErrorProperty.ERROR.desc to resultOrError.error.code.code.toString(),
          ErrorProperty.FAILURE_REASON.desc to resultOrError.error.message.toString()
        )
      )
      // Goes through the same completion path the fragment uses, so a fetch error ends in
      // completeWithFailure unless its code is ONLINE_SITE_DIFFERENT_POD.
      onAuthCompletionReceived(serverUrl.origin(), null, resultOrError.error)
    } else if (resultOrError is ServerInfo) {
      Analytics.trackEventWithProperties(
        AuthEvent.AUTH_INFO_XML.desc,
        buildAuthInfoMap(resultOrError, useUncls)
      )
      selectedSiteName = targetSiteUrl
      // Zeroing the counter gives a new run the full number of site-selection launches allowed by
      // requestSiteNames.
      siteSelectionCounter = 0
      siteSamlEnabled = resultOrError.authInfo.authTypes.contains(AuthType.SITESAML)
      serverVersion = resultOrError.authInfo.versionInfo.mobileApiVersion
      // UnCLS needs both the caller's useUncls flag and a passing canUseUncls check.
      unclsEnabled = useUncls && canUseUncls(serverUrl, resultOrError)
      userLuid = resultOrError.authInfo.user.luid
      userDomain = resultOrError.authInfo.user.domain
      userName = resultOrError.authInfo.user.name
      val hostUrl = resultOrError.effectiveHostUrl.toString()
      authFragment = TableauWebAuthFragment.newInstance(
        hostUrl = hostUrl,
        siteId = targetSiteUrl,
        apiVersion = serverVersion,
        promptForSite = false,
        useUncls = unclsEnabled
      )
      // The fragment was created just above. Later steps can replace it through
      // launchSiteSelection or relaunchAuth.
      fragmentController.onFragmentAttached(authFragment!!)
    }
  }

  private fun canUseUncls(url: HttpUrl, serverInfo: ServerInfo): Boolean {
    // The cast requires that fragmentController is also a Context; any other implementation throws
    // a ClassCastException here.
    val androidVersionSupported = WebAuthUrlPolicy.isCustomTabsAvailable(fragmentController as Context)
    val isOpenID = serverInfo.authInfo.authTypes.contains(AuthType.OPENID)
    if (!androidVersionSupported) {
      Logger.debug(LogCategory.NATIVE) { "Device does not support CustomTab" }
      return false
    } else if (TrustedHosts.isTrusted(url)) {
      return true
    }
    // An Error thrown by the detector counts as a proxy, so the method returns false.
    val isProxy = try {
      ReverseProxyDetector.isReverseProxy(url)
    } catch (e: Error) {
      Logger.debug(LogCategory.NATIVE) { "Defaulting to non-uncls due to ${e.message}" }
      true
    }

    Logger.debug(LogCategory.NATIVE) { "proxy=$isProxy, isOpenID=$isOpenID" }

    // An untrusted host must both avoid a reverse proxy and offer OpenID. For example, a direct
    // host with only non-OpenID auth types gives false.
    return !isProxy && isOpenID
  }

  private fun buildAuthInfoMap(serverInfo: ServerInfo, useUncls: Boolean): Map<String, String> {
    val pkceStatus = if (serverInfo.authInfo.pkceEnabled) "pkceEnabled" else "pkceNotEnabled"
    Logger.info(LogCategory.NATIVE) { "AuthInfo has $pkceStatus" }
    // This reports the useUncls flag, not the final unclsEnabled, which may still be false
    // after canUseUncls.
    val unclsSetting = if (useUncls) "UnCLS:enabled" else "UnCLS:disabled"
    val baseMap = mutableMapOf(
      EventProperty.STATUS.desc to "Succeeded",
      EventProperty.CONTEXT.desc to serverInfo.effectiveHostUrl.toString(),
      EventProperty.COUNT.desc to serverInfo.authInfo.authTypes.size.toString(),
      EventProperty.MODE.desc to pkceStatus,
      EventProperty.ACTION.desc to unclsSetting
    )
    // zip stops at the shorter list, so only the first three auth types are recorded. Two auth
    // types fill DATA1 and DATA2 and leave DATA3 out; a fifth type is dropped.
    contextKeys.zip(serverInfo.authInfo.authTypes).forEach { typePair ->
      baseMap[typePair.first] = typePair.second.serializedName
    }

    return baseMap
  }

  /**
   * Each call counts as one site-selection launch. requestSiteNames stops launching once the count
   * reaches 3, but verifySession calls this without checking the count.
   */
  private fun launchSiteSelection(url: HttpUrl) {
    siteSelectionCounter += 1

    authFragment = TableauWebAuthFragment.newInstance(
      hostUrl = url.origin(),
      siteId = targetSiteUrl,
      apiVersion = serverVersion,
      promptForSite = true,
      useUncls = unclsEnabled
    )
    fragmentController.onFragmentAttached(authFragment!!)
  }

  /**
   * See [AuthNavigator.openUri]
   */
  override fun openUri(authUrl: Uri) {
    authFragment?.handleAuthUrl(authUrl)
  }

  /**
   * See [AuthNavigator.openScreen]
   */
  override fun openScreen(fragment: BaseWebAuthFragment) {
    // Screens opened during auth report back to this flow through their completion listener.
    fragment.setAuthCompletionListener(this)
  }

  /**
   * See [AuthNavigator.openFragment]
   */
  override fun openFragment(fragment: Fragment) {
    // Lets the current auth fragment host a fragment opened during auth.
    authFragment?.handleAttachedFragment(fragment)
  }

  /** Notifies result to the presentation layer ([completionListener]). */
  override fun onAuthCompletionReceived(
    effectiveUrl: String,
    siteUrlName: String?,
    error: TableauException?
  ) {
    error?.let {
      if (it.code == ErrorCode.ONLINE_SITE_DIFFERENT_POD) {
        // For this error code, the message is read as the URL of the site in the other pod. A null
        // message throws here.
        val newServerUrl = HttpUrl.parse(error.message!!)
        val newPodUrl = newServerUrl?.originUrl()
        if (newServerUrl != null && newPodUrl != null) {
          val resolver = SiteIdExtractor()
          // The target site comes from that URL, and its origin becomes the host of the relaunched
          // fragment.
          val targetSite = resolver.resolveAuthUrl(newServerUrl)
          relaunchAuth(newPodUrl, targetSite)
        } else {
          // Reached when the message does not parse as a URL or has no origin.
          completeWithFailure(
            effectiveUrl,
            TableauException(ErrorCode.INVALID_APP_STATE, "Invalid url for online site in a different pod")
          )
        }
      } else {
        completeWithFailure(effectiveUrl, error)
      }
    } ?: run {
      // A null siteUrlName on success can't be verified and is reported as a sign-in failure. An
      // empty name is allowed and is handled in verifyAuthentication.
      if (siteUrlName != null) {
        val cookies = SharedCookies()
        // The XSRF token set by the sign-in page is read from the shared cookie store for
        // effectiveUrl. The vizportal requests need it.
        val xsrfToken = cookies.getCookieValue(effectiveUrl, "XSRF-TOKEN")
        if (xsrfToken == null) {
          val msg = "Tableau server cookies not found after authentication"
          Logger.error(LogCategory.NATIVE) { msg }
          reportSignInFailure(effectiveUrl, msg)
          return
        }

        // Verification runs on Dispatchers.Default in GlobalScope. Failures found inside
        // verifyAuthentication reach completionListener on that background thread.
        GlobalScope.launch(Dispatchers.Default) {
          verifyAuthentication(effectiveUrl, siteUrlName, xsrfToken)
        }
      } else {
        val msg = "Invalid state. cannot verify with siteUrlName = $siteUrlName"
        Logger.error(LogCategory.NATIVE) { msg }
        reportSignInFailure(effectiveUrl, msg)
      }
    }
  }

  /**
   * Relaunches UnCLS to obtain credentials in the pod containing [targetSite] and complete UnCLS authentication to
   * that pod.
   */
  private fun relaunchAuth(targetUrl: HttpUrl, targetSite: String) {
    Logger.info(LogCategory.NATIVE) { "re-launching UnCLS to authenticate to $targetSite in $targetUrl" }
    // Later site matching targets this site. siteSelectionCounter is not reset, so launches made
    // earlier still count toward the limit.
    selectedSiteName = targetSite
    authFragment = TableauWebAuthFragment.newInstance(
      hostUrl = targetUrl.origin(),
      siteId = targetSite,
      apiVersion = serverVersion,
      promptForSite = false,
      useUncls = true
    )
    fragmentController.onFragmentAttached(authFragment!!)
  }

  /**
   * Differentiates between cases like the initial sign in attempt and a sign in from cookies attempt
   * after a change in site url from the original.
   */
  fun verifyAuthentication(serverUrlString: String, siteUrlName: String, xsrfTokenValue: String) {
    Logger.info(LogCategory.NATIVE) { "Verifying authenticated to $serverUrlString, site=$siteUrlName" }

    if (!isXsrfTokenValid(xsrfTokenValue)) {
      val error = "XSRF Token is not valid. length: ${xsrfTokenValue.length}"
      Logger.error(LogCategory.NATIVE) { error }
      reportSignInFailure(serverUrlString, error)
      return
    }

    val url = HttpUrl.parse(serverUrlString)
    if (url == null) {
      val error = "Cannot create url to verify from $serverUrlString"
      Logger.error(LogCategory.NATIVE) { error }
      reportSignInFailure(serverUrlString, error)
      return
    }

    Logger.info(LogCategory.NATIVE) { "webAuthStartedWithUnCLS: $unclsEnabled, siteSelectionCounter: $siteSelectionCounter" }
    // The branches are checked in order. Worked case: unclsEnabled false, siteUrlName empty,
    // counter 0 and an untrusted host fall through to verifySession. The same inputs with UnCLS on
    // and no selected site take the first branch, which succeeds only when the server reports a
    // single site.
    if (unclsEnabled && siteSelectionCounter == 0 && selectedSiteName == null) {
      requestSiteNames(url, null, xsrfTokenValue)
    } else if (unclsEnabled && selectedSiteName != null) {
      requestSiteNames(url, selectedSiteName, xsrfTokenValue)
    } else if (siteUrlName.isEmpty() && siteSelectionCounter > 0 && selectedSiteName != null) {
      requestSiteNames(url, selectedSiteName, xsrfTokenValue)
    } else if (siteUrlName.length > 0 || siteSelectionCounter > 0) {
      requestSiteNames(url, siteUrlName, xsrfTokenValue)
    } else {
      // We don't need to check the current site when targeting the default site and the URL is trusted.
      if (TrustedHosts.isTrusted(url)) {
        requestSiteNames(url, null, xsrfTokenValue)
      } else {
        verifySession(url, siteUrlName, xsrfTokenValue)
      }
    }
  }

  /** Requests the current site name from Tableau Server. */
  private fun verifySession(baseUrl: HttpUrl, siteUrlName: String, xsrfTokenValue: String) {
    Logger.info(LogCategory.NATIVE) { "Retrieving site name from $baseUrl for $siteUrlName" }

    val request = VizPortalRequests.sessionInfoRequest(baseUrl, xsrfTokenValue)
    // The callback may run after a redirect. Only exception and data are used, and failures always
    // report against baseUrl.
    httpClient.fetchWithRedirects(request, followRedirects = true) { url, data, _, exception ->
      if (exception != null) {
        val error = "Failed to verify authentication with $baseUrl: $exception"
        Logger.debug(LogCategory.NATIVE) { error }
        reportSignInFailure(baseUrl.toString(), error)
        return@fetchWithRedirects
      }

      Logger.debug(LogCategory.NATIVE) { "Authenticated request went through. Checking site info ..." }
      val sessionInfo = MoshiHolder.fromJson<GetSessionInfoResponse>(data)
      if (sessionInfo != null) {
        val sessionUrlName = sessionInfo.result.site.urlName
        if (selectedSiteName != null) {
          // The comparison is case-sensitive, unlike findSiteName. For example, a selected "Sales"
          // against a session site "sales" starts site selection.
          if (selectedSiteName.equals(sessionUrlName)) {
            Logger.debug(LogCategory.NATIVE) { "current site matches target site. completing..." }
            completeWithSuccess(baseUrl.toString(), sessionUrlName)
          } else {
            // This launch does not check siteSelectionCounter.
            launchSiteSelection(baseUrl)
          }
        } else {
          // With no target site, the session's own site becomes the name to match against the site
          // list.
          requestSiteNames(baseUrl, sessionUrlName, xsrfTokenValue)
        }
      } else {
        val error = "Unknown response from $url"
        reportSignInFailure(baseUrl.toString(), error)
      }
    }
  }

  /**
   * Only the length is checked. A 9-character token fails and a 10-character token passes.
   */
  private fun isXsrfTokenValid(value: String): Boolean {
    return value.length >= 10
  }

  private fun findSiteName(
    siteUrlName: String?,
    sites: VizPortalSiteNamesPagedResponse
  ): String? {
    // A single-site server returns its only site whatever name was asked for, even a null or
    // different one.
    if (sites.totalCount == 1) {
      return sites.siteNames[0].urlName
    } else if (siteUrlName == null) {
      return null
    }

    // The match ignores case but returns the server's spelling. For example, "SALES" matches and
    // returns "sales".
    for (site in sites.siteNames) {
      if (siteUrlName.equals(site.urlName, ignoreCase = true)) {
        return site.urlName
      }
    }

    return null
  }

  /** Notifies [completionListener] that authentication succeeded. */
  private fun completeWithSuccess(
    effectiveUrl: String,
    siteUrlName: String?,
  ) {
    Logger.debug(LogCategory.WEBVIEW) {
      "*** Auth completed with Success, effectiveUrl: $effectiveUrl, siteName: $siteUrlName"
    }
    Analytics.trackEventWithProperties(
      AuthEvent.WEB_AUTH_CONTROLLER.desc,
      mapOf(
        EventProperty.STATUS.desc to "Succeeded",
        EventProperty.TYPE.desc to "Tableau",
        EventProperty.CONTEXT.desc to effectiveUrl
      )
    )
    // The URL reported is the base URL of the verification request, not the URL after redirects.
    completionListener.onAuthCompletionReceived(
      effectiveUrl = effectiveUrl,
      siteName = siteUrlName
    )
  }

  /** Notifies [completionListener] that authentication failed. */
  private fun completeWithFailure(effectiveUrl: String, error: TableauException) {
    Logger.debug(LogCategory.NETWORK) { "Failed to complete Tableau authentication." }
    Analytics.trackEventWithProperties(
      AuthEvent.WEB_AUTH_CONTROLLER.desc,
      mapOf(
        EventProperty.STATUS.desc to "Failed",
        EventProperty.TYPE.desc to "Tableau",
        EventProperty.CONTEXT.desc to effectiveUrl,
        ErrorProperty.ERROR.desc to error.code.code.toString(),
        ErrorProperty.FAILURE_REASON.desc to error.message.toString()
      )
    )

    // A failure always carries a null site name.
    completionListener.onAuthCompletionReceived(effectiveUrl, null, error)
    return
  }

  /** Reports that the tableau-auth request failed. */
  private fun reportSignInFailure(serverUrl: String, message: String) {
    Logger.debug(LogCategory.NETWORK) { "Failed to fetch auth info xml file." }
    Analytics.trackEventWithProperties(
      AuthEvent.WEB_AUTH_CONTROLLER.desc,
      mapOf(
        EventProperty.STATUS.desc to "VerificationFailed",
        EventProperty.CONTEXT.desc to serverUrl,
        ErrorProperty.ERROR.desc to ErrorCode.SIGN_IN_FAILED.code.toString(),
        ErrorProperty.FAILURE_REASON.desc to message
      )
    )

    // Every failure from this path reaches the listener wrapped as SIGN_IN_FAILED, with the
    // message as its text.
    completionListener.onAuthCompletionReceived(
      serverUrl,
      null,
      TableauException(ErrorCode.SIGN_IN_FAILED, message)
    )
    return
  }

  /**
   * Requests the list of sites in the cluster from the Tableau server.
   */
  private fun requestSiteNames(url: HttpUrl, siteName: String?, xsrfTokenValue: String) {
    Logger.info(LogCategory.NATIVE) { "Verifying authenticated to $url - $siteName" }

    // The response type lists site names across all pods, and findSiteName matches against them.
    val request = VizPortalRequests.siteNamesRequest(url, xsrfTokenValue)
    httpClient.fetchWithRedirects(request, followRedirects = true) { finalUrl, data, _, exception ->
      if (exception != null) {
        val error = "Failed to retrieve site names with $url: $exception"
        Logger.debug(LogCategory.NATIVE) { error }
        reportSignInFailure(url.toString(), error)
        return@fetchWithRedirects
      }

      Logger.debug(LogCategory.NATIVE) { "Authenticated request went through. Checking site info ..." }
      val siteNames = MoshiHolder.fromJson<GetSiteNamesAcrossAllPodsResponse>(data)
      if (siteNames != null) {
        val targetName = findSiteName(siteName, siteNames.result)
        if (targetName != null) {
          Logger.debug(LogCategory.NATIVE) { "Authenticate succeed returning auth data to caller" }
          completeWithSuccess(url.toString(), targetName)
        } else if (siteSelectionCounter < 3) {
          Logger.debug(LogCategory.NATIVE) { "Launching site selection page, count $siteSelectionCounter" }
          launchSiteSelection(url)
        } else {
          Analytics.trackEventWithProperties(
            AuthEvent.SITE_SELECTION_LIMIT_REACHED.desc,
            mapOf(EventProperty.URL.desc to url.toString())
          )
          Logger.debug(LogCategory.NATIVE) { "Site selection limit reached" }
          // At the limit, the flow still completes as a success, using the name it was asked to
          // match, which may be null.
          completeWithSuccess(url.toString(), siteName)
        }
      } else {
        // A body that doesn't parse as the expected response is a failure. The message names
        // finalUrl, but the failure is reported against url.
        val error = "Unknown response from $finalUrl"
        reportSignInFailure(url.toString(), error)
      }
    }
  }
}
