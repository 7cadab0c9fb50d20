/*
 * Exposes a React Native module through which JavaScript starts a background download, and reports
 * finished transfers to analytics. requestDownload checks the method, keeps the string headers and
 * an optional body, hands them to startDownload, and resolves the promise once the service start
 * call returns. So the promise only confirms that the request was handed off, not that the
 * download finished. At construction the module also injects a channel of TransferResult values
 * and starts a coroutine that reads it, logging each result and sending a BackgroundTransfer
 * analytics event.
 */
package com.vallalor.mobile.backgroundtransfer

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.vallalor.backgroundtransfer.IS_APP_STORE_BUILD
import com.vallalor.backgroundtransfer.redact
import com.vallalor.backgroundtransfer.di.ComponentProvider
import com.vallalor.mobile.analytics.AnalyticsManager
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class RNBackgroundTransferModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Set by the inject call in init and read only by the coroutine started in
     * monitorTransferCompletion.
     */
    @Inject
    lateinit var completionChannel: Channel<TransferResult>

    /**
     * Order matters: injection must come first so that completionChannel is set before the
     * consumer coroutine reads it.
     */
    init {
        ComponentProvider.component.inject(this)

        monitorTransferCompletion()
    }

    override fun getName(): String {
        return "RNBackgroundTransfer"
    }

    @ReactMethod
    fun requestDownload(
            urlString: String,
            requestIdentifier: String,
            destinationFile: String,
            properties: ReadableMap,
            promise: Promise
    ) {
        // A null method falls back to GET. Any other name must match a constant exactly, so "POST"
        // passes and "post" makes valueOf throw IllegalArgumentException. That rejects the promise
        // before any service is started.
        val method = try {
            properties.getString("method").getValidHTTPMethod()
        } catch (e: IllegalArgumentException) {
            promise.reject(e)
            return
        }

        Log.d(
                "RNBackgroundTransfer",
                "Requesting download: $requestIdentifier ${method.name} ${urlString.redact()}"
        )

        // Only string values become headers; other values are dropped silently. For example,
        // {Accept: "json", Retry: 3} yields just Accept, and a null headers map yields an empty
        // map.
        val headers = properties
                .getMap("headers")
                ?.toHashMap()
                ?.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
                ?.toMap()
                ?: mapOf()

        // hasKey guards the lookup, so a request without a body passes null to startDownload.
        val body = if (properties.hasKey("body")) properties.getString("body") else null

        // Any Throwable from building the intent or starting the service is logged and rejects the
        // promise instead of escaping to the bridge.
        try {
            context.startDownload(
                    urlString,
                    method,
                    requestIdentifier,
                    destinationFile,
                    headers,
                    body
            )

            // The caller gets back the URL and identifier it sent, which lets it match this
            // response to its request.
            val response = mapOf(
                    "urlString" to urlString,
                    "requestIdentifier" to requestIdentifier
            ).toWritableNativeMap()

            promise.resolve(response)
        } catch (e: Throwable) {
            Log.w(
                    "RNBackgroundTransfer",
                    "Failed to request download: $requestIdentifier ${method.name} ${urlString.redact()}: $e"
            )

            promise.reject(e)
        }
    }

    /**
     * Runs in GlobalScope on Dispatchers.Default, so it is not tied to the module's lifetime. The
     * for loop suspends while the channel is empty and ends only when the channel is closed.
     */
    private fun monitorTransferCompletion() = GlobalScope.launch(Dispatchers.Default) {
        for (transferResult in completionChannel) {
            when (transferResult) {
                is TransferResult.CompletedTransfer -> with(transferResult) {
                    handleTransferSuccessful(url, requestIdentifier, destinationFile)
                }
                is TransferResult.FailedTransfer -> with(transferResult) {
                    handleTransferFailed(url, requestIdentifier, error)
                }
            }
        }
    }

    /**
     * Failures are tracked on every build type, with the error's localized message sent as
     * FailureReason.
     */
    private fun handleTransferFailed(urlString: String, requestIdentifier: String, error: Throwable) {
        Log.d(
                "RNBackgroundTransfer",
                "handleTransferFailed: requestIdentifier=$requestIdentifier urlString=${urlString.redact()} error=${error.localizedMessage}"
        )

        val properties: HashMap<String, String> = hashMapOf(
                "Status" to "Failed",
                "Url" to urlString,
                "Context" to requestIdentifier,
                "FailureReason" to error.localizedMessage
        )

        AnalyticsManager.getInstance().trackEventWithProperties("BackgroundTransfer", properties)
    }

    private fun handleTransferSuccessful(urlString: String, requestIdentifier: String, destinationFile: String) {
        Log.d(
                "RNBackgroundTransfer",
                "handleTransferSuccessful: requestIdentifier=$requestIdentifier urlString=${urlString.redact()} file=$destinationFile"
        )

        // On an app store build a success is only logged. Other builds also send a Completed event
        // that includes the destination file path.
        when (IS_APP_STORE_BUILD) {
            true -> Unit
            else -> {
                val properties: HashMap<String, String> = hashMapOf(
                        "Status" to "Completed",
                        "Url" to urlString,
                        "Context" to requestIdentifier,
                        "Data2" to destinationFile
                )

                AnalyticsManager.getInstance().trackEventWithProperties("BackgroundTransfer", properties)
            }
        }
    }

    private fun String?.getValidHTTPMethod() = when (this) {
        null -> HttpMethod.GET
        else -> HttpMethod.valueOf(this)
    }
}
