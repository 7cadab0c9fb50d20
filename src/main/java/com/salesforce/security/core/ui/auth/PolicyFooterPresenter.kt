/*
 * Drives the footer and header buttons of a screen that lists policy results. setPolicyResults
 * either closes the screen when no failed result needs action, or fills the recycler and wires the
 * logout and resolve click handlers. Each handler and the footer update work out a severity off
 * the main thread through PolicyGrouper.groupByAction, then branch on it on the UI thread. The
 * resolve path for Error severity reloads results and calls setPolicyResults again, so the whole
 * flow can repeat.
 */
package com.salesforce.security.core.ui.auth

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.salesforce.security.core.app.ActivityLifecycleTracker
import com.salesforce.security.core.app.CriticalReporter
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.PolicyActivity
import com.salesforce.security.core.ui.SecurityRecyclerView
import app.database.IdResources
import app.database.StringIds
import app.security.resources.AppResources
import app.security.ui.SecurityScreens
import app.session.policy.SessionPolicies
import app.storage.session.DatabaseSessionStore
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.Section
import policy.ordering.PolicyGrouper
import policy.result.PolicyResult
import security.logging.SecurityLogger
import security.model.FailureType
import security.model.LogLevel
import security.scope.MainCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PolicyFooterPresenter(
    private val recycler: SecurityRecyclerView,
    private val activity: PolicyActivity
) : PolicyListView {
    override val recyclerView: SecurityRecyclerView
        get() = recycler
    override val adapter: GroupAdapter<GroupieViewHolder>
        get() = recycler.groupAdapter
    /**
     * Always null, so this presenter supplies no item click listener.
     */
    override val itemClickListener: OnItemClickListener?
        get() = null

    override suspend fun buildSection(policyResults: List<PolicyResult>): Section {
        // Always an empty Section; the rows are filled by recycler.setData in setPolicyResults
        // instead.
        return Section()
    }

    override fun setPolicyResults(policyResults: List<PolicyResult>) {
        // Nothing left that needs resolving: close the policy screen
        if (policyResults.isEmpty() || !policyResults.any {
                // A result needs action only when it failed and its action is neither Debug nor
                // Info. For example, one failed Warn result keeps the screen open, while a list
                // holding only failed Info results, or an empty list, closes it.
                !it.passed && it.action !in mutableListOf(
                    LogLevel.Debug,
                    LogLevel.Info
                )
            }) {
            CoroutineScope(Dispatchers.Main).launch {
                // Marks the check as done before finishing, so closing without any failure still
                // records it.
                RecentPolicyCheck.markChecked()
                activity.finish()
            }
            return
        }
        recycler.setData(policyResults)
        val resolveButton = activity.findViewById<Button>(IdResources.resolve_button)
        val logoutButton = activity.findViewById<TextView>(IdResources.logout_header_button)
        // The footer state is worked out from results reloaded from DatabaseSessionStore, not from
        // the policyResults passed in here.
        updateFooterButton(resolveButton)
        // Both listeners capture this call's policyResults; a later call to setPolicyResults
        // replaces them with the new list.
        logoutButton.setOnClickListener {
            onLogoutClick(policyResults, it)
        }
        resolveButton.setOnClickListener {
            onResolveClick(policyResults, logoutButton, it)
        }

    }

    private fun finishActivity() {
        // Finishes only when the recycler's context is an Activity; otherwise it does nothing.
        if (recycler.context is Activity) {
            (recycler.context as Activity).finish()
        }
    }

    private suspend fun loadSeverity(policyResults: List<PolicyResult>): LogLevel {
        // Grouping runs on the IO dispatcher, and its LogLevel result is the severity that every
        // branch below switches on.
        return withContext(Dispatchers.IO) {
            PolicyGrouper.groupByAction(policyResults)
        }
    }

    private fun onLogoutClick(policyResults: List<PolicyResult>, view: View?) {
        MainCoroutineScope.launch {
            val severity = loadSeverity(policyResults)
            activity.runOnUiThread {
                // Only Error severity opens the logout dialog; with any other severity the tap
                // does nothing.
                if (severity == LogLevel.Error) {
                    activity.showLogoutDialog()
                }
            }
        }
    }

    private fun onResolveClick(policyResults: List<PolicyResult>, logoutButton: TextView, view: View) {
        MainCoroutineScope.launch {
            val severity = loadSeverity(policyResults)
            withContext(Dispatchers.Main) {
                when (severity) {
                    // Error reloads and re-applies results. Critical closes the screen, reports
                    // the stored results and starts a new session. Any other severity marks the
                    // check done, closes the screen and runs the lifecycle callback.
                    LogLevel.Error -> {
                        refreshLogoutButton(logoutButton)
                    }
                    LogLevel.Critical -> {
                        finishActivity()
                        CriticalReporter.report(
                            FailureType.CriticalPolicy,
                            DatabaseSessionStore.loadResults(SecuritySDKManager.session)
                        )
                        SecuritySDKManager.startSession()
                    }

                    else -> {
                        RecentPolicyCheck.markChecked()
                        finishActivity()
                        ActivityLifecycleTracker.runCallbackOnMain()
                    }
                }
            }
        }
    }

    private fun refreshLogoutButton(logoutButton: TextView) {
        MainCoroutineScope.launch {
            withContext(Dispatchers.Main) {
                // The logout header is made unclickable while results reload and clickable again
                // once loadResults returns.
                logoutButton.isClickable = false
            }
            SecuritySDKManager.loadResults { results ->
                setPolicyResults(results)
                // After the results are re-applied, a single critical failure in the session's
                // policies opens the biometric screen.
                if (SessionPolicies.forSession(SecuritySDKManager.session)
                        .hasSingleCriticalFailure()
                ) {
                    SecurityScreens.showBiometricScreen(activity)
                }
            }
            withContext(Dispatchers.Main) {
                logoutButton.isClickable = true
            }
        }
    }

    private fun updateFooterButton(button: Button) {
        MainCoroutineScope.launch {
            val policyResults = DatabaseSessionStore.loadResults(SecuritySDKManager.session)
            val severity = loadSeverity(policyResults)
            val logoutButton = activity.findViewById<TextView>(IdResources.logout_header_button)
            activity.runOnUiThread {
                SecurityLogger.logInfo("Changing button based on ${severity.name}")
                when (severity) {
                    LogLevel.Critical -> {
                        // Critical always labels the button close. The footer section is hidden
                        // within the same session and shown otherwise, and the logout header is
                        // hidden either way.
                        if (SecuritySDKManager.isSameSession()) {
                            showFooter(
                                AppResources.getAppString(StringIds.close),
                                false,
                                button
                            )
                        } else {
                            showFooter(
                                AppResources.getAppString(StringIds.close),
                                true,
                                button
                            )
                        }
                        logoutButton.visibility = View.GONE
                    }
                    // Warn shows the footer with a dismiss label and hides the logout header.
                    LogLevel.Warn -> {
                        showFooter(
                            AppResources.getAppString(StringIds.dismiss),
                            true,
                            button
                        )
                        logoutButton.visibility = View.GONE
                    }

                    else -> {
                        // Any other severity, such as Error, shows retry, and the logout header is
                        // visible only when the session differs.
                        showFooter(AppResources.getAppString(StringIds.retry), true, button)
                        if (SecuritySDKManager.isSameSession()) {
                            logoutButton.visibility = View.GONE
                        } else {
                            logoutButton.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    private fun showFooter(text: String, isActive: Boolean, button: Button) {
        SecurityLogger.logInfo("Setting footer to show $text and is active is $isActive")
        // updateFooter changes views, so it is posted to the UI thread even when the caller is
        // already on it.
        activity.runOnUiThread {
            updateFooter(button, text, isActive)
        }
    }

    private fun updateFooter(button: Button, text: String, isActive: Boolean) {
        val footerSection = activity.findViewById<View>(IdResources.footer_section)
        button.text = text
        // Hiding the footer section hides the button with it, although its text is still set.
        if (!isActive) {
            footerSection.visibility = View.GONE
        } else {
            footerSection.visibility = View.VISIBLE
        }
    }
}
