/*
 * Tests the module that hands JS the app's managed restrictions as a JSON string. Restrictions are
 * set on Robolectric's RestrictionsManager shadow, and each getMdmObject call reads what is set at
 * that moment. Every call resolves exactly once. It gives the converted object, or an empty object
 * when there are no restrictions or when a value can't be put into JSON.
 */
package com.vallalor.mobile.mdmappconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RNMdmAppConfigModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> resolved = new ArrayList<>();

    /** Counts every resolve call (the bridge's own promise would drop a second one silently). */
    private PromiseImpl promise() {
        // resolve is overridden, so the null callbacks aren't used when the module resolves.
        return new PromiseImpl(null, null) {
            @Override
            public void resolve(Object value) {
                resolved.add(value);
            }
        };
    }

    private void restrict(Bundle restrictions) {
        // The shadow keeps this bundle as what getApplicationRestrictions returns from now on.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
    }

    private RNMdmAppConfigModule module() {
        return (RNMdmAppConfigModule) new RNMdmAppConfigPackage()
                .createNativeModules(JvmCatalystInstance.createReactContext(app)).get(0);
    }

    @Test
    public void givesTheAppRestrictionsAsJson() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("DisableAppUsageUploads", true);
        // A string array becomes a JSON array in the same order.
        restrictions.putStringArray("servers", new String[] {"a", "b"});
        restrict(restrictions);

        module().getMdmObject(promise());

        JSONObject json = new JSONObject((String) resolved.get(0));
        assertEquals(true, json.getBoolean("DisableAppUsageUploads"));
        assertEquals("b", json.getJSONArray("servers").getString(1));
    }

    @Test
    public void noRestrictionsGiveAnEmptyObject() {
        RNMdmAppConfigModule module = module();
        // First called before any restrictions are set, then again after an empty bundle is set;
        // both give {}.
        module.getMdmObject(promise());
        restrict(new Bundle());
        module.getMdmObject(promise());

        assertEquals(List.of("{}", "{}"), resolved);
    }

    @Test
    public void valueJsonCannotHoldResolvesEmptyObjectOnce() {
        Bundle restrictions = new Bundle();
        // NaN can't be held as a JSON number, so converting this bundle fails, and the valid
        // string entry isn't kept either.
        restrictions.putDouble("ratio", Double.NaN);
        restrictions.putString("server", "https://example.com");
        restrict(restrictions);

        module().getMdmObject(promise());

        // A single entry shows the failure path resolves once, not once for the error and again
        // for the fallback.
        assertEquals(List.of("{}"), resolved);
    }
}
