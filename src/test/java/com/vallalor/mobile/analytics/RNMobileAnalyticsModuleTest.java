/*
 * Checks that the React Native analytics module passes JavaScript calls to AnalyticsManager and
 * settles each promise. call runs a module method with a RecordingPromise and returns what it
 * resolved with, turning a rejection into a test failure. Results are read back through
 * AnalyticsSetup. Event and metadata maps keep only string values, with long keys and values cut.
 * The tests check both the report sections and the Pinpoint attributes that result.
 */
package com.vallalor.mobile.analytics;

import static com.vallalor.mobile.analytics.AnalyticsSetup.DEVICE_ID;
import static com.vallalor.mobile.analytics.AnalyticsSetup.app;
import static com.vallalor.mobile.analytics.AnalyticsSetup.lastPinpointEvent;
import static com.vallalor.mobile.analytics.AnalyticsSetup.manager;
import static com.vallalor.mobile.analytics.AnalyticsSetup.nextReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;
import com.vallalor.TableauPhoenix.TableauReactPackage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * JavaOnlyMap stands for the maps the bridge hands in; the module itself calls no Arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RNMobileAnalyticsModuleTest {

    /**
     * The module is built with a null context, since the methods called through it here need none.
     */
    private final RNMobileAnalyticsModule module = new RNMobileAnalyticsModule(null);

    @Test
    public void jsCallsReachTheTrackers() throws Exception {
        AnalyticsManager manager = manager();
        assertEquals("RNMobileAnalytics", module.getName());
        // isEnabled and getCommonId resolve with the manager's state and its device id. setEnabled
        // resolves with an empty string.
        assertEquals(true, call(p -> module.isEnabled(p)));
        assertEquals(DEVICE_ID, call(p -> module.getCommonId(p)));
        assertEquals("", call(p -> module.setEnabled(false, p)));
        assertFalse(manager.isEnabled());
        // Turned back on right away, because the manager is shared with the other tests.
        call(p -> module.setEnabled(true, p));

        call(p -> module.trackEvent("Tapped", JavaOnlyMap.of("Button", "Share"), p));
        assertEquals("Share", lastPinpointEvent("Tapped").getString("Button"));

        call(p -> module.identify("someone@example.com", p));
        call(p -> module.identifyServer(JavaOnlyMap.of("Server", "tableau.example", "Port", 443), p));
        call(p -> module.setMetadataForErrors("Viz", JavaOnlyMap.of("Sheet", "Sales"), p));
        // The error data supplies the exception's class, message and stack. Code goes to
        // native_error and GroupingHash to the report's grouping hash. From the extra map only
        // Where survives.
        call(p -> module.reportError("error",
                JavaOnlyMap.of("Class", "TypeError", "Message", "x is undefined",
                        "Stack", "render@index.bundle:12:7\nmain@index.bundle:3:1",
                        "Code", 42, "GroupingHash", "viz-load"),
                JavaOnlyMap.of("Where", "VizView", "Count", 2), p));

        JSONObject report = nextReport();
        JSONObject exception = report.getJSONArray("exceptions").getJSONObject(0);
        assertEquals("TypeError", exception.getString("errorClass"));
        assertEquals("x is undefined", exception.getString("message"));
        JSONObject frame = exception.getJSONArray("stacktrace").getJSONObject(0);
        assertEquals("render", frame.getString("method"));
        assertEquals("index.bundle", frame.getString("file"));
        assertEquals(12, frame.getInt("lineNumber"));
        assertEquals("error", report.getString("severity"));
        assertEquals("viz-load", report.getString("groupingHash"));
        JSONObject metaData = report.getJSONObject("metaData");
        assertEquals(42, metaData.getJSONObject("native_error").getInt("Code"));
        // Comparing the whole section shows that Count, a number, was left out.
        assertEquals("{\"Where\":\"VizView\"}", metaData.getJSONObject("TableauExtra").toString());
        assertEquals("tableau.example", metaData.getJSONObject("Server").getString("Server"));
        // Port, a number passed to identifyServer, is left out the same way.
        assertFalse(metaData.getJSONObject("Server").has("Port"));
        assertEquals("Sales", metaData.getJSONObject("Viz").getString("Sheet"));
        // identify was called, but in anonymous mode the report's user is still the device id.
        assertEquals(DEVICE_ID, report.getJSONObject("user").getString("id"));

        // The Error event takes Type from Class and FailureReason from Message.
        JSONObject error = lastPinpointEvent("Error");
        assertEquals("TypeError", error.getString("Type"));
        assertEquals("x is undefined", error.getString("FailureReason"));
        assertEquals("VizView", error.getString("Where"));
    }

    @Test
    public void timedEventMetadataShowsInTheNextReportUnderTheEventsName() throws Exception {
        AnalyticsManager manager = manager();
        // This module comes from the package's createNativeModules with a JVM React context, as
        // the app registers it. It is not the null-context instance above.
        RNMobileAnalyticsModule js = (RNMobileAnalyticsModule) new TableauReactPackage()
                .createNativeModules(JvmCatalystInstance.createReactContext(app)).stream()
                .filter(candidate -> candidate.getName().equals("RNMobileAnalytics")).findFirst().get();

        // trackTimedEvent resolves with an empty string. Its data then shows in the next error
        // report, under a section named after the event.
        assertEquals("", call(p -> js.trackTimedEvent("VizLoaded", JavaOnlyMap.of("Seconds", "2.5"), p)));
        manager.trackError("error", Collections.emptyMap(), new IllegalStateException("after the viz"));

        assertEquals("2.5", nextReport().getJSONObject("metaData").getJSONObject("VizLoaded").getString("Seconds"));
    }

    @Test
    public void onlyStringValuesAreKeptAndLongOnesCut() throws Exception {
        manager();
        // A 60-character key and a 250-character value, both over the limits checked below.
        String longKey = String.join("", Collections.nCopies(60, "k"));
        String longValue = String.join("", Collections.nCopies(250, "v"));
        call(p -> module.trackEvent("Filtered", JavaOnlyMap.of("Text", "x", "Number", 2, "Flag", true,
                "Nested", JavaOnlyMap.of("a", "b"), longKey, longValue), p));

        JSONObject attributes = lastPinpointEvent("Filtered");
        assertEquals("x", attributes.getString("Text"));
        // The key is cut to 49 characters and the value to 200.
        assertEquals(longValue.substring(0, 200), attributes.getString(longKey.substring(0, 49)));
        // Number, Flag and Nested are dropped, leaving Text, the cut key and the device id.
        assertEquals(3, attributes.length()); // with DeviceID

        call(p -> module.trackEvent("NoData", null, p));
        // With null data the event holds only the device id.
        assertEquals(1, lastPinpointEvent("NoData").length());
    }

    @Test
    public void reportErrorWithoutDataRejects() {
        manager();
        RecordingPromise promise = new RecordingPromise();
        // Null error data makes the module reject with a NullPointerException instead of
        // resolving.
        module.reportError("error", null, null, promise);
        assertTrue(promise.error instanceof NullPointerException);
    }

    private interface Call {
        void run(Promise promise);
    }

    /**
     * A rejection becomes an AssertionError, so a rejecting call fails the test. The result is
     * null when the method settled neither way.
     */
    private static Object call(Call call) {
        RecordingPromise promise = new RecordingPromise();
        call.run(promise);
        if (promise.error != null) throw new AssertionError(promise.error);
        return promise.value;
    }

    /** Keeps what the module resolves or rejects with; the other reject forms are not called. */
    private static class RecordingPromise implements Promise {
        Object value;
        Throwable error;
        @Override public void resolve(Object value) { this.value = value; }
        @Override public void reject(Throwable error) { this.error = error; }
        /**
         * Any other reject form throws, so a call that uses one surfaces as an exception rather
         * than passing silently.
         */
        @Override public void reject(String code, String message) { throw new UnsupportedOperationException(); }
        @Override public void reject(String code, Throwable e) { throw new UnsupportedOperationException(); }
        @Override public void reject(String code, String message, Throwable e) { throw new UnsupportedOperationException(); }
        @Override public void reject(Throwable e, WritableMap userInfo) { throw new UnsupportedOperationException(); }
        @Override public void reject(String code, WritableMap userInfo) { throw new UnsupportedOperationException(); }
        @Override public void reject(String code, Throwable e, WritableMap userInfo) { throw new UnsupportedOperationException(); }
        @Override public void reject(String code, String message, WritableMap userInfo) { throw new UnsupportedOperationException(); }
        @Override public void reject(String code, String message, Throwable e, WritableMap userInfo) { throw new UnsupportedOperationException(); }
        @Override public void reject(String message) { throw new UnsupportedOperationException(); }
    }
}
