/*
 * Singleton scope means NetworkModule's channel and HTTP client are created once per component.
 * The service and the module injected through it therefore share those same objects.
 */
package com.vallalor.backgroundtransfer.di

import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService
import com.vallalor.mobile.backgroundtransfer.RNBackgroundTransferModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(
    modules = [NetworkModule::class]
)
internal interface TransferComponent {
    fun inject(service: BackgroundTransferService)
    fun inject(module: RNBackgroundTransferModule)
}
