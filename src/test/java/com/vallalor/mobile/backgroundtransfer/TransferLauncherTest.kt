/*
 * Checks that the startDownload extension on a Context starts the transfer service with an intent
 * carrying every part of the request. The recorded intent is written to a Parcel and read back,
 * the round trip the system performs on delivery. The companion's Intent extension properties then
 * read each field from that copy. An empty body, as distinct from null, is expected to survive the
 * trip.
 */
package com.vallalor.mobile.backgroundtransfer

import android.app.Application
import android.content.Intent
import android.os.Parcel
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService.Companion.body
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService.Companion.destinationFile
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService.Companion.headers
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService.Companion.method
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService.Companion.requestIdentifier
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService.Companion.urlString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransferLauncherTest {
    @Test
    fun startDownloadStartsTheServiceWithTheWholeRequest() {
        val app: Application = RuntimeEnvironment.getApplication()

        // PUT with one header and an empty string as the body.
        app.startDownload("http://127.0.0.1/upload", HttpMethod.PUT, "put-1", "/data/out.bin", mapOf("A" to "1"), "")

        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundTransferService::class.java.name, started.component!!.className)
        // The system hands the service a copy made through a Parcel.
        val parcel = Parcel.obtain()
        started.writeToParcel(parcel, 0)
        // The read must start at position 0; otherwise createFromParcel would begin after the
        // written data.
        parcel.setDataPosition(0)
        val delivered = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // Comparing as one list reports every mismatched field in a single failure.
        assertEquals(
            listOf("http://127.0.0.1/upload", HttpMethod.PUT, "put-1", "/data/out.bin", mapOf("A" to "1"), ""),
            listOf(delivered.urlString, delivered.method, delivered.requestIdentifier, delivered.destinationFile,
                delivered.headers, delivered.body))
    }
}
