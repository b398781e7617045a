package com.seldara.android.internal.network.http

/**
 * Supported request content types.
 */
internal enum class ContentType(val value: String) {
    /**
     * The MIME type string; JSON is the only supported body type.
     */
    JSON("application/json"),
}
