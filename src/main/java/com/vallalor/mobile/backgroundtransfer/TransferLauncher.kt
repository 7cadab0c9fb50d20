/*
 * Builds a download Intent for BackgroundTransferService from the request details and starts the
 * service with it.
 */
package com.vallalor.mobile.backgroundtransfer

import android.content.Context
import android.os.Build
import android.util.Log
import com.vallalor.backgroundtransfer.redact

fun Context.startDownload(
        urlString: String,
        method: HttpMethod,
        requestIdentifier: String,
        destinationFile: String,
        headers: Map<String, String>,
        body: String?) {

    Log.d("BackgroundTransfer", "Requesting download: $requestIdentifier ${method.name} ${urlString.redact()}")

    val intent = BackgroundTransferService.createDownloadIntent(this, urlString, method, requestIdentifier, destinationFile, headers, body)

    // From API 26 (Android O) onward, background apps may not start ordinary services, so
    // startForegroundService is used there, and the service must then call startForeground
    // promptly.
    when (Build.VERSION.SDK_INT) {
        in Build.VERSION_CODES.O..Int.MAX_VALUE -> startForegroundService(intent)
        else -> startService(intent)
    }
}
