package com.vallalor.http.redirect

import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HttpFetcherTest {

    @Test
    fun anHttpsToHttpRedirectIsARedirectError() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val clientCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build()
        val server = MockWebServer()
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "http://localhost:1/next"))
        server.start()
        val client = HttpFetcher.createClient().newBuilder()
            .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager())
            .build()

        var error: TableauException? = null
        HttpFetcher(client).fetch(server.url("/manual/auth")) { _, _, _, e -> error = e }
        server.shutdown()

        assertEquals(ErrorCode.REDIRECT_ERROR, error?.code)
    }
}
