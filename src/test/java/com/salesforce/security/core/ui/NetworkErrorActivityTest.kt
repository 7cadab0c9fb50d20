/*
 * Checks that the network-error screen, once started on app resume, clears the session's stored
 * results and finishes when its resolve button is pressed.
 */
package com.salesforce.security.core.ui

import android.app.Application
import android.widget.Button
import app.storage.session.DatabaseSessionStore
import com.Tableau.TableauApp.R
import com.salesforce.security.core.app.SecuritySDKManager
import com.salesforce.security.core.ui.ScreenRun.failed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import policy.result.PolicyResult
import security.model.LogLevel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkErrorActivityTest {

    @Before
    fun start() = ScreenRun.start()

    @Test
    fun resolveReportsClearsTheSessionAndCloses() {
        // The launcher picks this screen by a result whose name the app keeps encoded; the
        // decoder stand-in gives "" for it.
        ScreenRun.store(failed("", LogLevel.Error))
        // The result is stored before the app screen resumes, so the resume check already sees it
        // and starts this screen.
        ScreenRun.resumeAnAppScreen()
        // open also asserts that the started intent names NetworkErrorActivity.
        val activity = ScreenRun.open(NetworkErrorActivity::class.java, ScreenRun.nextStarted())

        activity.findViewById<Button>(R.id.resolve_button).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(emptyList<PolicyResult>(), DatabaseSessionStore.loadResults(SecuritySDKManager.session))
    }
}
