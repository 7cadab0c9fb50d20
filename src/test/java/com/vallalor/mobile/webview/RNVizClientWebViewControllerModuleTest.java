/*
 * Checks the package's registration and the cached-WebView discard path. The package must return
 * the plain manager first and the cached one second, plus one controller module. The test mounts a
 * cached view and sends it a completion message, then discards the cache through the controller's
 * promise method. It then expects the next mount to build a new view that loads the new source.
 * The cache is static and shared, so it is dropped after every test.
 */
package com.vallalor.mobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.uimanager.ViewManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RNVizClientWebViewControllerModuleTest {

    private final WebViewHost host = new WebViewHost();

    @After
    public void dropCache() {
        // The cached view would otherwise outlive this test and be handed to the next test that
        // mounts a cached manager.
        PhoenixCachedWebViewManager.discardCache();
    }

    @Test
    public void discardCacheDropsTheCachedWebViewAndItsLoadedStateAndResolves() {
        RNWebViewPackage viewPackage = new RNWebViewPackage();
        // The tests below depend on the list order: the plain manager at index 0 and the cached
        // one at 1.
        List<ViewManager> managers = viewPackage.createViewManagers(host.reactContext);
        List<NativeModule> modules = viewPackage.createNativeModules(host.reactContext);
        assertEquals("RCTPhoenixWebView", managers.get(0).getName());
        assertEquals("RCTPhoenixCachedWebView", managers.get(1).getName());
        assertEquals(1, modules.size());
        assertEquals("RNVizClientWebViewController", modules.get(0).getName());
        ViewManager<WebView, ?> cached = managers.get(1);
        RNVizClientWebViewControllerModule controller = (RNVizClientWebViewControllerModule) modules.get(0);

        WebView first = host.mount(cached, 3);
        ((PhoenixCachedWebViewManager.CachedViewClient) first).onMessage("tableau.completed");
        // Records which promise callback ran, so a single "resolved" entry proves it settled once
        // and was not rejected.
        List<String> settled = new ArrayList<>();
        controller.discardCache(new PromiseImpl(args -> settled.add("resolved"), args -> settled.add("rejected")));
        // Mounting after the discard has to create a fresh view instead of reusing the first one
        // and its loaded state.
        WebView second = host.mount(cached, 5);
        // The uri and viewpath props go through updateProperties as the UI manager would send
        // them, and the new view loads the uri.
        host.update(cached, second, "source", JavaOnlyMap.of("uri", "https://viz.example/b", "viewpath", "views/B"));

        assertEquals(List.of("resolved"), settled);
        assertNotSame(first, second);
        assertEquals("https://viz.example/b", shadowOf(second).getLastLoadedUrl());
    }
}
