package com.vallalor.mobile.backgroundtransfer;

import kotlinx.coroutines.channels.Channel;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RNBackgroundTransferModuleInjector implements e.b_2<RNBackgroundTransferModule> {
  // Writes the field directly, so it must stay visible within this package.
  public static void injectCompletionChannel(RNBackgroundTransferModule instance,
      Channel<TransferResult> completionChannel) {
    instance.completionChannel = completionChannel;
  }
}
