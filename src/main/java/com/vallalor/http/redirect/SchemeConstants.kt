/*
 * Scheme names and prefixes for redirect handling; RedirectPolicy matches original schemes against
 * httpScheme and httpsScheme.
 */
package com.vallalor.http.redirect

/**
 * Scheme constants
 */
class SchemeConstants {
    companion object {
        val httpScheme = "http"
        val httpsScheme = "https"

        val httpPrefix = "http://"
        val httpsPrefix = "https://"

        val schemeSeparator = "://"
    }
}
