/*
 * Delivers the result to its listener, along with the receiver that heard it.
 */
package com.vallalor.auth.broadcast

import com.vallalor.auth.TableauException

internal interface ReceiverCallback {
    fun onResult(
        receiver: AuthReceiver,
        effectiveUrl: String,
        siteName: String,
        error: TableauException?
    )
}
