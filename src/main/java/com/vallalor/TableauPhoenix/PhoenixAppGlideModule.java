package com.vallalor.TableauPhoenix;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.o.b0.f_2;
import com.bumptech.glide.load.p.g_2;

import java.io.InputStream;

/**
 * Glide module that sets the disk cache size and loads URLs through the React Native OkHttp client.
 */

public class PhoenixAppGlideModule extends com.bumptech.glide.q.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.d_2 builder) {
        // 1024 * 1024 * 50 = 52,428,800 bytes. The product is an int, so 2048 MB or more would
        // overflow before reaching the builder.
        int diskCacheSizeBytes = 1024 * 1024 * 50; // 50 MB
        builder.a(new f_2(context, diskCacheSizeBytes));
    }

    /**
     * Registered only for the g_2 model with InputStream data, so other model types do not go
     * through this client.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Load URL models with the shared client of React Native's network module.
        registry.b(g_2.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.c_2.a_2(com.facebook.react.modules.network.g_2.c()));
    }

}
