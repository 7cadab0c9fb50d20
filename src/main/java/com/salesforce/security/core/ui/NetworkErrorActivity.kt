/*
 * Shows a secure screen when network policy checks need a connection that is not available. Its
 * resolve button reports the stored results as a critical policy failure, restarts the SDK session
 * with the same policy source and closes the screen. Closing for any reason also restarts the
 * session in onDestroy.
 */
package com.salesforce.security.core.ui

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.salesforce.security.core.app.CriticalReporter
import com.salesforce.security.core.app.SecuritySDKManager
import security.model.FailureType
import policy.source.PolicySource
import app.database.IdResources
import com.Tableau.TableauApp.R
import app.storage.session.DatabaseSessionStore

/**
 * Presents Network scan results requiring a network connection,
 * but no network connection is available.
 */
class NetworkErrorActivity : AppCompatActivity() {

    /**
     * Read once when the activity is built, so the reporter and both session restarts use this
     * same source object.
     */
    val policyRepository: PolicySource = SecuritySDKManager.SdkInstanceProvider.session

    /**
     * Reports the critical policy results, unregisters the policy source and closes the screen.
     */
    private fun onResolveClicked(
        activity: NetworkErrorActivity,
        view: View
    ) {
        CriticalReporter.report(
            FailureType.CriticalPolicy,
            DatabaseSessionStore.loadResults(activity.policyRepository)
        )
        // The finish below triggers onDestroy, which calls startSession again with the same
        // source.
        SecuritySDKManager.SdkInstanceProvider.startSession(activity.policyRepository)
        activity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.network_error_activity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        val activity = this
        findViewById<View>(IdResources.resolve_button)
            .apply {
                (this as Button).setOnClickListener { onResolveClicked(activity, it) }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        SecuritySDKManager.SdkInstanceProvider.startSession(policyRepository)
    }
}
