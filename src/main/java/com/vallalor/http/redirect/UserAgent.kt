/*
 * Builds the User-Agent string that network probes send and keeps it in companion fields shared
 * across the process. Until initialize succeeds, userAgent holds only the library token and
 * Android version.
 */
package com.vallalor.http.redirect

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * User Agent utils to get the tableau user agent
 */
class UserAgent {
    companion object {
        val androidVersion = "Android ${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}"

        var tableauVariant = ""

        var isInitialized = false
        var userAgent = "TableauMobileAuth/0.0.1.590 $androidVersion"

        @Throws(PackageManager.NameNotFoundException::class)
        fun initialize(context: Context) {
            // isInitialized is set only after both lookups succeed, so a NameNotFoundException
            // leaves it false and a later call retries.
            if (!isInitialized) {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val applicationLabel = context.packageManager.getApplicationLabel(context.applicationInfo)

                // The checks run in the order shown, so a package name containing two of these
                // substrings gets the first one's variant.
                tableauVariant = when {
                    context.packageName.toLowerCase().contains("intune") -> "TableauIntune"
                    context.packageName.toLowerCase().contains("blackberry") -> "TableauBlackberry"
                    context.packageName.toLowerCase().contains("airwatch") -> "TableauAirwatch"
                    else -> ""
                }

                // trimEnd drops the trailing space left when the variant is empty.
                userAgent = "TableauMobileAuth/0.0.1.590 $applicationLabel/${packageInfo.versionName} $androidVersion $tableauVariant".trimEnd()
                isInitialized = true
            }
        }
    }
}
