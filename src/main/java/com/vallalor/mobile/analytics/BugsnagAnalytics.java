/*
 * Adapts the AnalyticsTracker calls to the Bugsnag crash reporter. The constructor only stores the
 * code bundle id and redaction mode, and initialize then creates the client, fills the "app" and
 * "device" tabs, sets the user and release stage, and registers the error filter. track leaves
 * breadcrumbs, while trackTimed and setMetadata add tab entries. trackError and reportError both
 * go through sendNotification, which picks handled or unhandled and blocking delivery and attaches
 * an ErrorReportEnricher. Before each notify, ReactNativeErrorFilter drops React JavaScript
 * exceptions and, in Anonymous mode, redacts URLs.
 */
package com.vallalor.mobile.analytics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.webkit.WebView;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Client;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Error;

import java.util.HashMap;
import java.util.Map;

/**
 * Bugsnag analytics tracker implementation.
 */
public class BugsnagAnalytics implements AnalyticsTracker {
    /**
     * Stays null until initialize succeeds; libraryVersion is likewise only set there.
     */
    private Client client = null;
    private String codeBundleId;
    private AnalyticsManager.TrackingMode redactionLevel;
    private String deviceId;
    private String libraryVersion;

    public BugsnagAnalytics(String codeBundleId, AnalyticsManager.TrackingMode redactionLevel) {
        this.codeBundleId = codeBundleId;
        this.redactionLevel = redactionLevel;
    }

    /**
     * Does nothing; all setup happens in initialize.
     */
    @Override
    public void start() {
    }

    public void initialize(Application application, String deviceId) {
        try {
            this.deviceId = deviceId;
            Configuration config = new Configuration("e06f37f2412c8ba2416640f162781a9c");
            // With automatic breadcrumbs off, the only breadcrumbs are the ones left by track.
            config.setAutomaticallyCollectBreadcrumbs(false);
            config.setPersistUserBetweenSessions(true);
            config.setSendThreads(true);
            this.client = Bugsnag.init(application, config);
            this.client.addToTab("app","codeBundleId", this.codeBundleId);
            // The installer name can be null, for example for a sideloaded app, and is stored
            // as-is.
            String installedBy = application.getPackageManager().getInstallerPackageName(application.getPackageName());
            this.client.addToTab("app", "installedBy", installedBy);
            // Read from the Bugsnag package's manifest and used later in the notifier version
            // string; it is null if the manifest has no specification version.
            this.libraryVersion = this.client.getClass().getPackage().getSpecificationVersion();

            Bugsnag.setUserId(this.deviceId);
            Bugsnag.setAutoCaptureSessions(true);
            // Record the version of the WebView (Chrome) package in use.
            PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
            if(packageInfo == null) {
                this.client.addToTab("device", "chromeVersion", "unknown");
            } else {
                this.client.addToTab("device", "chromeVersion", packageInfo.versionName);
            }
            // Only the second dash-separated segment is used, so "1.4-beta-12" gives the release
            // stage "beta".
            if(this.codeBundleId.contains("-")){
                String [] segments = this.codeBundleId.split("-");
                String branchName = segments[1];
                Bugsnag.setReleaseStage(branchName);
            }

            // Registered last, so any exception earlier in this block skips it, because the whole
            // body shares one catch.
            Bugsnag.beforeNotify(new ReactNativeErrorFilter(this.redactionLevel));
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so the tracker stays usable but may be
            // only partly configured.
            Log.e(BugsnagAnalytics.class.getName(), "Failed in init BugSnag Analytics", e);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // Turns Bugsnag's uncaught-exception handler on or off; explicit notify calls are not
        // gated here.
        if (enable) {
            Bugsnag.enableExceptionHandler();
        } else {
            Bugsnag.disableExceptionHandler();
        }
    }

    @Override
    public void identify(String userId){
        // Stores the given id as the user's email; the user id itself stays the device id set in
        // initialize.
        Bugsnag.setUserEmail(userId);
    }

    @Override
    public void setMetadata(Map<String, String> metadata) {
        // Puts every entry under the fixed "Server" tab.
        trackTimed("Server", metadata);
    }

    @Override
    public void track(String event, Map<String, String> metadata) {
        // A null event becomes "" and null metadata becomes an empty map, so a breadcrumb is
        // always left.
        Bugsnag.leaveBreadcrumb(event == null? "": event, BreadcrumbType.STATE, metadata == null? new HashMap(): metadata);
    }

    @Override
    public void trackTimed(String event, Map<String, String> metadata) {

        // If either argument is null, nothing is recorded.
        if (metadata != null && event != null) {
            // in Bugsnag, metadata is grouped by categories; the event name is used as the category
            for (String key : metadata.keySet()) {
                Bugsnag.addToTab(event, key, metadata.get(key));
            }
        }
    }

    @Override
    public void trackError(String severity, Map<String, String> info, Throwable th) {
        // Always delivered in the background, even for severity "error".
        sendNotification(severity, info, th, null, false, null);
    }

    @Override
    public void reportError(String severity, Map<String, Object> error, Map<String, String> info) {
        // A missing "Class", "Message" or "Stack" key becomes the text "null" through
        // String.valueOf rather than failing.
        JavaScriptError throwable = new JavaScriptError(String.valueOf(error.get("Class")), String.valueOf(error.get("Message")), String.valueOf(error.get("Stack")));
        Map<String, Object> nativeErrorMetaInfo = new HashMap<>();
        // "Code" and "NativeStack" are copied only when present, so the native_error tab holds
        // just what the caller sent.
        if(error.containsKey("Code")){
            nativeErrorMetaInfo.put("Code", error.get("Code"));
        }

        if(error.containsKey("NativeStack")){
            nativeErrorMetaInfo.put("NativeStack", error.get("NativeStack"));
        }

        Object groupingHash = error.get("GroupingHash");

        // Passes true, so an "error" from this path is delivered on the calling thread.
        sendNotification(severity, info, throwable, nativeErrorMetaInfo, true, groupingHash != null? String.valueOf(groupingHash): null);
    }

    @Override
    public void flush() {
    }

    /**
     * Builds the per-report enricher and the severity metadata, then hands both to Bugsnag.
     */
    private void sendNotification(String severity, Map<String, String> info, Throwable throwable, Map<String, Object> nativeErrorMetadata, boolean isLevel3ExceptionFromLightningOrPharosRN, String overrideGroupingHash) {
        ErrorReportEnricher reportEnricher = new ErrorReportEnricher(this.libraryVersion, severity, info, nativeErrorMetadata, overrideGroupingHash);

        // If the report is an error, pass unhandledException into the addMetadata function,
        // otherwise pass handledException into it.
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("severity", severity);
        boolean blocking;
        // Only "error" counts as unhandled, and only the reportError path delivers on the calling
        // thread (blocking). Any other severity is reported as handled.
        if (severity.equals("error")) {
            metaData.put("severityReason", "unhandledException");
            // For example, severity "error" blocks when it comes from reportError but not when it
            // comes from trackError.
            blocking = isLevel3ExceptionFromLightningOrPharosRN;
        } else {
            metaData.put("severityReason", "handledException");
            blocking = false;
        }

        // The enricher runs as the per-report callback and sets the severity, grouping hash and
        // extra tabs.
        Bugsnag.internalClientNotify(throwable, metaData, blocking, reportEnricher);
    }

    /**
     * Runs before every notify; returning false discards the report.
     */
    class ReactNativeErrorFilter implements BeforeNotify {
        private AnalyticsManager.TrackingMode redactionLevel;
        ReactNativeErrorFilter(AnalyticsManager.TrackingMode redactionLevel) {
            this.redactionLevel = redactionLevel;
        }

        @Override
        public boolean run(Error error) {
            Log.i(ReactNativeErrorFilter.class.getName(), "Processing RN Phoenix failure:");
            Log.i(ReactNativeErrorFilter.class.getName(), error.toString());
            // drop React JavaScript exceptions
            if (error.getExceptionName().equalsIgnoreCase("com.facebook.react.common.JavascriptException")) {
                return false;
            }

            if (this.redactionLevel == AnalyticsManager.TrackingMode.Anonymous) {
                // replace any urls in the message with "<REDACTED>"

                String msg = error.getExceptionMessage();
                String redactedMsg = msg.replaceAll("https?:\\/\\/\\S*", "<REDACTED>");
                error.setExceptionMessage(redactedMsg);
            }

            return true;
        }
    }
}
