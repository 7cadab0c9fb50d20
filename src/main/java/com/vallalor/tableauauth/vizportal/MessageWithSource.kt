package com.vallalor.tableauauth.vizportal

// Supplies the message together with its source, built only when invoked.
class MessageWithSource(private val message: String, private val source: String) : () -> String {
  /**
   * For example, message "timeout" and source "login" give "timeout from login".
   */
  override fun invoke(): String = "$message from $source"
}
