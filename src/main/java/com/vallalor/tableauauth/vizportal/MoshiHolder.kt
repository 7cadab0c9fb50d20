/*
 * Turns a response stream into an object of the caller's reified type with the Moshi instance held
 * by ClientInfo. It logs and returns null instead of throwing.
 */
package com.vallalor.tableauauth.vizportal

import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import java.io.InputStream
import okio.Okio

/**
 * Reads VizPortal answers with the shared Moshi instance.
 */
object MoshiHolder {
  /**
   * Gives null when there is no data or it does not read as a T, so callers treat both as an
   * unknown response.
   */
  inline fun <reified T> fromJson(data: InputStream?): T? {
    if (data == null) {
      Logger.debug(LogCategory.NETWORK, MessageSupplier("Cannot create ${T::class} from null data"))
      return null
    }
    return try {
      // use closes the stream whether parsing succeeds or throws; the adapter is looked up from
      // the erased class, so type arguments of a generic T are not seen.
      data.use { ClientInfo.moshi.adapter(T::class.java).fromJson(Okio.buffer(Okio.source(it))) }
    } catch (e: Exception) {
      Logger.debug(LogCategory.NETWORK, MessageWithSource("Cannot read ${T::class}: ${e.message}", "VizPortal"))
      null
    }
  }
}
