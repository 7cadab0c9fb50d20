/*
 * A Dagger members injector that fills the OkHttp client and completion channel fields of a
 * BackgroundTransferService. injectMembers calls get on each provider at injection time and
 * assigns the client first, then the channel. The static helpers write the fields directly and
 * work without an injector instance.
 */
package com.vallalor.mobile.backgroundtransfer;

import dagger.MembersInjector;

import javax.inject.Provider;

import kotlinx.coroutines.channels.Channel;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BackgroundTransferServiceInjector implements MembersInjector<BackgroundTransferService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Channel<TransferResult>> completionChannelProvider;

  public BackgroundTransferServiceInjector(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Channel<TransferResult>> completionChannelProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.completionChannelProvider = completionChannelProvider;
  }

  @Override
  public void injectMembers(BackgroundTransferService instance) {
    // Each call asks the providers again, so repeated injections get whatever the providers hand
    // out at that moment.
    injectOkHttpClient(instance, okHttpClientProvider.get());
    injectCompletionChannel(instance, completionChannelProvider.get());
  }

  public static void injectOkHttpClient(BackgroundTransferService instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }

  public static void injectCompletionChannel(BackgroundTransferService instance,
      Channel<TransferResult> completionChannel) {
    instance.completionChannel = completionChannel;
  }
}
