/*
 * A Dagger members injector that sets only the completion channel on an
 * RNBackgroundTransferModule. The value comes from the provider's get at injection time, and the
 * static helper writes the field directly.
 */
package com.vallalor.mobile.backgroundtransfer;

import dagger.MembersInjector;

import javax.inject.Provider;

import kotlinx.coroutines.channels.Channel;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RNBackgroundTransferModuleInjector implements MembersInjector<RNBackgroundTransferModule> {
  private final Provider<Channel<TransferResult>> completionChannelProvider;

  public RNBackgroundTransferModuleInjector(Provider<Channel<TransferResult>> completionChannelProvider) {
    this.completionChannelProvider = completionChannelProvider;
  }

  @Override
  public void injectMembers(RNBackgroundTransferModule instance) {
    injectCompletionChannel(instance, completionChannelProvider.get());
  }

  public static void injectCompletionChannel(RNBackgroundTransferModule instance,
      Channel<TransferResult> completionChannel) {
    instance.completionChannel = completionChannel;
  }
}
