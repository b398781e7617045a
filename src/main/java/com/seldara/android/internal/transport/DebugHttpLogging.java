package com.seldara.android.internal.transport;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Debug HTTP logging helpers with redaction of salts and signatures.
 */
final class DebugHttpLogging {

    /** Maximum characters per logcat line. */
    private static final int CHUNK = 3000;

    /** Largest response body copied into the log. */
    private static final long MAX_BODY_BYTES = 65_536;

    /** Flat JSON property named {@code signature}: its value is redacted on sight. */
    private static final Pattern SIGNATURE = Pattern.compile(
            "(\"signature\"\\s*:\\s*\")([^\"]*)\"");

    private DebugHttpLogging() {}

    /** Installs nothing; the builder is left unchanged. */
    static void install(OkHttpClient.Builder builder) {}

    private static Response log(@NonNull Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String shownUrl = redactUrl(request.url());
        Log.d("SeldaRa", "--> " + request.method() + ' ' + shownUrl);
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d("SeldaRa", "<-- FAILED " + shownUrl + ": " + e);
            // Rethrown unchanged, so the caller sees the original failure after it is logged.
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        Log.d("SeldaRa", "<-- " + response.code() + ' ' + shownUrl + " (" + tookMs + "ms)");

        // Buffer a bounded copy so the caller still reads the real body unchanged.
        ResponseBody peeked = response.peekBody(MAX_BODY_BYTES);
        // peekBody holds at most 65,536 bytes. A body of exactly that size also gets the cap note,
        // since the two cases look the same.
        boolean reachedCap = peeked.contentLength() >= MAX_BODY_BYTES;
        String body = redactBody(peeked.string());
        // Splits into 3000-character lines: a 7,000-character body logs as 3000, 3000 and 1000.
        for (int i = 0; i < body.length(); i += CHUNK) {
            Log.d("SeldaRa", body.substring(i, Math.min(body.length(), i + CHUNK)));
        }
        if (reachedCap) {
            Log.d("SeldaRa", "... reached the " + MAX_BODY_BYTES + "-byte log cap");
        }
        return response;
    }

    /** Masks the {@code salt} query value. */
    @VisibleForTesting
    static String redactUrl(HttpUrl url) {
        String salt = url.queryParameter("salt");
        if (salt == null) return url.toString();
        // Salt "abc123" becomes "redacted-6-chars". Other query parameters are kept as they are.
        return url.newBuilder().setQueryParameter("salt", placeholder(salt)).build().toString();
    }

    /** Masks flat {@code "signature"} property values in JSON text. */
    @VisibleForTesting
    static String redactBody(String body) {
        // Only quoted string values of a "signature" property are matched.
        Matcher matcher = SIGNATURE.matcher(body);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops '$' or '\' in the value from being read as group references.
            // {"signature":"ab12"} becomes {"signature":"redacted-4-chars"}.
            matcher.appendReplacement(out,
                    Matcher.quoteReplacement(
                            matcher.group(1) + placeholder(matcher.group(2)) + '"'));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Length mask: shows how long the value was without reproducing it.
     */
    private static String placeholder(String value) {
        // Keeps only the length, e.g. an 8-character value gives "redacted-8-chars".
        return "redacted-" + value.length() + "-chars";
    }
}
