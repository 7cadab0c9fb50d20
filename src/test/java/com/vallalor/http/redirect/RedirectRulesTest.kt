/*
 * Checks the URL rules of RedirectPolicy and TrustedHosts. RedirectPolicy decides, from the
 * current url and a Location value, whether the scheme changes. TrustedHosts normalizes typed
 * server addresses and matches hosts against the hosted-service domain and its pods. No Android
 * runtime is involved, so it runs as a plain JUnit test.
 */
package com.vallalor.http.redirect

import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RedirectRulesTest {
    private fun url(s: String) = HttpUrl.parse(s)!!

    @Test
    fun onlyADowngradeToHttpIsRefused() {
        assertFalse(RedirectPolicy.isSchemeChangeOnResolve(url("https://a.example/x"), "http://a.example/y"))
        // A relative Location resolved against an https url returns true. So does an http url
        // moving to https on another host. An https to http move returns false.
        assertTrue(RedirectPolicy.isSchemeChangeOnResolve(url("https://a.example/x"), "/y"))
        assertTrue(RedirectPolicy.isSchemeChangeOnResolve(url("http://a.example/x"), "https://b.example/"))
        // Without resolving, isSchemeChange returns false for a relative value.
        assertFalse(RedirectPolicy.isSchemeChange(url("http://a.example/x"), "/relative"))
    }

    @Test
    fun serverUrlsAreNormalizedAndHostedPodsCompared() {
        // An http address on the hosted-service domain is upgraded to https, while another host
        // keeps http. An address with no scheme gets https, and all of them gain a trailing slash.
        assertEquals("https://online.vendor.example/", TrustedHosts.checker.normalize("http://online.vendor.example").toString())
        assertEquals("http://my.server/", TrustedHosts.checker.normalize("http://my.server").toString())
        assertEquals("https://my.server/", TrustedHosts.checker.normalize("my.server").toString())
        assertTrue(TrustedHosts.checker.isHostedService(url("https://pod1.online.vendor.example/")))
        // Trust needs the known domain at the very end of the host. A suffix after it fails, and
        // so does extra text joined to the front of the internal domain's first label.
        assertFalse(TrustedHosts.isTrusted(url("https://online.vendor.example.evil/")))
        assertTrue(TrustedHosts.isTrusted(url("https://online.vendor-internal.example/")))
        assertFalse(TrustedHosts.isTrusted(url("https://online.my-vendor-internal.example/")))
        // The bare domain and a pod under it count as the same pod; two different pods do not.
        assertTrue(TrustedHosts.isSamePod(url("https://online.vendor.example/"), url("https://pod1.online.vendor.example/")))
        assertFalse(TrustedHosts.isSamePod(url("https://pod1.online.vendor.example/"), url("https://pod2.online.vendor.example/")))
    }
}
