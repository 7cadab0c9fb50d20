/*
 * Holds one Moshi instance, built with no custom adapters, for reuse.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.Moshi

// Shared Moshi instance.
class ClientInfo {
  companion object {
    val moshi: Moshi = Moshi.Builder().build()
  }
}
