/*
 * Only initialize exists; it logs the app id and ignores apiKey.
 */
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Intercom messaging SDK, whose real package needs Compose and Material libraries that
 * this build can't link. It keeps the call the app makes and logs it, talking to no server.
 */
public class Intercom {
    public static void initialize(Application application, String apiKey, String appId) {
        Log.i("Intercom", "initialized for app " + appId + " in " + application.getPackageName());
    }
}
