/*
 * Exposes the device-management restrictions set for this app to JavaScript as a JSON text. The
 * constructor fetches the RestrictionsManager once, and each getMdmObject call reads the current
 * restriction Bundle, copies every entry into a JSONObject and resolves the promise with its
 * string form.
 */
package com.vallalor.mobile.mdmappconfig;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage native access to MDM App Configuration via the Android RestrictionsManager,
 * which requires API level 21.
 */
public class RNMdmAppConfigModule extends BaseJavaModule {

    /**
     * Held for the module's lifetime and read again on each getMdmObject call, so changed
     * restrictions show up without rebuilding the module.
     */
    public RestrictionsManager myRestrictions;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RNMdmAppConfigModule(ReactApplicationContext reactContext) {
        myRestrictions = (RestrictionsManager) reactContext.getSystemService(Context.RESTRICTIONS_SERVICE);
    }

    @ReactMethod
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getMdmObject(Promise promise) {
        Bundle appRestrictions = myRestrictions.getApplicationRestrictions();
        // With no Bundle, JavaScript still gets a parseable empty object, not null.
        if (appRestrictions == null) {
            promise.resolve("{}");
            return;
        }

        JSONObject jsonobj = new JSONObject();
        for(String key : appRestrictions.keySet()) {
            try {
                // JSONObject.wrap turns nested values such as arrays or Bundles into JSON-friendly
                // forms.
                jsonobj.put(key, JSONObject.wrap(appRestrictions.get(key)));
            } catch (JSONException e) {
                Log.d("restrictions not found", "App restriction for key:" + key + " not found");
                // One failing key discards the entries already copied, so the result is either
                // complete or "{}".
                promise.resolve("{}");
                return;
            }
        }
        promise.resolve(jsonobj.toString());
    }

    @Override
    public String getName() {
        return "RNMdmAppConfig";
    }
}
