/*
 * Shows the system biometric prompt over a BiometricActivity and records the outcome against the
 * current session. Calling prepareAndAuthenticate hides the logout and footer views and then opens
 * the prompt, using prompt settings built once in init. On error, a failed policy result is saved,
 * the policy screen is shown and the activity finishes. On success, the time is stored in
 * BiometricRecencyTracker and a passed result is saved. Then either the policy screen opens, when
 * session policies report a warning or worse, or the lifecycle tracker's callback runs on the main
 * thread; the activity finishes in both cases.
 */
package com.salesforce.security.core.ui.auth

import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import app.database.IdResources
import app.database.StringIds
import app.security.ui.SecurityScreens
import app.session.policy.SessionPolicies
import app.validation.policy.PolicyRegistry
import app.security.resources.AppResources
import app.storage.session.DatabaseSessionStore
import security.logging.SecurityLogger
import com.salesforce.security.core.app.ActivityLifecycleTracker
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.BiometricActivity
import java.util.concurrent.Executors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BiometricAuthenticator(private val activity: BiometricActivity) {
    private val promptInfo: BiometricPrompt.PromptInfo
    private var allowedAuthenticators: Int

    fun prepareAndAuthenticate() {
        val logoutButton = activity.findViewById<TextView>(IdResources.logout_header_button)
        logoutButton.visibility = View.GONE

        val footerSection = activity.findViewById<View>(IdResources.footer_section)
        footerSection.visibility = View.GONE

        showPrompt()
    }

    private fun showPrompt() {
        val executor = Executors.newSingleThreadExecutor()
        // A new single-thread executor is made per prompt, so both callbacks run on that
        // background thread rather than the main thread.
        BiometricPrompt(activity, executor, authCallback).authenticate(promptInfo)
    }

    private val authCallback: BiometricPrompt.AuthenticationCallback =
        object : BiometricPrompt.AuthenticationCallback() {
            // called when an unrecoverable error occurs
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                // Saving the failed result comes before showing the policy screen, so that screen
                // can read the stored failure.
                DatabaseSessionStore.saveResult(
                    SecuritySDKManager.session,
                    PolicyRegistry.failedPolicy
                )
                SecurityLogger.logError("Error on biometrics: $errString with errorCode $errorCode")

                SecurityScreens.showPolicyScreen(activity)
                activity.finish()
            }

            // called when biometric is valid 
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                val securityContext = SecuritySDKManager.session
                // Stamping the time first makes BiometricRecencyTracker.isRecentlySuccessful
                // report true for the next ten seconds.
                BiometricRecencyTracker.recordSuccess()
                DatabaseSessionStore.saveResult(securityContext, PolicyRegistry.passedPolicy)

                val policies = SessionPolicies(securityContext)
                val hasWarningOrWorse = policies.hasWarningOrWorse()
                if (hasWarningOrWorse) {
                    SecurityLogger.logInfo("Too many errors, launching policy immediately")
                    SecurityScreens.showPolicyScreen(activity)
                } else {
                    SecurityLogger.logInfo("Running post action")
                    // This callback is off the main thread, so the post action goes to the main scope.
                    MainScope().launch {
                        ActivityLifecycleTracker.runCallbackOnMain()
                    }
                }
                // This runs in both branches right after the launch is queued, so the main-thread
                // callback may run after finishing has begun.
                activity.finish()
            }
        }

    init {
        // Only API levels 28 and 29 also accept weak biometrics; every other level allows strong
        // biometrics or the device credential.
        allowedAuthenticators = if (Build.VERSION.SDK_INT == 28 || Build.VERSION.SDK_INT == 29) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL or BiometricManager.Authenticators.BIOMETRIC_WEAK
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(AppResources.getAppString(StringIds.biometric_dialog_title))
            .setSubtitle(AppResources.getAppString(StringIds.biometric_dialog_subtitle))
            .setAllowedAuthenticators(allowedAuthenticators)
            .build()
    }
}
