/*
 * Models the outcome of one transfer: a completion that carries the destination file, or a failure
 * that carries the error. Both keep the URL and request identifier so the module can log and track
 * the result against its request.
 */
package com.vallalor.mobile.backgroundtransfer

sealed class TransferResult constructor(method: HttpMethod, val url: String, val requestIdentifier: String) {
    class CompletedTransfer(method: HttpMethod, urlString: String, requestIdentifier: String, val destinationFile: String): TransferResult(method, urlString, requestIdentifier)

    class FailedTransfer(method: HttpMethod, urlString: String, requestIdentifier: String, val error: Throwable): TransferResult(method, urlString, requestIdentifier)
}
