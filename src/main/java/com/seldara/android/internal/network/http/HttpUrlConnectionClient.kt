package com.seldara.android.internal.network.http

import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [HttpClient] backed by [HttpURLConnection], with all blocking I/O
 * dispatched to [dispatcher] (Dispatchers.IO by default).
 *
 * REDIRECT POLICY: GET-only; any other method gets the 3xx response back.
 * Follows AT MOST [MAX_REDIRECTS] hops; a redirect loop kills the request
 * with [ProtocolException] instead of spinning until the whole call timeout.
 *
 * CANCELLATION: both the caller's coroutine being cancelled and
 * [callTimeoutMillis] running out disconnect the in-flight [HttpURLConnection].
 */
internal class HttpUrlConnectionClient(
    private val connectTimeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    private val readTimeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    private val callTimeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : HttpClient {

    private val executor: Executor = dispatcher.asExecutor()

    override suspend fun execute(request: HttpRequest): HttpResponse {
        // A non-positive call timeout disables the overall deadline; only the connect and read
        // timeouts apply.
        if (callTimeoutMillis <= 0) return perform(request)
        // A timeout cancels perform(), which disconnects the connection, and then surfaces as an
        // IOException subtype.
        return withTimeoutOrNull(callTimeoutMillis.toLong()) { perform(request) }
            ?: throw InterruptedIOException("timeout")
    }

    private suspend fun perform(request: HttpRequest): HttpResponse =
        suspendCancellableCoroutine { continuation ->
            val call = ActiveCall()
            // The cancellation handler runs synchronously on whichever thread cancels, so the
            // disconnect is handed off rather than run inline.
            continuation.invokeOnCancellation { CANCELLER.execute { call.cancel() } }
            executor.execute {
                try {
                    continuation.resume(run(request, call))
                } catch (e: IOException) {
                    continuation.resumeWithException(e)
                } catch (e: RuntimeException) {
                    // Wrapped so callers only ever see IOException from this client.
                    continuation.resumeWithException(IOException(e))
                }
            }
        }

    private fun run(request: HttpRequest, call: ActiveCall): HttpResponse {
        var target = URL(request.url)
        // One initial request plus up to MAX_REDIRECTS hops, so 21 attempts. A 21st consecutive
        // redirect response ends the loop.
        repeat(MAX_REDIRECTS + 1) {
            val conn = open(request, target, call)
            val code = conn.responseCode
            val location = conn.getHeaderField("Location")
            val follow = request.method == HttpMethod.GET && code in REDIRECT_CODES && location != null
            if (!follow) {
                return HttpResponse(
                    code = code,
                    body = readBody(conn, code),
                    headers = conn.headerFields
                        .filterKeys { it != null }
                        .mapValues { (_, values) -> values },
                )
            }
            conn.disconnect()
            target = URL(target, location!!) // absolute or relative
        }
        throw ProtocolException("Too many redirects")
    }

    /** Opens one connection with [call] able to abort it at any time. */
    private fun open(request: HttpRequest, target: URL, call: ActiveCall): HttpURLConnection {
        // Only plain HTTP(S) URLs are opened.
        if (target.protocol != "http" && target.protocol != "https") {
            throw IOException("Unsupported scheme")
        }
        val conn = target.openConnection() as HttpURLConnection
        conn.requestMethod = request.method.name
        conn.connectTimeout = connectTimeoutMillis
        conn.readTimeout = readTimeoutMillis
        // Redirects are followed manually so the GET-only rule and the hop limit apply.
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        for ((name, value) in request.headers) conn.setRequestProperty(name, value)
        // Publish the connection before checking the flag: a cancel() that already ran saw a null
        // connection but set the flag, and a later one disconnects this connection. Swapping the
        // order leaves a gap where neither happens.
        call.connection = conn
        if (call.canceled) {
            conn.disconnect()
            throw IOException("Canceled")
        }
        val body = request.body
        if (body != null) {
            val bytes = body.toByteArray(Charsets.UTF_8)
            // Headers must precede the stream that freezes them; the body's
            // Content-Type wins over a caller-supplied header of the same name.
            request.contentType?.let { conn.setRequestProperty("Content-Type", it.value) }
            conn.doOutput = true
            // The length counts UTF-8 bytes, not characters: "é" is one char but two bytes.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }
        }
        return conn
    }

    /** Error stream for >=400 (HttpURLConnection throws from inputStream). */
    private fun readBody(conn: HttpURLConnection, code: Int): String {
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        // A missing stream, such as an error response without a body, yields an empty string.
        return stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
    }

    /** One in-flight call: its live connection plus a cancelled-flag that
     * closes the open()/cancel race (cancel before connection exists). */
    private class ActiveCall {
        @Volatile var canceled = false
        @Volatile var connection: HttpURLConnection? = null

        fun cancel() {
            canceled = true
            connection?.disconnect()
        }
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 60_000
        // A redirect loop dies, it doesn't spin.
        const val MAX_REDIRECTS = 20
        val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MULT_CHOICE,   // 300
            HttpURLConnection.HTTP_MOVED_PERM,    // 301
            HttpURLConnection.HTTP_MOVED_TEMP,    // 302
            HttpURLConnection.HTTP_SEE_OTHER,     // 303
            307, 308, // HttpURLConnection has no constants for these
        )
        // Runs disconnect() off the thread that cancelled the coroutine.
        val CANCELLER: Executor = Dispatchers.IO.asExecutor()
    }
}
