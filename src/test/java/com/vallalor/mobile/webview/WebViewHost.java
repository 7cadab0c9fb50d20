/*
 * Builds the React Native surroundings that the WebView tests mount their views into. The
 * constructor makes the application's react context, starts an activity, makes it the context's
 * current activity, and wraps both in the themed context that views are created with. mount and
 * update call the view manager the way the UI manager would. viewEvents runs the main looper, then
 * filters the recorded JS calls down to one view's events of one name. HostActivity keeps each
 * permission request and the latest listener, so a test can answer the request by calling the
 * listener itself.
 */
package com.vallalor.mobile.webview;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A React Native host for the WebView tests: the bridge stand-in's context, an activity that asks
 * for permissions as ReactActivity does (keeping each request), and the themed context views get.
 */
final class WebViewHost {

    /** Keeps the permission requests instead of showing the system dialog. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        /**
         * Each request's permission array, kept in call order; requestCodes holds the code at the
         * same index.
         */
        final List<String[]> requested = new ArrayList<>();
        final List<Integer> requestCodes = new ArrayList<>();
        /**
         * Only the latest listener is kept; a later request replaces the earlier one.
         */
        PermissionListener listener;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            requested.add(permissions);
            requestCodes.add(requestCode);
            this.listener = listener;
        }
    }

    final ReactApplicationContext reactContext;
    final HostActivity activity;
    final ThemedReactContext themedContext;

    WebViewHost() {
        Application app = RuntimeEnvironment.getApplication();
        reactContext = JvmCatalystInstance.createReactContext(app);
        // setup() takes the activity through create, start and resume, so it is ready for
        // setContentView.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The activity becomes the context's current activity; the pause keeps the stand-in's
        // event dispatch to one frame per event.
        reactContext.onHostResume(activity);
        reactContext.onHostPause();
        // The view managers receive this context, so the host activity is their activity.
        themedContext = new ThemedReactContext(reactContext, activity);
    }

    /** Mounts a view as the UI manager does: created with its initial props and a tag, then shown. */
    WebView mount(ViewManager<WebView, ?> manager, int tag, Object... props) {
        // Props arrive as alternating keys and values, for example "source", map, and go in as the
        // initial props. No state wrapper or responder handler is passed.
        WebView view = manager.createView(themedContext, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
        // The id stands for the React tag; viewEvents later matches events by this same number.
        view.setId(tag);
        // Setting the view as content attaches it to the activity's window, as a shown view would
        // be.
        activity.setContentView(view);
        return view;
    }

    void update(ViewManager<WebView, ?> manager, WebView view, Object... props) {
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    }

    /** The calls into JS so far, after the main looper (UI, JS and event queues) has run. */
    List<JvmCatalystInstance.JsCall> jsCalls() {
        // Pending events and JS calls are only recorded once the queued work on the main looper
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        return JvmCatalystInstance.of(reactContext).getJsCalls();
    }

    /** The events of one name sent to a view through RCTEventEmitter.receiveEvent. */
    List<JavaOnlyMap> viewEvents(int tag, String eventName) {
        List<JavaOnlyMap> events = new ArrayList<>();
        for (JvmCatalystInstance.JsCall call : jsCalls()) {
            // receiveEvent's arguments are the target tag, the event name and the payload map,
            // which are checked in that order.
            if ("RCTEventEmitter".equals(call.module) && "receiveEvent".equals(call.method)
                    && call.args.getInt(0) == tag && eventName.equals(call.args.getString(1))) {
                events.add(JavaOnlyMap.deepClone(call.args.getMap(2)));
            }
        }
        return events;
    }
}
