/*
 * Runs HTTP transfers from a started foreground service and writes each response to a file.
 * Callers build an intent with createDownloadIntent, which checks the body against the method and
 * stores every parameter as an extra. For download requests, onStartCommand hands off to
 * handleDownloadRequest, which counts the request, refreshes the progress notification and starts
 * a background coroutine. That coroutine checks connectivity, runs the request with the injected
 * OkHttpClient, streams the body to the destination file and sends a CompletedTransfer or
 * FailedTransfer to the injected channel. The queued start ids are shared state: every command
 * adds one, and each launchStopJob removes the oldest one and stops it.
 */
package com.vallalor.mobile.backgroundtransfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.Tableau.TableauApp.R
import com.vallalor.backgroundtransfer.di.ComponentProvider
import com.vallalor.backgroundtransfer.redact
import java.io.File
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Okio

class BackgroundTransferService : Service() {

    companion object {
        private const val ACTION_DOWNLOAD_REQUEST = "com.vallalor.mobile.backgroundtransfer.download-request"

        /**
         * The delegates below read and write extras under these key strings, so
         * createDownloadIntent and handleDownloadRequest must both go through the same Intent
         * properties.
         */
        private val urlRequestKey = StringExtra("com.vallalor.mobile.backgroundtransfer::URL_REQUEST")
        private val methodKey = ParcelableExtra<HttpMethod>("com.vallalor.mobile.backgroundtransfer::METHOD")
        private val requestIdentifierKey = StringExtra("com.vallalor.mobile.backgroundtransfer::REQUEST_IDENTIFIER")
        private val destinationFileKey = StringExtra("com.vallalor.mobile.backgroundtransfer::DESTINATION_FILE")
        private val headersKey = StringMapExtra("com.vallalor.mobile.backgroundtransfer::HEADERS")
        private val bodyKey = NullableStringExtra("com.vallalor.mobile.backgroundtransfer::BODY")

        // Request parameters are carried as intent extras through these delegates.
        var Intent.urlString: String by urlRequestKey
        var Intent.method: HttpMethod by methodKey
        var Intent.requestIdentifier: String by requestIdentifierKey
        var Intent.destinationFile: String by destinationFileKey
        var Intent.headers: Map<String, String> by headersKey
        var Intent.body: String? by bodyKey

        fun createDownloadIntent(
            context: Context,
            urlString: String,
            method: HttpMethod,
            requestIdentifier: String,
            destinationFile: String,
            headers: Map<String, String>,
            body: String?
        ): Intent {
            // Checking here makes a mismatched method and body fail in the caller with
            // IllegalArgumentException, before any intent reaches the service.
            validateBody(method, body)

            return Intent(context, BackgroundTransferService::class.java)
                .apply {
                    // onStartCommand starts a download only when the action equals this constant.
                    action = ACTION_DOWNLOAD_REQUEST
                    this.urlString = urlString
                    this.method = method
                    this.requestIdentifier = requestIdentifier
                    this.destinationFile = destinationFile
                    this.headers = headers
                    this.body = body
                }
        }

        /**
         * GET and DELETE must have a null body, while POST and PUT must have a non-null one; for
         * example, POST with a null body throws with a message naming POST.
         */
        private fun validateBody(method: HttpMethod, body: String?) {
            when (method) {
                HttpMethod.DELETE, HttpMethod.GET -> {
                    require(body == null) { "A body is not supported for the ${method.name} HTTP method." }
                }
                HttpMethod.POST, HttpMethod.PUT -> {
                    require(body != null) { "A body is required for the ${method.name} HTTP method." }
                }
            }
        }
    }

    /**
     * Set by ComponentProvider in onCreate; reading it before injection throws because it is
     * lateinit.
     */
    @Inject
    lateinit var okHttpClient: OkHttpClient

    /**
     * send can suspend if the channel does not take the result, which delays the stop step in
     * handleDownloadRequest's finally block.
     */
    @Inject
    lateinit var completionChannel: Channel<TransferResult>

    // Start ids of commands still being worked on; each finished command stops its own id.
    private val startIds: Queue<Int> = ConcurrentLinkedQueue()
    /**
     * Only ever incremented while this instance lives, so it keeps counting across every request
     * this instance has handled.
     */
    private var totalDownloads = 0

    /**
     * Computed once per instance from uptime milliseconds truncated to Int; every startForeground
     * call reuses it, so each update replaces the same notification.
     */
    private var notificationId: Int = SystemClock.uptimeMillis().toInt()

    override fun onCreate() {
        super.onCreate()
        // Injection must finish before onStartCommand runs, so that both injected fields are set
        // when downloads start.
        ComponentProvider.component.inject(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("BackgroundTransferSVC", "onStartCommand()")

        // Every command adds its id here, including null or ignored intents, and every
        // launchStopJob removes the oldest queued id rather than the id of the command that
        // finished.
        startIds.add(startId)

        // Because START_STICKY is returned, the system can restart the service with a null intent;
        // that id is stopped at once.
        if (intent == null) {
            Log.w("BackgroundTransferSVC", "No intent received.")
            launchStopJob()
            return START_STICKY
        }

        val action = intent.action
        if (action == null) {
            Log.w("BackgroundTransferSVC", "Received an intent with a null action.")
            launchStopJob()
            return START_STICKY
        }

        if (action == ACTION_DOWNLOAD_REQUEST) {
            handleDownloadRequest(intent)
        }

        return START_STICKY
    }

    /**
     * Runs on the main thread, so queue removal, the notification update and stopSelf happen
     * there; remove throws NoSuchElementException if the queue is empty.
     */
    private fun launchStopJob(): Job = GlobalScope.launch(Dispatchers.Main) {
        val startId = startIds.remove()
        updateForegroundNotification()
        stopSelf(startId)
    }

    private fun updateForegroundNotification() {
        // The finished count. After the first request, total is 1 with one queued id, so progress
        // is 0. Once its stop job removes the id, progress becomes 1.
        val progress = totalDownloads - startIds.size
        val notification = createNotification(totalDownloads, progress)
        // Calling startForeground again with the same id updates the shown notification and keeps
        // the service in the foreground.
        startForeground(notificationId, notification)
    }

    private fun handleDownloadRequest(intent: Intent) {
        val urlString = intent.urlString
        val method = intent.method
        val requestIdentifier = intent.requestIdentifier
        val destinationFile = intent.destinationFile
        val headers = intent.headers
        val body = intent.body

        Log.d("BackgroundTransferSVC", "Received DOWNLOAD_REQUEST Intent: $requestIdentifier ${method.name} ${urlString.redact()}")

        // Incremented before the notification update so that the new request is already in the
        // total.
        totalDownloads++
        updateForegroundNotification()

        // The download leaves the main thread here. The finally block ensures exactly one
        // launchStopJob per request, whether the download or the result send succeeds or throws.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                performDownloadRequest(requestIdentifier, urlString, destinationFile, method, headers, body)

                // Reached only after performDownloadRequest returns, which happens after the whole
                // body is written to the file.
                sendSuccess(method, urlString, requestIdentifier, destinationFile)
            } catch (exception: Throwable) {
                Log.e("BackgroundTransferSVC", "Exception performing $requestIdentifier ${method.name} download request for ${urlString.redact()}", exception)
                sendFailure(method, urlString, requestIdentifier, exception)
            } finally {
                launchStopJob()
            }
        }
    }

    private fun createNotification(totalDownloads: Int, runningDownloads: Int): Notification {
        // Before Android O there are no channels, so the one-argument builder is used. From O on,
        // the channel is created on every call, and creating it again with the same id does not
        // duplicate it.
        val builder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this)
        } else {
            val name = getString(R.string.background_transfer_channel_name)
            val description = getString(R.string.background_transfer_channel_description)
            // Minimum importance keeps the ongoing notification as quiet as possible.
            val notificationChannel = NotificationChannel("BackgroundTransfer", name, NotificationManager.IMPORTANCE_MIN)
            notificationChannel.description = description
            notificationChannel.setShowBadge(false)
            getSystemService(NotificationManager::class.java).createNotificationChannel(notificationChannel)
            NotificationCompat.Builder(this, "BackgroundTransfer")
        }

        // The format arguments are the finished count and then the total, matching setProgress(max
        // = total, progress = finished).
        val title = getString(R.string.background_transfer_download_title, runningDownloads, totalDownloads)
        return builder
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentTitle(title)
            .setProgress(totalDownloads, runningDownloads, false)
            .setSmallIcon(R.drawable.sparklecolor)
            .setTicker(title)
            .build()
    }

    private suspend fun sendSuccess(method: HttpMethod, url: String, requestIdentifier: String, destinationFile: String) {
        completionChannel.send(TransferResult.CompletedTransfer(method, url, requestIdentifier, destinationFile))
    }

    private suspend fun sendFailure(method: HttpMethod, url: String, requestIdentifier: String, exception: Throwable) {
        completionChannel.send(TransferResult.FailedTransfer(method, url, requestIdentifier, exception))
    }

    /**
     * Must run off the main thread because execute blocks. Every failure is thrown to
     * handleDownloadRequest rather than returned.
     */
    private fun performDownloadRequest(requestIdentifier: String, url: String, destinationFile: String, method: HttpMethod, headers: Map<String, String>, body: String?) {
        val redactedUrl = url.redact()
        Log.d("BackgroundTransferSVC", "Performing download request: $requestIdentifier ${method.name} $redactedUrl, headers = ${headers.size}")

        // This checks the active network only at this moment; if the network drops later, execute
        // or the body read throws instead.
        if (!isNetworkAvailable(this)) {
            Log.d("BackgroundTransferSVC", "No network connectivity, so not downloading ${method.name} $redactedUrl")
            throw IllegalStateException("No network connectivity, so not downloading")
        }

        val request = buildRequest(url, method, headers, body)

        okHttpClient.newCall(request).execute().use { response ->
            if (response.code() != 200) {
                val message = "Request to download ${redactedUrl} failed with HTTP status code ${response.code()}"
                Log.d("BackgroundTransferSVC", message)
                throw Exception(message)
            }

            Log.d("BackgroundTransferSVC", "Request to ${method.name} $redactedUrl completed: ${response.code()}")

            val body = response.body()

            if (body == null) {
                val message = "Request to download ${redactedUrl} completed with no body"
                Log.d("BackgroundTransferSVC", message)
                throw Exception(message)
            }

            // use closes the body when writing ends or fails, and the outer use closes the
            // response as well.
            body.use { responseBody ->
                writeBodyToFile(responseBody, destinationFile)
            }
        }
    }

    private fun buildRequest(url: String, method: HttpMethod, headers: Map<String, String>, body: String?): Request {
        return Request.Builder()
            .url(url)
            .apply {
                headers.forEach { (name, value) ->
                    addHeader(name, value)
                }

                // The POST and PUT checks repeat validateBody. A missing body therefore fails here
                // as an IllegalArgumentException, which ends up as a FailedTransfer.
                when (method) {
                    HttpMethod.GET -> get()
                    HttpMethod.POST -> {
                        if (body == null) {
                            throw IllegalArgumentException("A body is required for the POST HTTP method")
                        }

                        // With a null media type the body adds no Content-Type, so any content
                        // type must come from the headers map.
                        post(RequestBody.create(null, body))
                    }
                    HttpMethod.PUT -> {
                        if (body == null) {
                            throw IllegalArgumentException("A body is required for the PUT HTTP method")
                        }

                        put(RequestBody.create(null, body))
                    }
                    HttpMethod.DELETE -> delete()
                }
            }
            .build()
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork: NetworkInfo? = mgr.activeNetworkInfo

        // A network that is still connecting counts as available, so the request goes ahead and
        // may fail inside execute.
        return activeNetwork?.isConnectedOrConnecting == true
    }

    private fun writeBodyToFile(body: ResponseBody, path: String) {
        val file = File(path)
        // An existing file is deleted first, so the new response replaces its contents completely.
        if (file.exists()) {
            file.delete()
        }

        // Creates any missing directories on the destination path before the sink opens the file.
        file.parentFile.mkdirs()

        val fileSink = Okio.sink(file)
        val bufferedSink = Okio.buffer(fileSink)

        // Closing the sink flushes its buffer. A failure partway through leaves a partly written
        // file at the path.
        body.source().use { source ->
            bufferedSink.use { sink ->
                sink.writeAll(source)
            }
        }
    }
}
