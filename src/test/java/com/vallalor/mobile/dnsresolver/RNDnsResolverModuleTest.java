/*
 * Tests the module that resolves a host name for JS through a promise. Success resolves an array
 * of address strings, and failure rejects with a map carrying a message. promise() records the
 * first argument of each resolve or reject in call order, so list indexes match the order of calls
 * within a test.
 */
package com.vallalor.mobile.dnsresolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.jvm.JvmCatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RNDnsResolverModuleTest {

    private final List<Object> resolved = new ArrayList<>();
    private final List<Object> rejected = new ArrayList<>();

    private PromiseImpl promise() {
        return new PromiseImpl(args -> resolved.add(args[0]), args -> rejected.add(args[0]));
    }
    private final RNDnsResolverModule module =
            new RNDnsResolverModule(JvmCatalystInstance.createReactContext(RuntimeEnvironment.getApplication()));

    @Test
    public void resolvesAHostToItsAddresses() throws Exception {
        // localhost resolves locally, so the test needs no network.
        module.resolveToAddresses("localhost", promise());

        ReadableArray addresses = (ReadableArray) resolved.get(0);
        // Matching the count from getAllByName shows that every address is returned, not just one.
        assertEquals(InetAddress.getAllByName("localhost").length, addresses.size());
        for (int i = 0; i < addresses.size(); i++) {
            // Each string must parse back into a loopback address; the text is not compared, so
            // either address family passes.
            assertTrue(InetAddress.getByName(addresses.getString(i)).isLoopbackAddress());
        }
    }

    @Test
    public void unknownOrNullHostRejects() {
        // The .invalid top-level name is reserved and never resolves, so this rejection doesn't
        // depend on any resolver's contents.
        module.resolveToAddresses("no-such-host.invalid", promise());
        module.resolveToAddresses(null, promise());

        assertTrue(resolved.isEmpty());
        // The rejection message for an unknown host includes the host name.
        assertTrue(((ReadableMap) rejected.get(0)).getString("message").contains("no-such-host.invalid"));
        assertEquals("Hostname cannot be null", ((ReadableMap) rejected.get(1)).getString("message"));
    }
}
