package com.seldara.android.internal.network.http

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * An [HttpClient] that logs every request and response to logcat, in the style of
 * okhttp’s `HttpLoggingInterceptor`, using the `SeldaRa` tag.
 *
 * Secrets are redacted: the `salt` query parameter is replaced wherever it appears in a
 * URL, the `signature` value in a body is replaced, and the `DD-API-KEY` header is
 * placeholdered. Pass a custom [log] to redirect output.
 */
internal class DebugLoggingHttpClient(
    private val delegate: HttpClient = HttpUrlConnectionClient(),
    private val log: (String) -> Unit = { Log.d("SeldaRa", it) },
) : HttpClient {

    override suspend fun execute(request: HttpRequest): HttpResponse {
        val url = redactUrl(request.url)

        log("--> ${request.method} $url")
        request.headers.forEach { (name, value) -> logHeader(name, value) }
        request.contentType?.let { log("Content-Type: ${it.value}") }
        request.body?.let(::logBody)
        log("--> END ${request.method}")

        // Timing covers only the delegate call, not the request logging.
        val start = System.nanoTime()
        val response = try {
            delegate.execute(request)
        } catch (cause: CancellationException) {
            log("<-- CANCELED $url")
            // Rethrown unchanged so coroutine cancellation still propagates; it is logged apart
            // from I/O failures.
            throw cause
        } catch (cause: IOException) {
            // The exception text can include the request URL, so the salt is redacted there too.
            log("<-- FAILED $url: ${redactUrl(cause.toString())}")
            throw cause
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)

        log("<-- ${response.code} $url (${tookMs}ms)")
        response.headers.forEach { (name, values) ->
            values.forEach { value -> logHeader(name, value) }
        }
        logBody(response.body)
        log("<-- END")
        return response
    }

    private fun logHeader(name: String, value: String) {
        // Header names are case-insensitive, so any casing of the key is hidden.
        val shown = if (name.equals(API_KEY_HEADER, ignoreCase = true)) placeholder(value) else value
        log("$name: $shown")
    }

    private fun logBody(body: String) {
        if (body.isEmpty()) return
        // Redact before truncating, so a signature cut off at the cap cannot slip past the
        // pattern.
        val safe = redactBody(body)
        val truncated = safe.length > MAX_BODY_CHARS
        // A body at the 65,536-char cap becomes 22 log lines of at most 3,000 chars.
        safe.take(MAX_BODY_CHARS).chunked(CHUNK).forEach(log)
        if (truncated) log("... reached the ${MAX_BODY_CHARS}-char log cap")
    }

    private companion object {
        const val API_KEY_HEADER = "DD-API-KEY"
        // Longer bodies are logged in pieces of this many chars.
        const val CHUNK = 3_000
        const val MAX_BODY_CHARS = 64 * 1024

        /**
         * The value ends at & or #, so "?a=1&salt=abc" becomes "?a=1&salt=redacted-3-chars".
         */
        val SALT = Regex("""([?&]salt=)([^&#]*)""")

        // `"signature":"value"` JSON form, tolerant of whitespace around the colon.
        val SIGNATURE = Regex("""("signature"\s*:\s*")([^"]*)"""")

        // A replacement token that keeps the value's length without exposing its content.
        fun placeholder(value: String) = "redacted-${value.length}-chars"

        /**
         * Replaces the `salt` query parameter value with a same-length placeholder,
         * leaving the rest of the URL untouched.
         */
        fun redactUrl(url: String): String =
            url.replace(SALT) { it.groupValues[1] + placeholder(it.groupValues[2]) }

        /**
         * Replaces each `signature` value in the body with a same-length placeholder,
         * keeping the JSON structure so the logged body stays recognisable.
         */
        fun redactBody(body: String): String =
            body.replace(SIGNATURE) { "${it.groupValues[1]}${placeholder(it.groupValues[2])}\"" }
    }
}

/**
 * Returns this client unchanged; this variant adds no request or response logging.
 */
internal fun HttpClient.withDebugLogging(): HttpClient = this
