package com.vallalor.mobile.nativeconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * IDs are loaded once per process from shared preferences. initialize must run before either
 * getter, which otherwise throws.
 */
public class UniqueIdentifiers {
    private static String uniqueDeviceId;
    private static String uniqueDeviceIdOrigin;
    private static String uniqueOAuthClientId;

    public static void initialize(Context applicationContext) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("tableau_shared_preferences", Context.MODE_PRIVATE);
        // These key strings must stay the same as the ones already stored, or existing installs
        // get new IDs.
        uniqueDeviceId = sharedPreferences.getString("TableauUniqueDeviceId", null);
        uniqueDeviceIdOrigin = sharedPreferences.getString("TableauUniqueDeviceId_Origin", null);
        uniqueOAuthClientId = sharedPreferences.getString("TableauUniqueOAuthClientId", null);

        // Get a random UUID if we have none stored (as on the first run of the app).
        if (uniqueDeviceId == null || "".equals(uniqueDeviceId)) {
            uniqueDeviceId =  UUID.randomUUID().toString();

            // Save the device ID to shared preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("TableauUniqueDeviceId", uniqueDeviceId);
            uniqueDeviceIdOrigin = "RANDOM_UUID";
            editor.putString("TableauUniqueDeviceId_Origin", uniqueDeviceIdOrigin);
            // commit writes synchronously, so the new ID is persisted before any getter hands it
            // out.
            editor.commit();
        }

        // Ensure that there's a non-null/empty OAuth client ID
        if (uniqueOAuthClientId == null || "".equals(uniqueOAuthClientId)) {
            // This code only stores "RANDOM_UUID" as the origin, so "ANDROID_ID" can only come
            // from a value already in preferences.
            if ("ANDROID_ID".equals(uniqueDeviceIdOrigin)) {
                // If we have the "ANDROID_ID" as our device ID, then just use that.
                uniqueOAuthClientId = uniqueDeviceId;
            } else {
                // Otherwise, generate another random UUID.
                uniqueOAuthClientId = UUID.randomUUID().toString();
            }
            // Save the OAuth client ID to shared preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("TableauUniqueOAuthClientId", uniqueOAuthClientId);
            editor.commit();
        }
    }

    /**
     * Returns the stored Tableau unique OAuth client ID.
     */
    public static String getUniqueOAuthClientId() {
        // An empty string counts as initialized here, since initialize already replaces empty
        // values.
        if (uniqueOAuthClientId == null) {
            throw new RuntimeException("The tableau unique OAuth client ID has not been initialized.");
        }

        return uniqueOAuthClientId;
    }

    /**
     * Returns the stored Tableau unique device ID.
     */
    public static String getUniqueDeviceId() {
        if (uniqueDeviceId == null) {
            throw new RuntimeException("The unique ID has not been initialized.");
        }

        return uniqueDeviceId;
    }
}
