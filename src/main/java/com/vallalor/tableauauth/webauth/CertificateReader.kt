/*
 * Loads the private key and certificate chain stored under a KeyChain alias and wraps them in a
 * CertificateReaderResponse. A missing key, a missing chain or a KeyChain failure all yield null
 * instead of an exception, so callers must treat null as no usable client certificate.
 */
package com.vallalor.tableauauth.webauth

import android.content.Context
import android.security.KeyChain
import android.security.KeyChainException
import com.vallalor.auth.logging.LogCategory.WEBVIEW
import com.vallalor.auth.logging.Logger

object CertificateReader {
    fun readCertificate(context: Context, keyAlias: String): CertificateReaderResponse? {
        try {
            // KeyChain lookups block while they reach the system key store, so this must not be
            // called on the main thread.
            val privateKey = KeyChain.getPrivateKey(context, keyAlias)
            val certificateChain = KeyChain.getCertificateChain(context, keyAlias)

            if (privateKey == null) {
                Logger.debug(WEBVIEW) {
                    "CertificateReader: cannot access private key"
                }
                return null
            }

            if (certificateChain == null) {
                Logger.debug(WEBVIEW) {
                    "CertificateReader: cannot access certificate chain"
                }
                return null
            }

            Logger.debug(WEBVIEW) {
                "CertificateReader: successful access for key alias"
            }
            return CertificateReaderResponse(privateKey, certificateChain)

        } catch (e: InterruptedException) {
            // ignore
        } catch (e: KeyChainException) {
            // ignore
        }
        // Reached only after an InterruptedException or KeyChainException, both of which are
        // swallowed and reported as null.
        return null
    }
}
