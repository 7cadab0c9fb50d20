/*
 * Supplies, only when invoked, an error text naming the response class, through one shared
 * instance.
 */
package com.vallalor.tableauauth.vizportal

internal class NullDataErrorMessage : () -> String {
  override fun invoke(): String = "Cannot create ${GetSiteNamesAcrossAllPodsResponse::class} from null data"

  companion object {
    internal val instance = NullDataErrorMessage()
  }
}
