/*
 * Checks that UniqueIdentifiers makes a device id and an OAuth client id once and keeps them in
 * shared preferences, so a second initialize returns the stored values instead of new ones.
 */
package com.vallalor.mobile.nativeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UniqueIdentifiersTest {

    @Test
    public void idsAreMadeOnceAndKeptInSharedPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        UniqueIdentifiers.initialize(context);
        String deviceId = UniqueIdentifiers.getUniqueDeviceId();
        String clientId = UniqueIdentifiers.getUniqueOAuthClientId();
        // The two ids are made separately, not one value used twice.
        assertNotEquals(deviceId, clientId);

        UniqueIdentifiers.initialize(context);
        assertEquals(deviceId, UniqueIdentifiers.getUniqueDeviceId());
        assertEquals(clientId, UniqueIdentifiers.getUniqueOAuthClientId());
        // The device id is stored under this preferences file and key.
        assertEquals(deviceId, context.getSharedPreferences("tableau_shared_preferences", Context.MODE_PRIVATE)
                .getString("TableauUniqueDeviceId", null));
    }
}
