/*
 * Builds the SAML entry URL and sorts URLs into SAML success or failure by substring checks on
 * their encoded path, query and fragment.
 */
package com.vallalor.tableauauth.webauth.signin

import com.vallalor.http.redirect.encodedPathQueryFragment
import okhttp3.HttpUrl

/**
 * This class's main purpose is to encapsulate the knowledge of which URLs represent
 * different elements of the Tableau SAML sign-in flow.
 */
object SamlUrls {
    fun createSamlUrl(hostUrl: HttpUrl, targetSite: String?): HttpUrl {
        return buildSamlUrl(hostUrl, targetSite)
    }

    fun isSamlSuccess(url: HttpUrl): Boolean = url.isSamlSuccessUrl

    fun isSamlFailure(url: HttpUrl): Boolean = url.isSamlFailureUrl

    /**
     * These are contains checks, not prefix checks, so the marker may appear anywhere in that
     * text.
     */
    private val HttpUrl.isSamlFailureUrl: Boolean
        get() =
            this.encodedPathQueryFragment().contains("/auth/saml_failure")

    private val HttpUrl.isSamlSuccessUrl: Boolean
        get() =
            this.encodedPathQueryFragment().contains("/auth/saml_success")

    /**
     * Only the scheme, host and port of hostUrl are kept. When targetSite is null the target_site
     * parameter is left out, and otherwise it is trimmed, so " acme " adds target_site=acme.
     */
    private fun buildSamlUrl(hostUrl: HttpUrl, targetSite: String?): HttpUrl =
        HttpUrl.Builder()
            .scheme(hostUrl.scheme())
            .host(hostUrl.host())
            .port(hostUrl.port())
            .addPathSegments("vizportal/api/saml")
            .addQueryParameter("format", "xml")
            .addQueryParameter("client_type", "MOBILE")
            .also { builder -> targetSite?.let { builder.addQueryParameter("target_site", it.trim()) } }
            .build()
}
