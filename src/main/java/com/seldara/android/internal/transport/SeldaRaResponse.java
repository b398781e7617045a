/*
 * Envelope that Moshi maps a response body onto, holding the status string and a data payload of
 * any type T.
 */
package com.seldara.android.internal.transport;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

// Wire format: {"status": ..., "data": {...}}.
public final class SeldaRaResponse<T> {

    @Json(name = "status")
    @Nullable public final String status = null;

    @Json(name = "data")
    @Nullable public final T data = null;
}
