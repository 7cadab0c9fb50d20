/*
 * Creates the background-transfer dependency graph and injects it into the transfer service and
 * the React module. Builder.build supplies a NetworkModule, either given or default, and the
 * private constructor turns it into cached providers for the completion channel and the HTTP
 * client. inject then hands each target its values through the generated injector helpers, so both
 * targets must go through the same component to share the channel.
 */
package com.vallalor.backgroundtransfer.di;

import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService;
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferServiceInjector;
import com.vallalor.mobile.backgroundtransfer.RNBackgroundTransferModule;
import com.vallalor.mobile.backgroundtransfer.RNBackgroundTransferModuleInjector;
import com.vallalor.mobile.backgroundtransfer.TransferResult;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.channels.Channel;

import okhttp3.OkHttpClient;

/**
 * Wires background-transfer dependencies from one NetworkModule. The service gets the completion
 * channel and the HTTP client; the React module gets only the channel.
 */
public final class DaggerTransferComponent implements TransferComponent {
  /**
   * DoubleCheck caches the first value it produces, so the service and the module receive the same
   * Channel instance from this field.
   */
  private Provider<Channel<TransferResult>> channelProvider;

  private Provider<OkHttpClient> httpClientProvider;

  private DaggerTransferComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Both wrapped providers are set up once per component and read on every inject call, so the
    // service and the module draw their channel from the same provider.
    this.channelProvider = DoubleCheck.provider(ChannelProviderFactory.create(builder.module));
    this.httpClientProvider = DoubleCheck.provider(HttpClientProviderFactory.create(builder.module));
  }

  @Override
  public void inject(BackgroundTransferService service) {
    injectBackgroundTransferService(service);
  }

  @Override
  public void inject(RNBackgroundTransferModule module) {
    injectRNBackgroundTransferModule(module);
  }

  private BackgroundTransferService injectBackgroundTransferService(BackgroundTransferService instance) {
    BackgroundTransferServiceInjector.injectCompletionChannel(instance, channelProvider.get());
    BackgroundTransferServiceInjector.injectOkHttpClient(instance, httpClientProvider.get());
    return instance;
  }

  private RNBackgroundTransferModule injectRNBackgroundTransferModule(RNBackgroundTransferModule instance) {
    // The React module gets no HTTP client; the channel is its only link to the service.
    RNBackgroundTransferModuleInjector.injectCompletionChannel(instance, channelProvider.get());
    return instance;
  }

  public static final class Builder {
    private NetworkModule module;

    private Builder() {
    }

    /**
     * Each build call makes a new component with its own providers, so a channel is shared only
     * within one component.
     */
    public TransferComponent build() {
      if (module == null) {
        // If no module was supplied, a default NetworkModule is created here.
        this.module = new NetworkModule();
      }
      return new DaggerTransferComponent(this);
    }

    public Builder networkModule(NetworkModule module) {
      // A null module throws here instead of falling back to the default that build creates.
      Preconditions.checkNotNull(module);
      this.module = module;
      return this;
    }
  }
}
