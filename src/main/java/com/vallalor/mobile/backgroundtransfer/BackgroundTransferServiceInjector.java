package com.vallalor.mobile.backgroundtransfer;

import kotlinx.coroutines.channels.Channel;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BackgroundTransferServiceInjector implements e.b_2<BackgroundTransferService> {
  // Writes the field directly, so it must stay visible within this package.
  public static void injectOkHttpClient(BackgroundTransferService instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }

  // Sets the channel the service reports TransferResult values on.
  public static void injectCompletionChannel(BackgroundTransferService instance,
      Channel<TransferResult> completionChannel) {
    instance.completionChannel = completionChannel;
  }
}
