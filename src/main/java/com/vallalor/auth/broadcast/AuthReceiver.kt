package com.vallalor.auth.broadcast

import android.content.Context
import android.content.Intent
import com.vallalor.tableauauth.TableauError

internal class AuthReceiver(
        private val callback: ReceiverCallback
) : BaseAuthReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            // The error extra is read only when present, so a missing key means success and yields
            // a null error.
            val error: TableauError? = if(intent.hasExtra(errorKey)) intent.getSerializableExtra(errorKey) as TableauError else null
            val effectiveUrl = intent.getStringExtra(EFFECTIVE_URL_KEY)
            // A missing site name is passed on as an empty string.
            val siteName = if(intent.hasExtra(SITE_NAME_KEY)) intent.getStringExtra(SITE_NAME_KEY) else ""

            notifyCallback(effectiveUrl, siteName, error)
        }
    }

    fun notifyCallback(effectiveUrl: String, siteName: String, error: TableauError?) {
        callback.onResult(this, effectiveUrl, siteName, error)
    }

    companion object {
        val actionKey = "tableauauth.broadcastreceiver.receive.action"
        val errorKey = "tableauauth.receive.error.key"
        val EFFECTIVE_URL_KEY = "tableauauth.receive.effective.url.key"
        val SITE_NAME_KEY = "tableauauth.receive.site.name.key"
    }
}
