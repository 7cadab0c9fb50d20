/*
 * Wraps a fixed string as a function that returns it on every call.
 */
package com.vallalor.tableauauth.vizportal

class MessageSupplier(private val message: String) : () -> String {
  override fun invoke() = message
}
