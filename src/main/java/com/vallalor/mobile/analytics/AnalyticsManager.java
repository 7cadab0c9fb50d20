/*
 * Fans analytics calls out to a list of trackers held by one lazily created shared instance.
 * initialize() reads the enabled flag from default shared preferences, writing true on a first
 * run. Only when enabled does it create and initialize an Amplify tracker, record which package
 * installed the app, and add a Bugsnag tracker. Most forwarding methods return early while
 * disabled, but start() and flush() reach every tracker regardless. setEnabled() saves the flag
 * back to preferences, so it survives restarts.
 */
package com.vallalor.mobile.analytics;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.vallalor.analytics.AnalyticsSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager implements AnalyticsSink {

    public enum TrackingMode {
        /**
         * The user is not identified to the trackers.
         */
        Anonymous,

        /**
         * Like Anonymous, but identify() forwards the user to the trackers.
         */
        Internal,
    }

    /**
     * The instance is created on the first call; synchronized keeps concurrent first calls from
     * building two.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    @SuppressLint("HardwareIds")
    public void initialize(Application context, TrackingMode trackingMode, String codeBundleId, String deviceId) {
        this.trackingMode = trackingMode;
        this.deviceId = deviceId;
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // preferences is assigned just above so that saveEnabled() can write; on a first run it
        // stores true, and later launches take the stored value.
        if (preferences.contains(ANALYTICS_PREFERENCE_KEY)) {
            enabled = preferences.getBoolean(ANALYTICS_PREFERENCE_KEY, true);
        } else {
            saveEnabled(true);
        }

        // When disabled at launch no trackers are created, so a later setEnabled(true) flips the
        // flag but has no tracker to forward to until initialize() runs again.
        if (enabled) {
            AmplifyAnalyticsTracker amplifyTracker = new AmplifyAnalyticsTracker();
            amplifyTracker.initialize(context, deviceId);
            trackers.add(amplifyTracker);
            {
                PackageManager pkgManager = context.getPackageManager();
                // This can be null, for example for a sideloaded install; the null then goes out
                // as an empty Data1, because addProperties maps null values to empty strings.
                final String installer = pkgManager.getInstallerPackageName(context.getPackageName());
                Map<String, String> installSource = new HashMap<String, String>() {{
                    put("Data1", installer);
                }};
                amplifyTracker.track("AndroidInstalledBy", installSource);
            }

            BugsnagAnalytics bugsnagTracker = new BugsnagAnalytics(codeBundleId, this.trackingMode);
            bugsnagTracker.initialize(context, deviceId);
            trackers.add(bugsnagTracker);
        }
    }

    public void setMetadata(Map<String, String> metadata) {
        if (!enabled) return;
        for (AnalyticsTracker tracker : trackers) tracker.setMetadata(metadata);
    }

    /**
     * Forwards the key as the event ID of each tracker's trackTimed(), which the Amplify tracker
     * ignores.
     */
    public void setMetadataForErrors(String key, Map<String, String> metadata) {
        if (!enabled) return;
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackTimed(key, metadata);
        }
    }

    public void trackError(final String errorID, final Map<String, String> metadata, Throwable error) {
        if(enabled) {
            for (AnalyticsTracker tracker : trackers) {
                tracker.trackError(errorID, metadata, error);
            }
        }
    }

    public void reportErrorWithMetadata(final String errorID, Map<String,Object> data, Map<String, String> metadata) {
        if(enabled) {
            for (AnalyticsTracker tracker : trackers) {
                tracker.reportError(errorID, data, metadata);
            }
        }
    }

    public void trackTimedEvent(final String eventID, Map<String, String> metadata) {
        if(enabled) {
            for (AnalyticsTracker tracker : trackers) {
                tracker.trackTimed(eventID, metadata);
            }
        }
    }

    public void start() {
        for (AnalyticsTracker tracker : trackers) {
            tracker.start();
        }
    }

    public void flush() {
        for (AnalyticsTracker tracker : trackers) {
            tracker.flush();
        }
    }

    /**
     * Anonymous mode drops the username; only Internal forwards it.
     */
    public void identify(String username) {
        if (!enabled) return;
        if (trackingMode == TrackingMode.Anonymous) return;
        if (trackingMode == TrackingMode.Internal) {
            for (AnalyticsTracker tracker : trackers) {
                tracker.identify(username);
            }
        }
    }

    /**
     * Flag, trackers and stored preference all change; before initialize() preferences is null, so
     * saveEnabled() skips the write.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
        for (AnalyticsTracker tracker : trackers) {
            tracker.setEnabled(enable);
        }
        saveEnabled(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Starts true, so calls made before initialize() pass the enabled checks, though with no
     * trackers they reach nothing.
     */
    private boolean enabled = true;
    private TrackingMode trackingMode = TrackingMode.Anonymous;
    private ArrayList<AnalyticsTracker> trackers = new ArrayList<>();
    private static AnalyticsManager instance;
    private String deviceId = null;
    private SharedPreferences preferences = null;
    private final String ANALYTICS_PREFERENCE_KEY = "uiAnalytics";
    private AnalyticsManager() {}

    private void saveEnabled(boolean enable) {
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(ANALYTICS_PREFERENCE_KEY, enable);
        // apply() writes to disk asynchronously, without blocking the caller.
        editor.apply();
    }

    @Override
    public void trackEvent(String eventID) {
        if(enabled) {
            for (AnalyticsTracker tracker : trackers) {
                tracker.track(eventID, null);
            }
        }
    }

    @Override
    public void trackEventWithProperties(String eventID, Map<String, String> properties) {
        if(enabled) {
            for (AnalyticsTracker tracker : trackers) {
                tracker.track(eventID, properties);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void trackError(String severity, Map<String, String> error, Map<String, String> metadata) {
        // The raw cast lets the String map pass as Map<String, Object> with its values unchanged;
        // the severity reaches trackers as the error ID.
        reportErrorWithMetadata(severity, (Map) error, metadata);
    }
}
