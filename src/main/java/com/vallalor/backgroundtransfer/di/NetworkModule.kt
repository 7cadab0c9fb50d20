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
        // Rendezvous channel: each send suspends until something receives it.
        return Channel()
    }

    @Provides
    @Singleton
    fun provideHttpClient() = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .build()
}
