/*
 * Supplies the fixed proxy-response log text as a function that Logger.debug accepts.
 */
package com.vallalor.auth.info

internal object ProxyResponseMessage : () -> String {
    override fun invoke(): String {
        return "Error retrieving auth info: PROXY response detected"
    }
}
