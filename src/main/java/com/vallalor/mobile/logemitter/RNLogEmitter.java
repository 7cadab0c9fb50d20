/*
 * A React Native module that, when constructed, becomes AuthLogger's listener and sends each
 * formatted auth log line to JavaScript as a "nativeLogEmitEvent" device event carrying message
 * and logLevel strings.
 */
package com.vallalor.mobile.logemitter;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.vallalor.auth.logging.LogLevel;

/**
 * Emits logs to RN
 *
 */

public class RNLogEmitter extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "RNLogEmitter";
    private static final String EVENT_NAME = "nativeLogEmitEvent";
    private static final String TAG = "Native Log Event";

    /**
     * A field initializer, so it is already set when the constructor passes it to the logger.
     */
    private final AuthLogListener authLogListener = new AuthLogListener() {
        @Override
        public void onLog(String message, LogLevel logLevel) {
            emitLogToRN(message, logLevel);
        }
    };

    public RNLogEmitter(ReactApplicationContext reactContext) {
        super(reactContext);

        AuthLogger logger = AuthLogger.getInstance();
        // Replaces any listener that was set before, so only the most recently constructed emitter
        // receives logs.
        logger.setListener(authLogListener);
    }

    /**
     * Emits log events to RN.
     */
    private void emitLogToRN(String message, LogLevel logLevel) {
        WritableMap eventData = Arguments.createMap();
        eventData.putString("message", message);
        // The level is sent as its enum constant name.
        eventData.putString("logLevel", logLevel.name());
        sendEvent(EVENT_NAME, eventData);
    }

    private void sendEvent(String eventName, WritableMap params) {
        // With no active catalyst instance, the event is silently dropped.
        if(this.getReactApplicationContext().hasActiveCatalystInstance()){
            try{
                this.getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }catch (Exception e){
                // The failed event is only logged and not retried or queued.
                Log.e(TAG,"sendEvent called before bundle loaded");
            }
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
