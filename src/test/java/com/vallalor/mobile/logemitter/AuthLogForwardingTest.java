/*
 * Follows a log line from the auth library's Logger to a JS device event. An RNLogEmitter is
 * constructed on the context, the auth library is given AuthLogger's single instance, and
 * RNLogLevelModule sets the lowest level that passes. All three are set up before the first line
 * is logged. Lines at or above that level become nativeLogEmitEvent events, and their data carries
 * the formatted message and the level name.
 */
package com.vallalor.mobile.logemitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;
import com.vallalor.auth.TableauAuth;
import com.vallalor.auth.logging.LogCategory;
import com.vallalor.auth.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthLogForwardingTest {

    private final List<Object> resolved = new ArrayList<>();
    private final List<Object> rejected = new ArrayList<>();

    private PromiseImpl promise() {
        return new PromiseImpl(args -> resolved.add(args[0]), args -> rejected.add(args[0]));
    }

    @Test
    public void authLogLinesAtOrAboveTheLevelReachJs() {
        ReactApplicationContext context = JvmCatalystInstance.createReactContext(RuntimeEnvironment.getApplication());
        new RNLogEmitter(context);
        TableauAuth.setLogger(AuthLogger.getInstance());
        RNLogLevelModule levels = new RNLogLevelModule(context);

        // WARNING lets ERROR through but not DEBUG.
        levels.setAuthLogLevel("WARNING", promise());
        Logger.INSTANCE.error(LogCategory.NETWORK, () -> "server down");
        Logger.INSTANCE.debug(LogCategory.NETWORK, () -> "too detailed");
        // Verbose is not an accepted level name and rejects, with the name in the message.
        levels.setAuthLogLevel("Verbose", promise());
        // The rejected call left WARNING in place, so this INFO line is still dropped.
        Logger.INSTANCE.info(LogCategory.WEBVIEW, () -> "still filtered");

        // Only the WARNING call resolved.
        assertEquals(1, resolved.size());
        assertTrue(((ReadableMap) rejected.get(0)).getString("message").contains("Verbose"));
        List<JvmCatalystInstance.JsCall> events = JvmCatalystInstance.of(context).getDeviceEvents("nativeLogEmitEvent");
        assertEquals(1, events.size());
        // A device event is recorded with the event name first, so argument 1 is the data map.
        ReadableMap data = events.get(0).args.getMap(1);
        // The message carries an Auth Logger prefix and the category in brackets, and it ends with
        // a trailing space.
        assertEquals("Auth Logger: [NETWORK] server down ", data.getString("message"));
        assertEquals("ERROR", data.getString("logLevel"));
    }
}
