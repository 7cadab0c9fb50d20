/*
 * Shows a dialog with username and password fields and passes what the user typed to a
 * CredentialDialogListener. setDialogListener must be called before either button is tapped.
 * onCreateDialog builds an AlertDialog from the host activity. The sign-in button sends both field
 * values to onSignIn and dismisses the dialog. The cancel button calls onCancel and then cancels
 * the dialog.
 */
package com.vallalor.tableauauth.webauth

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.vallalor.auth.R
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger

class CredentialDialogFragment : DialogFragment() {
    /**
     * Set only through setDialogListener. Because the field is lateinit, a button tap before that
     * call throws UninitializedPropertyAccessException.
     */
    private lateinit var credentialDialogListener: CredentialDialogListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // When the fragment has no activity, this block is skipped and the throw at the end of the
        // method runs.
        activity?.let {
            val builder = AlertDialog.Builder(it)

            // Get the layout inflater
            val inflater = requireActivity().layoutInflater

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            val dialogView = inflater.inflate(R.layout.fragment_dialog_credential, null)
            val username = dialogView.findViewById<View>(R.id.username) as EditText
            val password = dialogView.findViewById<View>(R.id.password) as EditText

            builder.setView(dialogView)
            builder.setPositiveButton(R.string.tableau_auth_signing_in, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, id: Int) {
                    Logger.debug(LogCategory.NATIVE) { "User clicked credential dialog signin button" }
                    // The text is read when the button is tapped, so empty fields reach onSignIn
                    // as empty strings; nothing here checks them.
                    val usernameStr = username.text.toString()
                    val passwordStr = password.text.toString()
                    credentialDialogListener.onSignIn(usernameStr, passwordStr)
                    di.dismiss()
                }
            })
            builder.setNegativeButton(R.string.tableau_auth_cancel, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, id: Int) {
                    Logger.debug(LogCategory.NATIVE) { "User clicked credential dialog cancel button" }
                    credentialDialogListener.onCancel()
                    // cancel rather than dismiss, so the dialog's cancel handling runs as well as
                    // closing it.
                    di.cancel()
                }
            })

            // Create the AlertDialog object and return it
            return builder.create() ?: throw IllegalStateException("Activity cannot be null")
        }
        throw IllegalStateException("Activity cannot be null")
    }

    fun setDialogListener(dialogListener: CredentialDialogListener) {
        credentialDialogListener = dialogListener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
