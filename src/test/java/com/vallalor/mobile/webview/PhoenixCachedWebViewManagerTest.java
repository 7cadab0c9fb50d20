/*
 * Tests a WebView view manager that keeps one WebView in a static cache across mounts, so dropping
 * a view instance doesn't destroy it and the next mount gets the same object. The cached view
 * watches messages from the page. After the completion message, a source update that carries a
 * viewpath switches the page by evaluating a script instead of loading the URI. That switch resets
 * the state, so the following source loads again. discardCache runs after each test because the
 * cache outlives the manager instance.
 */
package com.vallalor.mobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoenixCachedWebViewManagerTest {

    private final WebViewHost host = new WebViewHost();
    private final PhoenixCachedWebViewManager manager = new PhoenixCachedWebViewManager();

    @After
    public void dropCache() {
        // The cache is static, so without this one test's WebView would be reused by the next.
        PhoenixCachedWebViewManager.discardCache();
    }

    @Test
    public void oneWebViewIsKeptAcrossMountsAndReportsItsRendererGone() {
        WebView first = host.mount(manager, 3, "source", JavaOnlyMap.of("uri", "https://viz.example/a"));
        manager.onDropViewInstance(first);
        // A second mount under another tag, after the first instance was dropped.
        WebView second = host.mount(manager, 7);

        assertEquals("RCTPhoenixCachedWebView", manager.getName());
        assertSame(first, second);
        // Dropping the instance did not destroy the cached WebView.
        assertFalse(shadowOf(first).wasDestroyCalled());
        assertTrue(((RoboWebSettings) second.getSettings()).getGeolocationEnabled());
        // Returning true marks the renderer's loss as handled, and the event goes to tag 7, the
        // latest mount.
        assertTrue(shadowOf(second).getWebViewClient().onRenderProcessGone(second, PhoenixWebViewManagerTest.gone(true)));
        assertEquals(1, host.viewEvents(7, "webViewRenderProcessGone").size());
    }

    @Test
    public void afterTheCompletionMessageAViewpathSourceSwitchesByScriptOnce() {
        WebView view = host.mount(manager, 3, "messagingModuleName", "WebViewMessageHandler1",
                "source", JavaOnlyMap.of("uri", "https://viz.example/a", "viewpath", "views/A"));
        // Before any completion message, the source is loaded as a URL.
        assertEquals("https://viz.example/a", shadowOf(view).getLastLoadedUrl());

        ((PhoenixCachedWebViewManager.CachedViewClient) view).onMessage("tableau.completed");
        // The completion message has arrived, so this viewpath update is applied inside the page.
        host.update(manager, view, "source", JavaOnlyMap.of("uri", "https://viz.example/b", "viewpath", "views/B\"x"));

        // The loaded URL is unchanged, so no new load happened.
        assertEquals("https://viz.example/a", shadowOf(view).getLastLoadedUrl());
        // The viewpath goes into the script as a JSON-style string literal, with the slash and the
        // quote backslash-escaped.
        assertEquals("tab.SessionServerCommands.switchToViz(\"views\\/B\\\"x\")", shadowOf(view).getLastEvaluatedJavascript());
        // The message still reaches JS.
        List<JvmCatalystInstance.JsCall> calls = host.jsCalls();
        // The last JS call is the page message, forwarded to the module named by
        // messagingModuleName.
        JvmCatalystInstance.JsCall message = calls.get(calls.size() - 1);
        assertEquals("WebViewMessageHandler1.onMessage", message.module + "." + message.method);
        assertEquals("tableau.completed", message.args.getMap(0).getMap("nativeEvent").getString("data"));

        // Switching resets the state: the next source loads until the page completes again.
        host.update(manager, view, "source", JavaOnlyMap.of("uri", "https://viz.example/c", "viewpath", "views/C"));
        assertEquals("https://viz.example/c", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void otherMessagesOrASourceWithoutViewpathLoadTheUri() {
        WebView view = host.mount(manager, 3);
        PhoenixCachedWebViewManager.CachedViewClient cached = (PhoenixCachedWebViewManager.CachedViewClient) view;

        // A message other than the completion one doesn't enable switching.
        cached.onMessage("tableau.started");
        host.update(manager, view, "source", JavaOnlyMap.of("uri", "https://viz.example/b", "viewpath", "views/B"));
        assertEquals("https://viz.example/b", shadowOf(view).getLastLoadedUrl());

        cached.onMessage("tableau.completed");
        host.update(manager, view, "source", JavaOnlyMap.of("uri", "https://viz.example/c"));
        // Even after completion, a source without a viewpath loads its URI.
        assertEquals("https://viz.example/c", shadowOf(view).getLastLoadedUrl());
        // No script was evaluated at any point in this test.
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
    }
}
