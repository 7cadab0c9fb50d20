package com.vallalor.TableauPhoenix;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.InputStream;

/**
 * Glide module that sets the disk cache size and loads URLs through the React Native OkHttp client.
 */
@GlideModule
public class PhoenixAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 1024 * 1024 * 50 = 52,428,800 bytes. The product is an int, so 2048 MB or more would
        // overflow before reaching the builder.
        int diskCacheSizeBytes = 1024 * 1024 * 50; // 50 MB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSizeBytes));
    }

    /**
     * Registered only for the GlideUrl model with InputStream data, so other model types do not go
     * through this client.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Load URL models with the shared client of React Native's network module.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(OkHttpClientProvider.getOkHttpClient()));
    }

}
