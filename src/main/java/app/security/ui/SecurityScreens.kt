package app.security.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.storage.session.DatabaseSessionStore
import app.strings.StringDecoder
import com.salesforce.security.core.app.ActivityLifecycleTracker
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.BiometricActivity
import com.salesforce.security.core.ui.NetworkErrorActivity
import com.salesforce.security.core.ui.PolicyActivity
import com.salesforce.security.core.ui.auth.BiometricRecencyTracker
import com.salesforce.security.core.ui.auth.RecentPolicyCheck
import policy.source.PolicySource
import security.logging.SecurityLogger

/**
 * Launcher for security-related screens.
 *
 * This class centralizes screen navigation related to app security checks,
 * launching the biometric authentication and policy screens.
 */
class SecurityScreens {

    /**
     * Implementation of the launcher pattern for security screens.
     */
    companion object Launcher {

        /**
         * Runs once, the first time the companion is accessed, before any launcher method runs.
         */
        init {
            // Decode calls whose results are discarded
            StringDecoder.decodeString(9118477411616180890L)
            StringDecoder.decodeString(9118477549055134362L)
            StringDecoder.decodeString(9118477699378989722L)
            StringDecoder.decodeString(9118477815343106714L)
            StringDecoder.decodeString(9118478073041144474L)
            StringDecoder.decodeString(9118478193300228762L)
            StringDecoder.decodeString(9118478304969378458L)
            StringDecoder.decodeString(9118478446703299226L)
            StringDecoder.decodeString(9118478566962383514L)
            StringDecoder.decodeString(9118470028567399066L)
            StringDecoder.decodeString(9118470054337202842L)
            StringDecoder.decodeString(9118470299150338714L)
            StringDecoder.decodeString(9118470397934586522L)
            StringDecoder.decodeString(9118470552553409178L)
            StringDecoder.decodeString(9118470702877264538L)
            StringDecoder.decodeString(9118470827431316122L)
            StringDecoder.decodeString(9118470964870269594L)
            StringDecoder.decodeString(9118471110899157658L)
            StringDecoder.decodeString(9118471256928045722L)
            StringDecoder.decodeString(9118471385777064602L)
            StringDecoder.decodeString(9118471523216018074L)
            StringDecoder.decodeString(9118471669244906138L)
            StringDecoder.decodeString(9118471785209023130L)
            StringDecoder.decodeString(9118471918353009306L)
            StringDecoder.decodeString(9118472051496995482L)
            StringDecoder.decodeString(9118472176051047066L)
        }

        /**
         * Launches the biometric authentication screen using the application context.
         */
        fun launchBiometricScreen() {
            // The application context is not an Activity, so showBiometricScreen adds
            // FLAG_ACTIVITY_NEW_TASK.
            showBiometricScreen(SecuritySDKManager.application)
        }

        /**
         * Launches the security policy screen using the application context.
         */
        fun launchPolicyScreen() {
            showPolicyScreen(SecuritySDKManager.application)
        }

        /**
         * Shows the biometric authentication screen.
         *
         * @param context The context to use for launching the activity
         */
        @JvmStatic
        fun showBiometricScreen(context: Context) {
            // Returns without launching when either check holds, so a recent success suppresses
            // another prompt.
            if (ActivityLifecycleTracker.isBiometricActivity() ||
                BiometricRecencyTracker.isRecentlySuccessful()
            ) {
                return
            }

            // setPackage keeps the intent inside this app. REORDER_TO_FRONT brings an existing
            // instance forward instead of stacking a second one.
            val intent = Intent(context, BiometricActivity::class.java).apply {
                setPackage(context.packageName)
                addFlags(
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
            }

            // Logs which context class requested the screen.
            SecurityLogger.logInfo(StringDecoder.decodeString(9118472558303136410L) + context.javaClass.name)

            // startActivity from a non-Activity context throws AndroidRuntimeException unless
            // NEW_TASK is set.
            if (context !is Activity && context !is AppCompatActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
        }

        /**
         * Shows the security policy screen.
         * Shows NetworkErrorActivity instead when a current policy's devName matches a decoded value.
         *
         * @param context The context to use for launching the activity
         */
        @JvmStatic
        fun showPolicyScreen(context: Context) {
            // Same guard as the biometric screen. A policy or network error screen already showing,
            // or a recent check, skips the launch.
            if (ActivityLifecycleTracker.isPolicyOrNetworkError() ||
                RecentPolicyCheck.isRecentlyChecked()
            ) {
                return
            }

            // Policies are reloaded for the current session on every call. If no policy's devName
            // matches the decoded value, including when the list is empty, PolicyActivity is
            // chosen.
            val policies = DatabaseSessionStore.loadResults(SecuritySDKManager.session)
            
            // Determine which activity to launch based on policy state
            val intent = if (policies.any { it.devName == StringDecoder.decodeString(9118472309195033242L) }) {
                Intent(context, NetworkErrorActivity::class.java)
            } else {
                Intent(context, PolicyActivity::class.java)
            }.apply {
                setPackage(context.packageName)
                // NO_HISTORY removes the screen from the back stack once the user leaves it. The
                // biometric screen does not set this flag.
                addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
            }

            // Same rule as showBiometricScreen: without NEW_TASK, a non-Activity context cannot
            // start the activity.
            if (context !is Activity && context !is AppCompatActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
        }

        /**
         * Returns the given policy source unchanged.
         *
         * @param source The policy source to pass through
         * @return The unchanged policy source
         */
        @JvmStatic
        @JvmOverloads
        fun passThrough(source: PolicySource): PolicySource {
            // Returns the same instance; nothing is copied or checked.
            return source
        }
    }
}
