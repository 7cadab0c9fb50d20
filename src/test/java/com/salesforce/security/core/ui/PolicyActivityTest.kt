/*
 * Runs PolicyActivity through its list, footer and logout flows against stored results.
 * openThroughLauncher stores the results with an app screen in front and starts the screen through
 * SecurityScreens. footerButton waits for both the footer label and a filled list, because the
 * screen fills them in later. laidOutTexts measures and lays out the list at a fixed size so its
 * rows exist, then collects every TextView's text in view order. Tests that expect a logout select
 * a session other than the current one.
 */
package com.salesforce.security.core.ui

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.security.ui.SecurityScreens
import app.storage.session.DatabaseSessionStore
import com.Tableau.TableauApp.R
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.ScreenRun.failed
import com.salesforce.security.core.ui.ScreenRun.waitUntil
import com.salesforce.security.core.ui.auth.RecentPolicyCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import policy.result.Identifiable
import policy.result.PolicyResult
import security.model.LogLevel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PolicyActivityTest {

    /**
     * Set as the provider's selected session in the tests that expect the logout path.
     */
    private val otherSession = object : Identifiable {
        override val id = "other"
    }

    @Before
    fun start() = ScreenRun.start()

    private fun openThroughLauncher(vararg results: PolicyResult): PolicyActivity {
        ScreenRun.resumeAnAppScreen()
        ScreenRun.store(*results)
        SecurityScreens.launchPolicyScreen()
        return ScreenRun.open(PolicyActivity::class.java, ScreenRun.nextStarted())
    }

    /** The footer button once both the list and the footer have been set up for the results. */
    private fun footerButton(activity: PolicyActivity, label: String): Button {
        val button = activity.findViewById<Button>(R.id.resolve_button)
        val list = activity.findViewById<SecurityRecyclerView>(R.id.sf__policy_list)
        // Without the item-count condition, the label could be checked before the list's results
        // had arrived.
        waitUntil { button.text.toString() == label && list.adapter!!.itemCount > 0 }
        return button
    }

    private fun footerShown(activity: PolicyActivity) =
        activity.findViewById<View>(R.id.footer_section).visibility == View.VISIBLE

    /**
     * Recurses depth first, so texts come out in child order; views that are neither a TextView
     * nor a group add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun laidOutTexts(list: SecurityRecyclerView): List<String> {
        // The list creates and binds its rows only during layout, so it is measured and laid out
        // at 1080 by 4000 pixels first; rows below that height would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return texts(list)
    }

    @Test
    fun aBlockingResultOpensTheFailuresGroupedByLevelWithCounts() {
        // Of the five failures only Critical (c), Error (b and d) and Warn (a) get a count row,
        // giving counts 1, 2 and 1; the Info failure appears nowhere in the texts.
        ScreenRun.store(
            failed("a", LogLevel.Warn), failed("b", LogLevel.Error), failed("c", LogLevel.Critical),
            failed("d", LogLevel.Error), failed("e", LogLevel.Info),
            PolicyResult("f", "n", "d", "m", true, "true", "true", LogLevel.Critical)
        )
        ScreenRun.resumeAnAppScreen()
        val activity = ScreenRun.open(PolicyActivity::class.java, ScreenRun.nextStarted())
        val list = activity.findViewById<SecurityRecyclerView>(R.id.sf__policy_list)

        // Five items: the header, three level groups and the footer child that is clicked below.
        waitUntil { list.adapter?.itemCount == 5 }

        assertEquals(
            listOf(activity.getString(R.string.unhealthy_info),
                "1", "Critical issue", "2", "Errors", "1", "Warning"),
            laidOutTexts(list)
        )
        val title = activity.findViewById<TextView>(R.id.screen_title_view)
        assertEquals(activity.getString(R.string.header_title), title.text.toString())

        // The list's footer switches to the passed checks, and Back switches back.
        list.getChildAt(4).performClick()
        // The passed view shows the health header and one group counting the single passed check
        // "f".
        waitUntil { laidOutTexts(list) == listOf(activity.getString(R.string.health_info), "1", "Passed check") }
        assertEquals(activity.getString(R.string.info_panel), title.text.toString())
        activity.onBackPressed()
        waitUntil { laidOutTexts(list).firstOrNull() == activity.getString(R.string.unhealthy_info) }
        assertEquals(activity.getString(R.string.header_title), title.text.toString())
    }

    @Test
    fun warningFooterDismissesAndMarksTheCheckDone() {
        val activity = openThroughLauncher(failed("a", LogLevel.Warn))
        val button = footerButton(activity, "Dismiss")
        assertTrue(footerShown(activity))

        // Dismiss on a Warn-only screen finishes it and sets the recent-check flag asserted below.
        button.performClick()

        waitUntil { activity.isFinishing }
        assertTrue(RecentPolicyCheck.isRecentlyChecked())
    }

    @Test
    fun errorFooterRetriesAndClosesOnceNothingFails() {
        val activity = openThroughLauncher(failed("a", LogLevel.Error))
        val button = footerButton(activity, "Retry")
        assertTrue(footerShown(activity))
        // The passing result replaces the stored failure of "a" before Retry, so the recheck finds
        // nothing failing.
        ScreenRun.store(PolicyResult("a", "n", "d", "m", true, "true", "true", LogLevel.Error))

        button.performClick()

        waitUntil { activity.isFinishing }
    }

    @Test
    fun criticalFooterClosesAndLogsOutInAnotherSession() {
        // Selecting another session is what lets the Critical footer show and close the screen;
        // the next test covers the same-session case.
        SecuritySDKManager.sessionProvider.selected = otherSession
        val activity = openThroughLauncher(failed("a", LogLevel.Critical))
        val button = footerButton(activity, "Close")
        // Here the footer can appear after its label is set, so its visibility is awaited rather
        // than asserted once.
        waitUntil { footerShown(activity) }

        button.performClick()

        waitUntil { activity.isFinishing }
        // Closing clears the stored results, and isSameSession is true afterwards.
        assertEquals(emptyList<PolicyResult>(), DatabaseSessionStore.loadResults(SecuritySDKManager.session))
        assertTrue(SecuritySDKManager.isSameSession())
    }

    @Test
    fun criticalFooterStaysHiddenInTheSameSession() {
        val activity = openThroughLauncher(failed("a", LogLevel.Critical))
        footerButton(activity, "Close")

        assertFalse(footerShown(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun logoutAsksFirstAndLogsOutOnConfirm() {
        SecuritySDKManager.sessionProvider.selected = otherSession
        val activity = openThroughLauncher(failed("a", LogLevel.Error))
        footerButton(activity, "Retry")
        val logout = activity.findViewById<TextView>(R.id.logout_header_button)
        // The logout header is shown in another session at Error level.
        assertEquals(View.VISIBLE, logout.visibility)

        logout.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Dismiss closes the dialog and leaves the screen open; the second press of logout shows a
        // new dialog.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dismiss_button).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)

        logout.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirm_button).performClick()

        // Confirming finishes the screen and clears the results at once, with no waiting.
        assertTrue(activity.isFinishing)
        assertEquals(emptyList<PolicyResult>(), DatabaseSessionStore.loadResults(SecuritySDKManager.session))
    }
}
