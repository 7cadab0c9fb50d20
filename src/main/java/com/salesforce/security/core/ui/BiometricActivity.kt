/*
 * Runs biometric authentication on a screen that blocks screenshots and recent-apps previews, and
 * relaunches the biometric screen whenever it closes without a recent success, so it cannot simply
 * be dismissed.
 */
package com.salesforce.security.core.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.salesforce.security.core.ui.auth.BiometricAuthenticator
import com.salesforce.security.core.ui.auth.BiometricRecencyTracker
import com.Tableau.TableauApp.R
import app.security.ui.SecurityScreens

/**
 * Handles the biometric authentication.
 */
class BiometricActivity : AppCompatActivity() {

    private val authenticator = BiometricAuthenticator(this)

    override fun finish() {
        super.finish()
        // Checked after the close, so a back press or cancel without success brings the prompt
        // straight back.
        if (!BiometricRecencyTracker.isRecentlySuccessful()) {
            SecurityScreens.launchBiometricScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.policy_activity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        authenticator.prepareAndAuthenticate()
    }

    /**
     * Restarts authentication when an existing instance receives a new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        authenticator.prepareAndAuthenticate()
    }
}
