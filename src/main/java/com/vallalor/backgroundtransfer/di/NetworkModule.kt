package com.vallalor.backgroundtransfer.di

import com.vallalor.mobile.backgroundtransfer.TransferResult
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient

@Module
class NetworkModule {
    @Provides
    @Singleton
    fun provideChannel(): Channel<TransferResult> {
        // Unlimited buffer: the service's send never waits for a collector, so it always stops.
        return Channel(Channel.UNLIMITED)
    }

    @Provides
    @Singleton
    fun provideHttpClient() = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .build()
}
