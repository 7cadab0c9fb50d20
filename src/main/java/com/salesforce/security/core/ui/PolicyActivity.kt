/*
 * Shows the stored policy scan results on a secure screen. onCreate sets the layout and calls
 * loadPolicies, which cancels pending main-scope work, creates the footer presenter for the list,
 * disables refresh and hides the back icon. onResume then pushes freshly loaded results into that
 * presenter each time the screen returns. onNewIntent repeats loadPolicies, and the logout dialog
 * ends the session through CriticalReporter before closing.
 */
package com.salesforce.security.core.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.salesforce.security.core.app.CriticalReporter
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.auth.PolicyFooterPresenter
import sdk.mobile.icons.IconFactory
import security.logging.SecurityLogger
import security.model.LogLevel
import security.scope.MainCoroutineScope
import com.Tableau.TableauApp.R
import app.database.IdResources
import sdk.mobile.security.ui.databinding.PolicyActivityBinding
import sdk.mobile.security.ui.databinding.PolicyLogoutDialogBinding
import app.security.resources.AppResources
import app.storage.session.DatabaseSessionStore

/**
 * Presents policy scanner results to the user.
 */
class PolicyActivity : AppCompatActivity() {

    /**
     * Views are looked up on first use, which must come after setContentView in onCreate or
     * findViewById finds nothing.
     */
    private val backIconLazy = lazy { findViewById<AppCompatImageView>(IdResources.back_icon) }
    private val refreshLayoutLazy =
        lazy { findViewById<SwipeRefreshLayout>(IdResources.refresh_security) }
    private val policyListLazy =
        lazy { findViewById<SecurityRecyclerView>(IdResources.sf__policy_list) }

    /**
     * Built at construction from the application and app resources, not this activity's views, so
     * it is ready before the layout exists.
     */
    private val backIconDrawable: Drawable = IconFactory.createDrawable(
        SecuritySDKManager.SdkInstanceProvider.application,
        IconFactory.Icon.UtilityBack,
        AppResources.getAppResources().getDimensionPixelSize(R.dimen.slds_square_icon_utility_medium),
        AppResources.getAppResources().getColor(R.color.header_color, null)
    )

    /**
     * Set only by loadPolicies; onResume relies on onCreate having already run loadPolicies, since
     * onCreate always precedes onResume.
     */
    private lateinit var loader: PolicyFooterPresenter

    private fun dismissDialog(
        dialog: AlertDialog,
        view: View
    ) {
        dialog.dismiss()
    }

    private fun confirmLogout(
        dialog: AlertDialog,
        activity: PolicyActivity,
        view: View
    ) {
        dialog.dismiss()
        CriticalReporter.setSession()
        activity.finish()
    }

    private val backIcon get() = backIconLazy.value
    private val refreshLayout get() = refreshLayoutLazy.value
    private val policyList get() = policyListLazy.value

    @Suppress("SENSELESS_COMPARISON")
    private fun loadPolicies() {
        // Cancels work still pending on the main scope before a new presenter replaces the old
        // one.
        MainCoroutineScope.cancelAll()
        loader = PolicyFooterPresenter(policyList, this)
        val results = DatabaseSessionStore.loadResults(SecuritySDKManager.SdkInstanceProvider.session)
        // True when at least one result failed with a Critical action; for example, one failed
        // Critical result among passing ones gives true, while failures at any other level give
        // false.
        val hasCriticalViolations =
            results.filter { result -> !result.passed && result.action == LogLevel.Critical }
                .isNotEmpty()
        if (hasCriticalViolations) {
            refreshLayout.isEnabled = false
        }
        refreshLayout.isEnabled = false
        backIcon.setImageDrawable(backIconDrawable)
        backIcon.setBackgroundColor(
            resources.getColor(
                R.color.title_bar_background,
                null
            )
        )
        // With the icon hidden, onBackPressed takes its home-screen branch.
        backIcon.visibility = View.GONE
    }

    fun showLogoutDialog() {
        val dialog = AlertDialog.Builder(this)
            .setView(R.layout.policy_logout_dialog)
            .show()
        // The dialog's views exist only after show(), so the lookup comes after it, and a missing
        // container skips the button wiring.
        val container = dialog.findViewById<View>(IdResources.logoutContainer)
        SecurityLogger.logInfo("View was null: ${container == null}")
        container?.run {
            val activity = this@PolicyActivity
            PolicyLogoutDialogBinding.bind(this).apply {
                dismissButton.setOnClickListener { dismissDialog(dialog, it) }
                confirmButton.setOnClickListener { confirmLogout(dialog, activity, it) }
            }
        }
    }

    override fun onBackPressed() {
        // Only a visible back icon is clicked; otherwise an ACTION_MAIN home intent sends the app
        // to the background and leaves this activity in place instead of closing it.
        if (backIcon.visibility == View.VISIBLE) {
            backIcon.performClick()
        } else {
            startActivity(Intent().apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_HOME)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.policy_activity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        PolicyActivityBinding.inflate(layoutInflater)
        loadPolicies()
    }

    override fun onDestroy() {
        super.onDestroy()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        MainCoroutineScope.cancelAll()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        loadPolicies()
    }

    override fun onResume() {
        super.onResume()
        loader.setPolicyResults(
            DatabaseSessionStore.loadResults(
                SecuritySDKManager.SdkInstanceProvider.session
            )
        )
    }
}
