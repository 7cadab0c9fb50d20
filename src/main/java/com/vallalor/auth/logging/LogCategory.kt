/*
 * Categories for Logger's tag methods; each description is the tag string the sink receives.
 */
package com.vallalor.auth.logging

enum class LogCategory(val description : String) {
    ANALYTICS("ANALYTICS"),
    NATIVE("NATIVE"),
    NETWORK("NETWORK"),
    WEBVIEW("WEBVIEW"),
    XML("XML")
}
