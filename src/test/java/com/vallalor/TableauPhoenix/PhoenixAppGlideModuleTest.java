/*
 * Checks that Glide, started under a plain Application so MainApplication's start doesn't run,
 * loads http URLs through OkHttp. The loader must use the same OkHttpClient instance that React
 * Native's OkHttpClientProvider hands out.
 */
package com.vallalor.TableauPhoenix;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.facebook.react.modules.network.OkHttpClientProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoenixAppGlideModuleTest {

    @Test
    public void glideLoadsUrlsThroughReactNativesOkHttpClient() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        List<ModelLoader<GlideUrl, ?>> loaders =
                glide.getRegistry().getModelLoaders(new GlideUrl("http://127.0.0.1/image.png"));
        // The first model loader for a GlideUrl must be OkHttp's, ahead of any other registered
        // loader.
        assertTrue(loaders.get(0) instanceof OkHttpUrlLoader);
        // OkHttpUrlLoader gives no access to its client, so the private field is read by
        // reflection, and the test breaks if that field is renamed.
        Field client = OkHttpUrlLoader.class.getDeclaredField("client");
        client.setAccessible(true);
        assertSame(OkHttpClientProvider.getOkHttpClient(), client.get(loaders.get(0)));
    }
}
