package com.vallalor.mobile.webview;

import android.webkit.WebView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.reactnativecommunity.webview.RNCWebViewManager;

import org.json.JSONObject;

public class PhoenixCachedWebViewManager extends PhoenixWebViewManager {
    protected static final String REACT_CLASS = "RCTPhoenixCachedWebView";

    protected static final String URI_KEY = "uri";
    protected static final String VIEW_PATH_KEY = "viewpath";

    protected static final String VIZ_LOADED_JS_EVENT = "tableau.completed";

    // Static properties on the Class.
    // Cached WebView that we will swap into view property.
    protected static WebView cachedWebView = null;
    /**
     * This is shared by all instances. It becomes LOADED only when the page sends the completion
     * event, and every source change resets it.
     */
    protected static ClientState vizClientState = ClientState.NOT_LOADED;

    private enum ClientState {
        LOADED,
        NOT_LOADED
    }

    @Override
    public void onDropViewInstance(WebView view) {
        // Don't release prematurely since this will release the webview. We don't want to manage the webview lifecycle.
        // Let it handle this.
    }

    /**
     * After this, the next createViewInstance builds a new WebView.
     */
    public static void discardCache() {
        cachedWebView = null;
        vizClientState = ClientState.NOT_LOADED;
    }

    /**
     * Watches page messages to mark the cached view ready.
     */
    protected static class CachedViewClient extends CustomWebViewInstance {
        // Event listener for loaded event of ViewClient Event.
        public CachedViewClient(ThemedReactContext reactContext) {
            super(reactContext);
        }

        /**
         * Final step in sequence of injections into JS when view is loaded.
         *
         * @param message the event message sent from JS
         */
        @Override
        public void onMessage(final String message) {
            if (VIZ_LOADED_JS_EVENT.equals(message)) {
                vizClientState = ClientState.LOADED;
            }
            // Every message, including the completion event, still goes to the parent handler.
            super.onMessage(message);
        }
    }

    @Override
    protected RNCWebViewManager.RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        return new CachedViewClient(reactContext);
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        // One WebView is reused across mounts, so a loaded page stays alive until discardCache.
        if (cachedWebView == null) {
            cachedWebView = super.createViewInstance(reactContext);
        }
        return cachedWebView;
    }

    /**
     * Handles logic of source component prop so views can be swapped from single view.
     * Simple switch if a cached view is present. If not, load the view then swap so there will always be a cached view.
     *
     * @param view
     * @param source uri is the visualization path. viewpath is the specific view string that we need to set the views selection.
     */
    @Override
    @ReactProp(name = "source")
    public void setSource(WebView view, ReadableMap source) {
        // Only handle the case when viewpath and uri are provided and cachedWebView has been cached and loaded.
        // Otherwise, let parent class handle logic of setting webview.
        boolean showCachedWebView = source.hasKey(URI_KEY) && source.hasKey(VIEW_PATH_KEY) && vizClientState == ClientState.LOADED;
        // This is reset before either branch, so a later source change cannot switch again until
        // the page reports completion once more.
        vizClientState = ClientState.NOT_LOADED;
        if (showCachedWebView) {
            String newVizPath = source.getString(VIEW_PATH_KEY);
            view.evaluateJavascript("window.tableauMobileVizClientApiBridgeSetupCompleted = false", null);
            // quote turns the view path into a JS string literal, so quotes inside it cannot break
            // the script.
            view.evaluateJavascript("tab.SessionServerCommands.switchToViz(" + JSONObject.quote(newVizPath) + ")", null);
        } else {
            super.setSource(view, source);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
