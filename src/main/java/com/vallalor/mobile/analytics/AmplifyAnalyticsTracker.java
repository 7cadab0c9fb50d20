/*
 * Sends analytics events through Amplify's Pinpoint plugin, with the Cognito auth plugin added
 * alongside it. initialize() stores the device ID and configures Amplify; every event then starts
 * from a builder named after the event or a severity and carrying that device ID. Caller maps are
 * copied in with keys cut to 49 characters and values to 200. Errors become events named "Error"
 * or "Warning", with message, stack trace and type taken from a Throwable or from a data map.
 * start(), setMetadata() and trackTimed() do nothing.
 */
package com.vallalor.mobile.analytics;

import android.app.Application;
import android.util.Log;

import com.amplifyframework.analytics.AnalyticsEvent;
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class AmplifyAnalyticsTracker  implements AnalyticsTracker {

    /**
     * Empty until initialize() runs, so events built before then carry an empty DeviceID.
     */
    private String deviceId = "";

    // Only "error" maps to "Error"; every other severity is reported as "Warning".
    private String toSeverity(final String severity) {
        switch (severity) {
            case "error":
                return "Error";
        }
        return "Warning";
    }
    public void initialize(Application context, String deviceId) {
        this.deviceId = deviceId;
        // Any exception in plugin setup or configuration is logged and swallowed, so initialize()
        // does not throw; plugins are added before configure(), the order Amplify requires.
        try {

            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSPinpointAnalyticsPlugin(context));
            Amplify.configure(context.getApplicationContext());
            Log.i("MyAmplifyApp", "Initialized AWS Amplify");
        } catch (Exception e) {
            Log.e(AmplifyAnalyticsTracker.class.getName(), "Failed in init AWS Analytics", e);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        if (enable) {
            Amplify.Analytics.enable();
        } else {
            Amplify.Analytics.disable();
        }
    }

    @Override
    public void start(){}
    @Override
    public void flush(){
        Amplify.Analytics.flushEvents();
    }

    @Override
    public void setMetadata(Map<String, String> metadata) {}

    private AnalyticsEvent.Builder newEventBuilder(String eventID) {
        AnalyticsEvent.Builder builder = AnalyticsEvent.builder().name(eventID);
        // Every event built here carries DeviceID, whatever properties follow.
        builder.addProperty("DeviceID", deviceId);
        return builder;
    }

    private Map<String, String> errorDetails(Map<String, Object> data) {
        Map<String, String> details = new HashMap<>();
        // String.valueOf turns a missing key into the text "null" rather than failing, so a data
        // map without Message, Stack or Class still yields all three properties.
        details.put("FailureReason", String.valueOf(data.get("Message")));
        details.put("Exception", String.valueOf(data.get("Stack")));
        details.put("Type", String.valueOf(data.get("Class")));
        return details;
    }

    @Override
    public void track(String eventID, Map<String, String> metadata) {
        AnalyticsEvent.Builder builder = newEventBuilder(eventID);
        addProperties(metadata, builder);
        Amplify.Analytics.recordEvent(builder.build());
    }

    private Map<String, String> throwableDetails(Throwable error) {
        Map<String, String> details = new HashMap<>();
        // getMessage() may be null; addProperties later turns a null value into an empty string.
        details.put("FailureReason", error.getMessage());
        details.put("Exception", stackTraceToString(error));
        details.put("Type", error.getClass().getSimpleName());
        return details;
    }

    @Override
    public void trackTimed(String eventID, Map<String, String> metadata) {
    }

    @Override
    public void trackError(String severity, Map<String, String> metadata, Throwable error) {
        // The event is named by the mapped severity, so "error" gives "Error" and "fatal" gives
        // "Warning"; metadata goes in before the throwable details.
        AnalyticsEvent.Builder builder = newEventBuilder(toSeverity(severity));
        addProperties(metadata, builder);
        addProperties(throwableDetails(error), builder);
        Amplify.Analytics.recordEvent(builder.build());
    }

    @Override
    public void reportError(String severity, Map<String,Object> data, Map<String, String> metadata) {
        AnalyticsEvent.Builder builder = newEventBuilder(toSeverity(severity));
        addProperties(metadata, builder);
        addProperties(errorDetails(data), builder);
        Amplify.Analytics.recordEvent(builder.build());
    }

    @Override
    public void identify(String email) {
        Map<String, String> data = new HashMap<>();
        data.put("UserID", email);
        // The email travels as the UserID property of an event that is also named UserID.
        track("UserID", data);
    }

    private void addProperties(Map<String, String> properties, AnalyticsEvent.Builder builder) {
        // A null or empty map adds nothing.
        if (properties != null && properties.size() > 0) {

            for (Map.Entry<String, String> props : properties.entrySet()) {
                String key = props.getKey();
                String val = props.getValue();

                // Trace: a 60-character key keeps its first 49 characters; a 200-character value
                // stays whole, while a 201-character one loses its last character.
                if (key != null && key.length() > 49) {
                    key = key.substring(0, 49);
                }
                if (val != null && val.length() > 200) {
                    val = val.substring(0, 200);
                }
                // Null keys and values become empty strings, so the builder never receives null.
                builder.addProperty(key != null ? key : "", val != null ? val : "");
            }
        }
    }

    /**
     * Captures the full printStackTrace output, including any causes, as one string.
     */
    private static String stackTraceToString(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
