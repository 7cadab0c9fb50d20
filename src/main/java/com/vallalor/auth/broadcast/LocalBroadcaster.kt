/*
 * Wraps LocalBroadcastManager so broadcasts stay inside the app process. A receiver is registered
 * for a single action, and sendBroadcast turns BroadcastData into an intent. The methods are open
 * so they can be overridden.
 */
package com.vallalor.auth.broadcast

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal open class LocalBroadcaster {
    open fun registerReceiver(context: Context, receiver: BaseAuthReceiver, action: String) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(action))
    }

    open fun unregisterReceiver(context: Context, receiver: BaseAuthReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    open fun sendBroadcast(context: Context, data: BroadcastData) {
        val intent = Intent()
        intent.action = data.action
        // Each map entry becomes an extra under its own key, so a receiver reads it back with that
        // same key.
        data.map.keys.forEach {
            intent.putExtra(it, data.map[it])
        }

        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent)
    }
}
