/*
 * Supplies a Channel of TransferResult values as a Dagger Factory: get(), provideInstance() and
 * provideChannel() all end in NetworkModule.provideChannel(), and a null result fails with the
 * Preconditions message instead of being returned.
 */
package com.vallalor.backgroundtransfer.di;

import com.vallalor.mobile.backgroundtransfer.TransferResult;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.channels.Channel;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ChannelProviderFactory implements Factory<Channel<TransferResult>> {
  private final NetworkModule module;

  public ChannelProviderFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Channel<TransferResult> get() {
    // The module is asked again on every get(), so whether callers share one channel depends on
    // provideChannel(), not on this factory.
    return provideInstance(module);
  }

  public static ChannelProviderFactory create(NetworkModule module) {
    return new ChannelProviderFactory(module);
  }

  public static Channel<TransferResult> provideInstance(NetworkModule instance) {
    return provideChannel(instance);
  }

  public static Channel<TransferResult> provideChannel(NetworkModule instance) {
    Channel<TransferResult> channel = instance.provideChannel();
    Preconditions.checkNotNull(channel, "Cannot return null from a non-@Nullable @Provides method");
    return channel;
  }
}
