/*
 * Receives the username and password entered in the credential dialog, or its cancellation.
 */
package com.vallalor.tableauauth.webauth

interface CredentialDialogListener {
    fun onSignIn(username: String, password: String)
    fun onCancel()
}
