/*
 * Pairs a client private key with its X.509 certificate chain, as CertificateReader returns them.
 */
package com.vallalor.tableauauth.webauth

import java.security.PrivateKey
import java.security.cert.X509Certificate

data class CertificateReaderResponse(
    val privateKey: PrivateKey,
    val certificateChain: Array<X509Certificate>
)
