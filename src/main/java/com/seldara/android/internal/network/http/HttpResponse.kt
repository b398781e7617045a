package com.seldara.android.internal.network.http

/** A plain HTTP response. A 2xx [code] is a success; everything else is some kind of error. */
internal class HttpResponse(
    val code: Int,
    val body: String,
    val headers: Map<String, List<String>> = emptyMap(),
) {
    /** True for the 2xx 'success' range. */
    val isSuccessful: Boolean get() = code in 200..299
}
