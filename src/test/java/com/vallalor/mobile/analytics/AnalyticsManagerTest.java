/*
 * Checks that the singleton AnalyticsManager sends events to Pinpoint's store, and breadcrumbs and
 * errors to Bugsnag, covering metadata, redaction and the saved on-off switch. Each test gets the
 * manager from AnalyticsSetup.manager(). That call initializes it once per sandbox and clears the
 * recorded errors and reports. Results are read back from Pinpoint's database and from the reports
 * captured in place of delivery. The manager is shared between tests, so a test that changes its
 * state puts it back.
 */
package com.vallalor.mobile.analytics;

import static com.vallalor.mobile.analytics.AnalyticsSetup.DEVICE_ID;
import static com.vallalor.mobile.analytics.AnalyticsSetup.lastPinpointEvent;
import static com.vallalor.mobile.analytics.AnalyticsSetup.manager;
import static com.vallalor.mobile.analytics.AnalyticsSetup.nextReport;
import static com.vallalor.mobile.analytics.AnalyticsSetup.pinpointEvents;
import static com.vallalor.mobile.analytics.AnalyticsSetup.seenErrors;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.QueuedWork;
import android.preference.PreferenceManager;

import com.bugsnag.android.Breadcrumb;
import com.bugsnag.android.Bugsnag;
import com.facebook.react.common.JavascriptException;
import com.vallalor.analytics.AnalyticsSink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsManagerTest {

    @Test
    public void initializeStartsPinpointAndBugsnagAndEventsReachBoth() throws Exception {
        AnalyticsManager manager = manager();
        assertEquals(DEVICE_ID, manager.getDeviceId());
        // Initialization itself records an install event carrying the device id.
        assertEquals(DEVICE_ID, lastPinpointEvent("AndroidInstalledBy").getString("DeviceID"));

        // Each tracked event reaches both trackers. Every Pinpoint event carries the device id,
        // and Bugsnag gets a breadcrumb with the same properties.
        manager.trackEventWithProperties("Opened", Collections.singletonMap("Mode", "Offline"));
        manager.trackEvent("Closed");
        assertEquals("Offline", lastPinpointEvent("Opened").getString("Mode"));
        assertEquals(DEVICE_ID, lastPinpointEvent("Closed").getString("DeviceID"));
        // The breadcrumbs are read from the end. Closed is the newest, and Opened, with its Mode
        // metadata, is the one before it.
        List<Breadcrumb> crumbs = new ArrayList<>(Bugsnag.getClient().getBreadcrumbs());
        assertEquals("Closed", crumbs.get(crumbs.size() - 1).getName());
        assertEquals("Offline", crumbs.get(crumbs.size() - 2).getMetadata().get("Mode"));

        // flush hands the stored events to Pinpoint's submission; with no identity pool configured
        // here it gets no credentials, and the library drops the batch without sending it.
        manager.flush();
        // Polls up to 100 times at 100 ms, about ten seconds, until the submission has removed the
        // Opened events from the store.
        for (int i = 0; i < 100 && !pinpointEvents("Opened").isEmpty(); i++) Thread.sleep(100);
        assertTrue(pinpointEvents("Opened").isEmpty());
    }

    @Test
    public void errorsReachBugsnagAndPinpointWithTheirMetadata() throws Exception {
        AnalyticsManager manager = manager();
        // Each kind of metadata lands in its own report section. setMetadata goes under Server,
        // setMetadataForErrors under the section it names, and trackError's map under the extra
        // section read below.
        manager.setMetadata(Collections.singletonMap("Version", "2023.1"));
        manager.setMetadataForErrors("Viz", Collections.singletonMap("Sheet", "Sales"));
        manager.identify("someone@example.com");
        manager.trackError("warning", Collections.singletonMap("Where", "Login"), new IllegalStateException("boom"));

        JSONObject report = nextReport();
        assertEquals("warning", report.getString("severity"));
        assertEquals("java.lang.IllegalStateException", report.getJSONArray("exceptions").getJSONObject(0).getString("errorClass"));
        JSONObject metaData = report.getJSONObject("metaData");
        assertEquals("Login", metaData.getJSONObject("TableauExtra").getString("Where"));
        assertEquals("2023.1", metaData.getJSONObject("Server").getString("Version"));
        assertEquals("Sales", metaData.getJSONObject("Viz").getString("Sheet"));
        // The app section carries the version string passed to initialize. The release stage is
        // the part of that string after its hyphen.
        assertEquals("21.719.5293-appstorerelease", metaData.getJSONObject("app").getString("codeBundleId"));
        assertEquals("appstorerelease", report.getJSONObject("app").getString("releaseStage"));
        // Anonymous: the user is the device, and identify passes no one on.
        assertEquals(DEVICE_ID, report.getJSONObject("user").getString("id"));
        assertFalse(report.getJSONObject("user").has("email"));
        assertTrue(pinpointEvents("UserID").isEmpty());

        // The Pinpoint event is named after the capitalized severity. It carries the exception's
        // message, its simple class name and the extra map.
        JSONObject warning = lastPinpointEvent("Warning");
        assertEquals("boom", warning.getString("FailureReason"));
        assertEquals("IllegalStateException", warning.getString("Type"));
        assertEquals("Login", warning.getString("Where"));
    }

    @Test
    public void javascriptCrashesAreDroppedAndUrlsRedactedWhenAnonymous() throws Exception {
        AnalyticsManager manager = manager();
        // A JavaScript exception passed to trackError never reaches the before-notify callback.
        manager.trackError("error", null, new JavascriptException("Unhandled JS Exception"));
        assertTrue(seenErrors.isEmpty());

        // In anonymous mode the URL inside the message is replaced by a marker. This happens both
        // in what the callback sees and in the delivered report.
        manager.trackError("info", null, new RuntimeException("failed https://host/views?id=1 twice"));
        assertEquals("failed <REDACTED> twice", seenErrors.get(0).getExceptionMessage());
        assertEquals("failed <REDACTED> twice", nextReport().getJSONArray("exceptions").getJSONObject(0).getString("message"));
    }

    @Test
    public void disablingStopsEveryCallAndIsSaved() throws Exception {
        AnalyticsManager manager = manager();
        // The check after re-enabling compares only this handler's class, not the instance.
        Thread.UncaughtExceptionHandler bugsnagHandler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Turning analytics off swaps out the crash handler, stores false under uiAnalytics,
            // and makes both track calls do nothing. The finally turns the shared manager back on
            // for the tests that follow.
            manager.setEnabled(false);
            assertFalse(manager.isEnabled());
            assertFalse(savedEnabled());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() != bugsnagHandler);
            manager.trackEvent("WhileOff");
            manager.trackError("warning", null, new IllegalStateException("off"));
            assertTrue(pinpointEvents("WhileOff").isEmpty());
            assertTrue(seenErrors.isEmpty());
        } finally {
            manager.setEnabled(true);
        }
        assertEquals(bugsnagHandler.getClass(), Thread.getDefaultUncaughtExceptionHandler().getClass());
        manager.trackEvent("WhileOn");
        // Once analytics is on again, exactly one event is recorded.
        assertEquals(1, pinpointEvents("WhileOn").size());
    }

    /**
     * Reads the stored switch, defaulting to true when it was never written.
     */
    private static boolean savedEnabled() {
        QueuedWork.waitToFinish(); // apply() writes in the background
        return PreferenceManager.getDefaultSharedPreferences(AnalyticsSetup.app).getBoolean("uiAnalytics", true);
    }

    @Test
    public void signInLibraryEventsReachTheTrackersThroughAnalyticsSink() throws Exception {
        // The same manager, used through the sink interface the sign-in library calls.
        AnalyticsSink sink = manager();
        sink.trackEventWithProperties("WebAuth", Collections.singletonMap("Result", "Success"));
        assertEquals("Success", lastPinpointEvent("WebAuth").getString("Result"));

        // The error map as the sign-in library's Analytics.trackError builds it.
        Map<String, String> error = new HashMap<>();
        error.put("Name", "ServerInfo");
        error.put("Message", "timed out");
        error.put("Stack", "java.net.SocketTimeoutException: timed out");
        error.put("Class", "java.net.SocketTimeoutException");
        // Here the error arrives as a map, so the report takes errorClass and message from its
        // Class and Message entries. The Pinpoint Type is therefore the full class name, not the
        // simple name a Throwable gives.
        sink.trackError("warning", error, Collections.singletonMap("Where", "SignIn"));

        JSONObject exception = nextReport().getJSONArray("exceptions").getJSONObject(0);
        assertEquals("java.net.SocketTimeoutException", exception.getString("errorClass"));
        assertEquals("timed out", exception.getString("message"));
        JSONObject warning = lastPinpointEvent("Warning");
        assertEquals("java.net.SocketTimeoutException", warning.getString("Type"));
        assertEquals("SignIn", warning.getString("Where"));
    }
}
