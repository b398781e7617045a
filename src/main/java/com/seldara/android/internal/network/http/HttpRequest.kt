package com.seldara.android.internal.network.http

/**
 * A plain, transport-agnostic HTTP request. [contentType] describes the [body], if any.
 */
internal data class HttpRequest(
    val method: HttpMethod,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val contentType: ContentType? = null,
)
