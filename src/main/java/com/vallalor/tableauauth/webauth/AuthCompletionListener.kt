/*
 * Single callback that reports an auth result: effective URL, optional site name and optional
 * error.
 */
package com.vallalor.tableauauth.webauth

import com.vallalor.auth.TableauException

interface AuthCompletionListener {
    fun onAuthCompletionReceived(effectiveUrl: String, siteName: String?, error: TableauException? = null)
}
