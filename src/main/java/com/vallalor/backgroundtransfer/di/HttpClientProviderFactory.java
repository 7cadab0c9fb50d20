/*
 * Supplies an OkHttpClient as a Dagger Factory: get() and both static helpers end in
 * NetworkModule.provideHttpClient(), and a null client fails the Preconditions check instead of
 * being returned.
 */
package com.vallalor.backgroundtransfer.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HttpClientProviderFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  public HttpClientProviderFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    // No client is cached here; each get() asks the module again.
    return provideInstance(module);
  }

  public static HttpClientProviderFactory create(NetworkModule module) {
    return new HttpClientProviderFactory(module);
  }

  public static OkHttpClient provideInstance(NetworkModule instance) {
    return provideClient(instance);
  }

  public static OkHttpClient provideClient(NetworkModule instance) {
    OkHttpClient client = instance.provideHttpClient();
    Preconditions.checkNotNull(client, "Cannot return null from a non-@Nullable @Provides method");
    return client;
  }
}
