/*
 * Checks the React Native WebView manager end to end on Robolectric. Views are mounted through
 * WebViewHost, which records the activity's permission requests and the calls made into JS, so
 * each test drives one WebView callback and reads what came out. The first test covers the view's
 * settings, its first load and its exported events. The geolocation tests follow the prompt
 * through the activity's permission request, or the direct answer when location is already
 * granted. The render process tests check the events sent to JS and the analytics reports; a
 * shadow keeps the render process client so the test can fetch it and call it.
 */
package com.vallalor.mobile.webview;

import static com.vallalor.mobile.analytics.AnalyticsSetup.manager;
import static com.vallalor.mobile.analytics.AnalyticsSetup.nextReport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcessClient;

import com.facebook.react.bridge.JavaOnlyMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PhoenixWebViewManagerTest.ShadowRenderClientWebView.class)
public class PhoenixWebViewManagerTest {

    /** Robolectric's WebView keeps no render process client: this one keeps it. */
    @Implements(WebView.class)
    public static class ShadowRenderClientWebView extends ShadowWebView {
        /**
         * Holds whatever client the manager sets, so that the test can read it back with
         * getWebViewRenderProcessClient and drive it.
         */
        private WebViewRenderProcessClient renderProcessClient;

        @Implementation
        protected void setWebViewRenderProcessClient(WebViewRenderProcessClient client) {
            renderProcessClient = client;
        }

        @Implementation
        protected WebViewRenderProcessClient getWebViewRenderProcessClient() {
            return renderProcessClient;
        }
    }

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh host and manager and no
     * permission requests or events carry over.
     */
    private final WebViewHost host = new WebViewHost();
    private final PhoenixWebViewManager manager = new PhoenixWebViewManager();

    @Test
    public void viewHasGeolocationAndFileAccessAndExportsTheRenderProcessGoneEvent() {
        WebView view = host.mount(manager, 3, "source", JavaOnlyMap.of("uri", "https://viz.example/a"));

        assertEquals("RCTPhoenixWebView", manager.getName());
        // The cast is needed because only Robolectric's fake settings expose whether geolocation
        // was turned on.
        assertTrue(((RoboWebSettings) view.getSettings()).getGeolocationEnabled());
        assertTrue(view.getSettings().getAllowFileAccess());
        assertEquals("https://viz.example/a", shadowOf(view).getLastLoadedUrl());
        // Each exported entry maps an event name to a map whose registrationName is the JS prop
        // that receives it.
        Map events = manager.getExportedCustomDirectEventTypeConstants();
        assertEquals("onWebViewRenderProcessGone",
                ((Map) events.get("webViewRenderProcessGone")).get("registrationName"));
        assertEquals("onMessage", ((Map) events.get("topMessage")).get("registrationName"));
    }

    @Test
    public void geolocationPromptAsksTheActivityForLocationAndAnswersWithItsResult() {
        WebView view = host.mount(manager, 3);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as "origin allow retain", so the list shows both the order and
        // the values of every answer.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        // No location permission is granted here, so the prompt has to go to the activity.
        chrome.onGeolocationPermissionsShowPrompt("https://viz.example", callback);
        assertEquals(1, host.activity.requested.size());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, host.activity.requested.get(0));
        assertEquals(0, (int) host.activity.requestCodes.get(0));
        // The callback stays unanswered until the activity reports a result.
        assertTrue(answers.isEmpty());

        // The same listener is called three times, and each call answers once: granted gives true,
        // denied gives false, and the dismissed dialog's empty arrays also give false. Retain is
        // false every time.
        host.activity.listener.onRequestPermissionsResult(0, host.activity.requested.get(0),
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.activity.listener.onRequestPermissionsResult(0, host.activity.requested.get(0),
                new int[] {PackageManager.PERMISSION_DENIED});
        // A dismissed dialog hands back no permissions.
        host.activity.listener.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(List.of("https://viz.example true false", "https://viz.example false false",
                "https://viz.example false false"), answers);
    }

    @Test
    public void grantedLocationAllowsAtOnceOnlyWithAProviderOn() {
        // With coarse location already granted, the manager does not need to ask the activity.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS off and network on: a single enabled provider is enough for an immediate allow.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WebChromeClient chrome = shadowOf(host.mount(manager, 3)).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();

        // The answer comes back during the call itself, without any permission request.
        chrome.onGeolocationPermissionsShowPrompt("https://viz.example", (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(true), answers);
        assertTrue(host.activity.requested.isEmpty());

        // With both providers off, the same prompt goes to the activity. It stays unanswered, so
        // the list is still [true] and one request is recorded.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        chrome.onGeolocationPermissionsShowPrompt("https://viz.example", (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(true), answers);
        assertEquals(1, host.activity.requested.size());
    }

    @Test
    public void rendererGoneReachesJsWithDidCrash() {
        WebView view = host.mount(manager, 5, "source", JavaOnlyMap.of("uri", "https://viz.example/a"));

        // The client returns true for both a crash and a non-crash. Under the WebView contract,
        // returning false would let the system kill the app's process.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, gone(true)));
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, gone(false)));

        // Only events sent to tag 5, the id given at mount, are collected.
        List<JavaOnlyMap> events = host.viewEvents(5, "webViewRenderProcessGone");
        assertEquals(2, events.size());
        assertTrue(events.get(0).getBoolean("didCrash"));
        // The event carries the URI the view last loaded from its source prop.
        assertEquals("https://viz.example/a", events.get(0).getString("url"));
        assertFalse(events.get(1).getBoolean("didCrash"));
    }

    @Test
    public void rendererResponsivenessIsReportedToAnalyticsWithTheUnresponsiveCount() throws Exception {
        // Calls AnalyticsSetup's manager() before the view is mounted; the reports read below come
        // from nextReport() of the same setup.
        manager();
        WebView view = host.mount(manager, 3);
        WebViewRenderProcessClient client = view.getWebViewRenderProcessClient();

        // The sequence is unresponsive, unresponsive, responsive, unresponsive. The expected
        // counts are 1, then 2, then 2 on the responsive report, then 1 again. So the responsive
        // report carries the count reached so far, and the next unresponsive report starts again
        // from 1.
        client.onRenderProcessUnresponsive(view, null);
        client.onRenderProcessUnresponsive(view, null);
        client.onRenderProcessResponsive(view, null);
        client.onRenderProcessUnresponsive(view, null);

        // Bugsnag delivers from a pool of threads: the reports come in any order.
        List<String> reports = new ArrayList<>();
        // Four callbacks produce four reports, and each report is read once.
        for (int i = 0; i < 4; i++) {
            JSONObject report = nextReport();
            reports.add(report.getString("severity") + " "
                    + report.getJSONArray("exceptions").getJSONObject(0).getString("message") + " "
                    + report.getJSONObject("metaData").getJSONObject("TableauExtra").getString("Data1"));
        }
        // Sorting makes the comparison independent of delivery order. "info" sorts before
        // "warning", and the unresponsive reports sort by their count.
        Collections.sort(reports);
        assertEquals(List.of("info WebView Render Process Responsive 2",
                "warning WebView Render Process Unresponsive 1",
                "warning WebView Render Process Unresponsive 1",
                "warning WebView Render Process Unresponsive 2"), reports);
    }

    /**
     * Only didCrash changes between the two calls; the priority at exit is the same fixed value
     * every time.
     */
    static RenderProcessGoneDetail gone(boolean crashed) {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
        };
    }
}
