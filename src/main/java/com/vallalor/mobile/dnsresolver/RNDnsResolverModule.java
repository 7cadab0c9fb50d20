package com.vallalor.mobile.dnsresolver;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.net.InetAddress;

public class RNDnsResolverModule extends BaseJavaModule {

    /**
     * A public constructor that initializes an instance from the supplied react application context.
     *
     * @param reactContext the context to create the instance from
     */
    public RNDnsResolverModule(ReactApplicationContext reactContext) {

    }

    @ReactMethod
    public void resolveToAddresses(String hostname, Promise promise) {
        // A null hostname is rejected before any lookup.
        if (hostname == null) {
            promise.reject(new Error("Hostname cannot be null"));
            return;
        }

        try {
            String address = InetAddress.getByName(hostname)
                .getHostAddress();

            // All addresses for the host are returned as strings, in the resolver's order.
            InetAddress[] ipAdresses = InetAddress.getAllByName(hostname);

            WritableArray addressArray = Arguments.createArray();
            for (int i = 0; i < ipAdresses.length; i++) {
                addressArray.pushString(ipAdresses[i].getHostAddress());
            }

            promise.resolve(addressArray);
        } catch (Exception e) {
            // Any lookup failure, such as an unknown host, rejects the promise with the thrown
            // exception.
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        // The name of the Native Module.
        // We can call it using NativeModules in included Javascript.
        return "RNDnsResolver";
    }
}
