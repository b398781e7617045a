/*
 * Wraps each Retrofit service method whose return type is a parameterized Call, so that every HTTP
 * exchange leaves one telemetry record. get() slips a MeasuredCall underneath whichever adapter
 * Retrofit would otherwise pick, so the outward return type is unchanged. MeasuredCall times
 * execute and enqueue; report() then sends NET_REQUEST for 2xx and NET_FAILED otherwise. It
 * attaches an endpoint slug from endpointFor and, on exceptions, a kind from errorKindFor plus the
 * exception's class name. Attributes hold only slugs, status codes, durations and class names;
 * response bodies are not read.
 */
package com.seldara.android.internal.transport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.seldara.android.internal.SeldaRaTelemetry;
import com.seldara.android.internal.SeldaRaTelemetryEvent;
import com.seldara.android.internal.SeldaRaTelemetryKey;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonEncodingException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

import okio.Timeout;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Measures every SDK network call — duration, success, the endpoint as a fixed vocabulary slug,
 * and failures as a coarse error kind — without reading or reporting the payload.
 *
 * <p>One record is made per {@code execute}/{@code enqueue} of the delegate {@code Call}.
 */
public final class TelemetryCallAdapterFactory extends CallAdapter.Factory {

    /**
     * Prefix compared as plain text against each request's full URL to decide whether it gets an
     * API slug.
     */
    private final String seldaraEndpoint;

    /** @param seldaraEndpoint the configured endpoint base; URLs under it get endpoint slugs. */
    public TelemetryCallAdapterFactory(@NonNull String seldaraEndpoint) {
        this.seldaraEndpoint = seldaraEndpoint;
    }

    @Nullable
    @Override
    public CallAdapter<?, ?> get(@NonNull Type returnType, @NonNull Annotation[] annotations,
                                 @NonNull Retrofit retrofit) {
        // Returning null lets Retrofit try the next factory; a raw Call with no type argument is
        // passed over too.
        if (getRawType(returnType) != Call.class || !(returnType instanceof ParameterizedType)) {
            return null;
        }
        // nextCallAdapter skips this factory, so measurement stacks on top of whatever adapter
        // would otherwise handle the type.
        @SuppressWarnings("unchecked")
        CallAdapter<Object, ?> delegate =
                (CallAdapter<Object, ?>) retrofit.nextCallAdapter(this, returnType, annotations);
        return new CallAdapter<Object, Object>() {
            @NonNull
            @Override
            public Type responseType() {
                return delegate.responseType();
            }

            @NonNull
            @Override
            public Object adapt(@NonNull Call<Object> call) {
                // The raw call is wrapped before the delegate adapts it, so timing sees the real
                // HTTP call whatever shape the delegate returns.
                return delegate.adapt(new MeasuredCall<>(call,
                        TelemetryCallAdapterFactory.this.seldaraEndpoint));
            }
        };
    }

    /** The SeldaRa API is a fixed, known endpoint set — it rides as an enumerated slug. */
    @VisibleForTesting
    static String endpointFor(HttpUrl url, String seldaraEndpoint) {
        // This is a plain string prefix test. A URL under the base whose path ends in "wallopen"
        // maps to "wallopen", while any URL outside the base becomes click_track.
        if (!url.toString().startsWith(seldaraEndpoint)) return "click_track";
        // OkHttp keeps a trailing slash as an empty last segment, so a path ending in a slash
        // falls through to "unmapped".
        String last = url.pathSegments().isEmpty()
                ? "" : url.pathSegments().get(url.pathSegments().size() - 1);
        switch (last) {
            case "session":
            case "wallopen":
            case "checkforoffercompletion":
                return last;
            default:
                return "unmapped";
        }
    }

    /** Coarse error category for a failure; the raw exception is never sent. */
    public static String errorKindFor(Throwable t) {
        // Moshi's JsonEncodingException extends IOException, so this check must come first;
        // otherwise malformed JSON would be counted as "transport".
        if (t instanceof JsonDataException || t instanceof JsonEncodingException) {
            return "decoding";
        }
        if (t instanceof IOException) return "transport";
        return "unknown";
    }

    /** The exception's simple type name, never its message. */
    @VisibleForTesting
    static String errorDescriptionFor(Throwable t) {
        // An anonymous exception class yields an empty simple name here.
        return t.getClass().getSimpleName();
    }

    /**
     * Produces one record per execute or enqueue; the forwarding methods add no telemetry.
     */
    private static final class MeasuredCall<T> implements Call<T> {
        private final Call<T> delegate;
        private final String seldaraEndpoint;

        MeasuredCall(Call<T> delegate, String seldaraEndpoint) {
            this.delegate = delegate;
            this.seldaraEndpoint = seldaraEndpoint;
        }

        @Override
        public void enqueue(@NonNull Callback<T> callback) {
            // The start time is taken before enqueueing, so the duration includes any time the
            // call waits to be dispatched.
            long t0 = System.nanoTime();
            delegate.enqueue(new Callback<T>() {
                @Override
                public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                    // Reporting before forwarding means the record is made even if the caller's
                    // callback throws.
                    report(t0, response.code(), null);
                    callback.onResponse(call, response);
                }

                @Override
                public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                    report(t0, null, t);
                    callback.onFailure(call, t);
                }
            });
        }

        @NonNull
        @Override
        public Response<T> execute() throws IOException {
            long t0 = System.nanoTime();
            try {
                Response<T> response = delegate.execute();
                report(t0, response.code(), null);
                return response;
            } catch (IOException | RuntimeException e) {
                report(t0, null, e);
                throw e;
            }
        }

        /**
         * The callers above pass exactly one of httpStatus and error as non-null; if both were
         * null, nothing would be sent.
         */
        private void report(long t0, @Nullable Integer httpStatus, @Nullable Throwable error) {
            try {
                Map<SeldaRaTelemetryKey, Object> attributes = new HashMap<>();
                attributes.put(SeldaRaTelemetryKey.ENDPOINT,
                        endpointFor(delegate.request().url(), seldaraEndpoint));
                // Nanoseconds are floored to whole milliseconds and cast to int, so 1,999,999 ns
                // becomes 1.
                attributes.put(SeldaRaTelemetryKey.DURATION_MS,
                        (int) ((System.nanoTime() - t0) / 1_000_000L));
                if (error != null) {
                    attributes.put(SeldaRaTelemetryKey.ERROR_KIND, errorKindFor(error));
                    attributes.put(SeldaRaTelemetryKey.ERROR_DESCRIPTION,
                            errorDescriptionFor(error));
                    SeldaRaTelemetry.failure(SeldaRaTelemetryEvent.NET_FAILED, attributes);
                } else if (httpStatus != null) {
                    attributes.put(SeldaRaTelemetryKey.HTTP_STATUS, httpStatus);
                    // Only 2xx counts as success. A 304 or 404 goes out as NET_FAILED, carrying
                    // error_kind "http_status" and the code itself.
                    if (httpStatus >= 200 && httpStatus < 300) {
                        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.NET_REQUEST, attributes);
                    } else {
                        attributes.put(SeldaRaTelemetryKey.ERROR_KIND, "http_status");
                        SeldaRaTelemetry.failure(SeldaRaTelemetryEvent.NET_FAILED, attributes);
                    }
                }
            } catch (RuntimeException ignored) {
                // a broken sink must never take a live request down with it
            }
        }

        // Pure forwarders below.

        @NonNull
        @Override
        public Call<T> clone() {
            // Re-wraps the cloned delegate so a retried copy is measured too; each copy reports on
            // its own execute or enqueue.
            return new MeasuredCall<>(delegate.clone(), seldaraEndpoint);
        }

        @Override
        public boolean isExecuted() {
            return delegate.isExecuted();
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }

        @NonNull
        @Override
        public Request request() {
            return delegate.request();
        }

        @NonNull
        @Override
        public Timeout timeout() {
            return delegate.timeout();
        }
    }
}
