package com.vallalor.mobile.analytics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.webkit.WebView;

import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.c0;
import com.bugsnag.android.j_2;
import com.bugsnag.android.q;
import com.bugsnag.android.r;

import java.util.HashMap;
import java.util.Map;

/**
 * Bugsnag analytics tracker implementation.
 */
public class BugsnagAnalytics implements AnalyticsTracker {
    /**
     * Stays null until initialize() reaches the factory call; an exception before that point
     * leaves it null.
     */
    private q client = null;
    private String codeBundleId;
    private AnalyticsManager.TrackingMode redactionLevel;
    private String releaseStage;
    private String libraryVersion;

    /**
     * Only stores settings. Nothing is reported until initialize() runs.
     */
    public BugsnagAnalytics(String codeBundleId, AnalyticsManager.TrackingMode redactionLevel) {
        this.codeBundleId = codeBundleId;
        this.redactionLevel = redactionLevel;
    }

    @Override
    public void start() {
    }

    /**
     * Any failure is logged rather than thrown, so the app keeps starting without error reporting.
     * Steps after the failing one are skipped.
     */
    public void initialize(Application application, String releaseStage) {
        try {
            this.releaseStage = releaseStage;
            r config = new r("e06f37f2412c8ba2416640f162781a9c");
            config.b(false);
            config.c(true);
            config.d(true);
            this.client = j_2.a(application, config);
            this.client.a("app","codeBundleId", this.codeBundleId);
            String installedBy = application.getPackageManager().getInstallerPackageName(application.getPackageName());
            this.client.a("app", "installedBy", installedBy);
            // Read from the library's manifest; Package.getSpecificationVersion() returns null
            // when it is not declared. ErrorReportEnricher later uses this value in the notifier
            // version text.
            this.libraryVersion = this.client.getClass().getPackage().getSpecificationVersion();

            j_2.b(this.releaseStage);
            j_2.a(true);
            // Record the version of the WebView (Chrome) package in use.
            PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
            // getCurrentWebViewPackage() returns null when no WebView provider is available, so a
            // fixed placeholder is recorded instead.
            if(packageInfo == null) {
                this.client.a("device", "chromeVersion", "unknown");
            } else {
                this.client.a("device", "chromeVersion", packageInfo.versionName);
            }
            // The second dash-separated segment is taken as the branch name, e.g. "412-main-b7"
            // gives "main".
            if(this.codeBundleId.contains("-")){
                String [] str = this.codeBundleId.split("-");
                String branchName = str[1];
                j_2.a(branchName);
            }

            // Registered last, so it applies only once the other configuration has succeeded.
            j_2.a(new ReactNativeErrorFilter(this.redactionLevel));
        } catch (Exception e) {
            Log.e(BugsnagAnalytics.class.getName(), "Failed in init BugSnag Analytics", e);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        if (enable) {
            j_2.b();
        } else {
            j_2.a();
        }
    }

    @Override
    public void identify(String userId){
        j_2.c(userId);
    }

    @Override
    public void setMetadata(Map<String, String> metadata) {
        // Server metadata goes into the "Server" category; a null map is ignored.
        trackTimed("Server", metadata);
    }

    @Override
    public void track(String event, Map<String, String> metadata) {
        // Null event or metadata are replaced with empty values so the breadcrumb is still
        // recorded.
        j_2.a(event == null? "": event, BreadcrumbType.STATE, metadata == null? new HashMap(): metadata);
    }

    @Override
    public void trackTimed(String event, Map<String, String> metadata) {

        // With either argument null, nothing is recorded.
        if (metadata != null && event != null) {
            // in Bugsnag, metadata is grouped by categories; the event name is used as the category
            for (String key : metadata.keySet()) {
                j_2.a(event, key, metadata.get(key));
            }
        }
    }

    @Override
    public void trackError(String severity, Map<String, String> info, Throwable th) {
        // Never auto-notifies, even for severity "error".
        sendNotification(severity, info, th, null, false, null);
    }

    @Override
    public void reportError(String severity, Map<String, Object> error, Map<String, String> info) {
        // Rebuilds a throwable from the JS error map. A missing Class, Message or Stack entry
        // becomes the text "null".
        RedirectPolicy throwable = new RedirectPolicy(String.valueOf(error.get("Class")), String.valueOf(error.get("Message")), String.valueOf(error.get("Stack")));
        Map<String, Object> nativeErrorMetaInfo = new HashMap<>();
        if(error.containsKey("Code")){
            nativeErrorMetaInfo.put("Code", error.get("Code"));
        }

        if(error.containsKey("NativeStack")){
            nativeErrorMetaInfo.put("NativeStack", error.get("NativeStack"));
        }

        // Only a present GroupingHash overrides grouping; otherwise the library's default grouping
        // applies.
        Object groupingHash = error.get("GroupingHash");

        sendNotification(severity, info, throwable, nativeErrorMetaInfo, true, groupingHash != null? String.valueOf(groupingHash): null);
    }

    @Override
    public void flush() {
    }

    private void sendNotification(String severity, Map<String, String> info, Throwable throwable, Map<String, Object> nativeErrorMetadata, boolean isLevel3ExceptionFromLightningOrPharosRN, String overrideGroupingHash) {
        ErrorReportEnricher reportEnricher = new ErrorReportEnricher(this.libraryVersion, severity, info, nativeErrorMetadata, overrideGroupingHash);

        // If the report is an error, pass unhandledException into the addMetadata function,
        // otherwise pass handledException into it.
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("severity", severity);
        boolean autoNotify;
        // Only "error" counts as unhandled, and only the reportError path can auto-notify. Any
        // other severity is reported as handled.
        if (severity.equals("error")) {
            metaData.put("severityReason", "unhandledException");
            autoNotify = isLevel3ExceptionFromLightningOrPharosRN;
        } else {
            metaData.put("severityReason", "handledException");
            autoNotify = false;
        }

        j_2.a(throwable, metaData, autoNotify, reportEnricher);
    }

    /**
     * Returning false drops the report, and true keeps it.
     */
    class ReactNativeErrorFilter implements com.bugsnag.android.f_2 {
        private AnalyticsManager.TrackingMode redactionLevel;
        ReactNativeErrorFilter(AnalyticsManager.TrackingMode redactionLevel) {
            this.redactionLevel = redactionLevel;
        }

        @Override
        public boolean a(c0 error) {
            Log.i(ReactNativeErrorFilter.class.getName(), "Processing RN Phoenix failure:");
            Log.i(ReactNativeErrorFilter.class.getName(), error.toString());
            // drop React JavaScript exceptions
            if (error.d().equalsIgnoreCase("com.facebook.react.common.JavascriptException") || error.d().equalsIgnoreCase("com.facebook.react.common.d")) {
                return false;
            }

            if (this.redactionLevel == AnalyticsManager.TrackingMode.Anonymous) {
                // replace any urls in the message with "<REDACTED>"

                String msg = error.c();
                String redactedMsg = msg.replaceAll("https?:\\/\\/\\S*", "<REDACTED>");
                error.b(redactedMsg);
            }

            return true;
        }
    }
}
