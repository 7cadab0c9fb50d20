/*
 * Extends the community React Native WebView with location access for pages and with monitoring of
 * the WebView's renderer process. Each new view turns on geolocation and file access and gets
 * three clients. One sends a direct event to JavaScript when the renderer dies, one answers a
 * page's location request through the Android runtime permission flow, and on Android 10 and later
 * one reports renderer hangs and recoveries to analytics. The renderer-gone event is sent through
 * CustomWebViewInstance, which is the type this manager creates for each view.
 */
package com.vallalor.mobile.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.reactnativecommunity.webview.RNCWebViewManager;
import com.vallalor.mobile.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * View manager that extends the react native community webview with geolocation
 * support and render process monitoring.
 */
@ReactModule(name = PhoenixWebViewManager.REACT_CLASS)
public class PhoenixWebViewManager extends RNCWebViewManager {

    protected static final String REACT_CLASS = "RCTPhoenixWebView";

    @Override
    protected RNCWebViewManager.RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        // Creating the subclass here is what lets RenderProcessGoneClient cast the WebView and
        // call dispatchEvent.
        return new CustomWebViewInstance(reactContext);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        Map export = super.getExportedCustomDirectEventTypeConstants();
        // Guards against a null map from the superclass, so the put below always has a map to
        // write to.
        if (export == null) {
            export = MapBuilder.newHashMap();
        }

        // Registers the direct event so JavaScript receives it through the
        // onWebViewRenderProcessGone prop.
        export.put("webViewRenderProcessGone", MapBuilder.of("registrationName", "onWebViewRenderProcessGone"));

        return export;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, final WebView view) {
        // Each view gets its own client instances; GeolocationChromeClient keeps per-request
        // state, so it must not be shared between views.
        view.setWebViewClient(new RenderProcessGoneClient());

        view.setWebChromeClient(new GeolocationChromeClient(reactContext));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Report render process responsiveness changes to analytics.
            view.setWebViewRenderProcessClient(new RenderProcessResponsivenessClient());
        }
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView view = super.createViewInstance(reactContext);
        WebSettings settings = view.getSettings();
        // Geolocation must be enabled in the settings for the WebView to call
        // onGeolocationPermissionsShowPrompt at all.
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        return view;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * WebView client that sends an event when the WebView's renderer process crashes
     * or is killed.
     */
    protected static class RenderProcessGoneClient extends RNCWebViewManager.RNCWebViewClient {

        public RenderProcessGoneClient() {
            super();
        }

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail rpg) {
            // The event carries the WebView's current URL along with a flag for whether the
            // renderer crashed.
            WritableMap event = createWebViewEvent(webView, webView.getUrl());
            // A null detail counts as no crash.
            event.putBoolean("didCrash", rpg != null && rpg.didCrash());
            ((CustomWebViewInstance) webView).dispatchEvent(webView, new WebViewRenderProcessGoneEvent(webView.getId(), event));
            // Returning true tells the WebView that the app has handled the loss, so the app
            // process is not ended along with the renderer.
            return true;
        }
    }

    // Subclass of RNCWebView so that its protected dispatchEvent() can be called from this manager.
    protected static class CustomWebViewInstance extends RNCWebViewManager.RNCWebView {

        public CustomWebViewInstance(ThemedReactContext reactContext) {
            super(reactContext);
        }

        @Override
        protected void dispatchEvent(WebView view, Event event) {
            super.dispatchEvent(view, event);
        }
    }

    /**
     * Subclass of WebChromeClient to allow the WebView to obtain/enable
     * user device location.
     */
    protected static class GeolocationChromeClient extends WebChromeClient implements PermissionListener {
        /**
         * Only the latest callback and origin are kept; a newer prompt replaces any earlier
         * pending one.
         */
        private ThemedReactContext reactContext;
        private GeolocationPermissions.Callback geolocationCallback;
        private String geolocationOrigin;

        public GeolocationChromeClient(ThemedReactContext reactContext) {
            super();
            this.reactContext = reactContext;
        }

        private boolean hasLocationProviderEnabled() {
            boolean gpsProviderEnabled = false;
            boolean networkProviderEnabled = false;
            LocationManager locationManager = (LocationManager) reactContext
                    .getSystemService(Context.LOCATION_SERVICE);
            try {
                gpsProviderEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) { }
            try {
                networkProviderEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception exception) { }

            // A provider whose check throws counts as disabled, so location is available only if
            // GPS or network location is confirmed on.
            return gpsProviderEnabled || networkProviderEnabled;
        }

        private PermissionAwareActivity getPermissionAwareActivity() {
            Activity activity = reactContext.getCurrentActivity();

            if (activity == null) {
                // Both failures throw instead of returning null, so the prompt handler never calls
                // requestPermissions on a missing or unsuitable activity.
                throw new IllegalStateException(
                        "Tried to use permissions API while not attached to an " +
                                "Activity.");
            } else if (!(activity instanceof PermissionAwareActivity)) {
                throw new IllegalStateException(
                        "Tried to use permissions API but the host Activity doesn't" +
                                " implement PermissionAwareActivity.");
            }
            return (PermissionAwareActivity) activity;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Hold on to a reference for the request so we can call it later in the permission response
            this.geolocationCallback = callback;
            // The origin is kept for the later callback invocation, which must name the same
            // origin.
            this.geolocationOrigin = origin;
            int locationAccess = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION);

            // Access is granted at once only when a provider is on and coarse location is already
            // granted; otherwise the system dialog is shown. If the permission is already granted
            // but every provider is off, the dialog is still requested, and its result grants
            // access.
            if (hasLocationProviderEnabled() && locationAccess == PackageManager.PERMISSION_GRANTED) {
                invokeGeolocationCallback(true,false);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionAwareActivity activity = getPermissionAwareActivity();
                // Request code 0 is the value onRequestPermissionsResult checks before answering
                // the page.
                activity.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0, this);
            } else {
                // Permission won't be requested for SDK < M: reject the geolocation request.
                invokeGeolocationCallback(false, false);
            }
        }

        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // For now we are only requesting access to Location Services. Request code will be 0.
            if (requestCode == 0) {
                // The length check keeps an empty result, as from a dismissed dialog, from
                // indexing grantResults; it is treated as a denial.
                if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    invokeGeolocationCallback(true, false);
                } else {
                    invokeGeolocationCallback(false, false);
                }
            }

            return true;
        }

        /**
         * The retain value is always false here, so the WebView does not remember the decision and
         * the next request from that origin prompts again.
         */
        private void invokeGeolocationCallback(boolean allow, boolean retain) {
            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, allow, retain);
            }
        }
    }

    /**
     * Reports to analytics when the WebView's renderer process becomes unresponsive and
     * when it becomes responsive again, along with the number of unresponsive notifications.
     */
    protected static class RenderProcessResponsivenessClient extends WebViewRenderProcessClient {
        /**
         * Counts unresponsive notifications since the last responsive one. Example: three
         * unresponsive callbacks send warnings with Data1 "1", "2" and "3"; the following
         * responsive callback sends "3" and resets the count to 0.
         */
        private int unresponsiveCount = 0;

        @Override
        public void onRenderProcessResponsive(WebView webView, WebViewRenderProcess webViewRenderProcess) {
            HashMap<String, String> extraMessages = new HashMap<>();
            extraMessages.put("Data1", String.valueOf(unresponsiveCount));
            AnalyticsManager.getInstance().
                    trackError("info",
                            extraMessages,
                            new Exception("WebView Render Process Responsive"));
            // The reset comes after reporting, so the info event carries the length of the hang
            // that just ended.
            unresponsiveCount = 0;
        }

        @Override
        public void onRenderProcessUnresponsive(WebView webView, WebViewRenderProcess webViewRenderProcess) {
            unresponsiveCount++;
            HashMap<String, String> extraMessages = new HashMap<>();
            extraMessages.put("Data1", String.valueOf(unresponsiveCount));
            AnalyticsManager.getInstance().
                    trackError("warning",
                            extraMessages,
                            new Exception("WebView Render Process Unresponsive"));
        }
    }
}
