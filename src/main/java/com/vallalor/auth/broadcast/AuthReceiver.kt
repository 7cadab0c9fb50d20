/*
 * Turns an auth result broadcast back into a callback. onReceive reads the error, effective url
 * and site name extras from the intent and passes them on, with a missing url or site name turned
 * into an empty string.
 */
package com.vallalor.auth.broadcast

import android.content.Context
import android.content.Intent
import com.vallalor.auth.TableauException

internal class AuthReceiver(
        private val callback: ReceiverCallback
) : BaseAuthReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // If the intent is null, nothing is read and the callback is not called.
        if (intent != null) {
            val error: TableauException? = if(intent.hasExtra(errorKey)) intent.getSerializableExtra(errorKey) as TableauException else null
            val effectiveUrl = intent.getStringExtra(effectiveUrlKey)
            val siteName = if(intent.hasExtra(siteNameKey)) intent.getStringExtra(siteNameKey) else ""

            notifyCallback(effectiveUrl ?: "", siteName ?: "", error)
        }
    }

    fun notifyCallback(effectiveUrl: String, siteName: String, error: TableauException?) {
        callback.onResult(this, effectiveUrl, siteName, error)
    }

    companion object {
        val actionKey = "tableauauth.broadcastreceiver.receive.action"
        val errorKey = "tableauauth.receive.error.key"
        val effectiveUrlKey = "tableauauth.receive.effective.url.key"
        val siteNameKey = "tableauauth.receive.site.name.key"
    }
}
