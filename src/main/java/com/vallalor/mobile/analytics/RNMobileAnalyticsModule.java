/*
 * Exposes the shared AnalyticsManager to React Native JavaScript as the module RNMobileAnalytics.
 * Each bridge method converts incoming ReadableMaps to plain maps, calls the matching manager
 * method and settles the promise. Most resolve with an empty string; isEnabled and getCommonId
 * resolve with a value, and exceptions inside try blocks reject the promise. In converted maps
 * only string entries survive; entries of other types are logged and dropped.
 */
package com.vallalor.mobile.analytics;

import android.util.Log;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A {@link NativeModule} that maps between JavaScript and the Android MobileAnalytics Library
 */
public class RNMobileAnalyticsModule extends BaseJavaModule {

    private static final String TAG = "MOBILEANALYTICSBRIDGE" ;

    /**
     * The context argument is not kept; every method reaches state through
     * AnalyticsManager.getInstance().
     */
    public RNMobileAnalyticsModule(ReactApplicationContext context) {
    }

    /**
     * @return the name of this module in react-native's NativeModules.
     */
    @Override
    public String getName() {
        return "RNMobileAnalytics";
    }

    @ReactMethod
    public void isEnabled(Promise promise) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        promise.resolve(analyticsManager.isEnabled());
    }

    @ReactMethod
    public void reportError(String eventID, ReadableMap dataMap,
                                 ReadableMap metadataMap, Promise promise) {
        try {
            Map<String, String> metadata = convertReadableMapToStringMap(metadataMap);
            // Unlike metadata, toHashMap keeps every value type, so numbers and nested maps reach
            // reportErrorWithMetadata; the Amplify tracker later turns Message, Stack and Class
            // into strings.
            HashMap<String,Object> data = dataMap.toHashMap();
            Log.e(TAG, "reportError:" + '\n' + data.toString());
            AnalyticsManager.getInstance().reportErrorWithMetadata(eventID, data, metadata);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void trackEvent(String eventID, ReadableMap data, Promise promise) {
        try {
            Map<String, String> dataMap = convertReadableMapToStringMap(data);
            Log.i(TAG, eventID + ": " + dataMap.toString());
            AnalyticsManager.getInstance().trackEventWithProperties(eventID, dataMap);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void trackTimedEvent(String eventID, ReadableMap data, Promise promise) {
        try {
            Map<String, String> metadata = convertReadableMapToStringMap(data);
            Log.i(TAG, eventID + ": " + metadata.toString());
            AnalyticsManager.getInstance().trackTimedEvent(eventID, metadata);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setMetadataForErrors(String key, ReadableMap data, Promise promise) {
        try {
            Map<String, String> metadata = convertReadableMapToStringMap(data);
            // The manager hands this key to each tracker's trackTimed() as an event ID.
            AnalyticsManager.getInstance().setMetadataForErrors(key, metadata);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }

    }

    @ReactMethod
    public void identify(String email, Promise promise) {
        try {
            Log.e(TAG, "User: " + email );
            AnalyticsManager.getInstance().identify(email);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }

    }

    @ReactMethod
    public void identifyServer(ReadableMap metadata, Promise promise) {
        try {
            Map<String, String> data = convertReadableMapToStringMap(metadata);
            // Only sets tracker metadata; it never calls identify().
            AnalyticsManager.getInstance().setMetadata(data);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setEnabled(boolean enable, Promise promise) {
        // Unlike most methods here this has no try block, so an exception escapes instead of
        // rejecting the promise.
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.setEnabled(enable);
        promise.resolve("");
    }

    @ReactMethod
    public void getCommonId(Promise promise) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        // Resolves with null if initialize() has not run, since deviceId starts out null.
        promise.resolve(analyticsManager.getDeviceId());
    }

    private static Map<String, String> convertReadableMapToStringMap(ReadableMap map) throws JSONException {
        Map<String, String> metaData = new HashMap<>();
        // A null map yields an empty map rather than an error.
        if (map == null) {
            return metaData;
        }
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = map.getType(key);
            // Example: {a: "x", b: 2} yields {a=x}; b is logged by type and dropped.
            if (type == ReadableType.String) {
                String val = map.getString(key);
                metaData.put(key, val);
            } else {
                Log.i(TAG, "Cannot convert data in map : Type" + type.toString());
            }
        }
        return metaData;
    }
}
