/*
 * Builds the Dagger transfer component with a NetworkModule on first access and reuses that same
 * instance afterwards.
 */
package com.vallalor.backgroundtransfer.di

internal object ComponentProvider {
    private val componentLazy: Lazy<TransferComponent> = lazy {
        DaggerTransferComponent.builder()
            .networkModule(NetworkModule())
            .build()
    }

    val component by componentLazy
}
