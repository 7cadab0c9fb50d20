/*
 * Maps an HTTP status code to its class label, for example 404 to "4xx", with any code outside
 * 100..599 giving "xxx"; HttpFetcher branches on these labels.
 */
package com.vallalor.http.redirect

class HttpStatusClass {
    companion object {
        fun statusGroup(code: Int): String {
            return code.let {
                when (it) {
                    in 100..199 -> "1xx"
                    in 200..299 -> "2xx"
                    in 300..399 -> "3xx"
                    in 400..499 -> "4xx"
                    in 500..599 -> "5xx"
                    else -> "xxx"
                }
            }
        }
    }
}
