package com.seldara.android.internal.network.http

/** HTTP methods the SDK uses. */
internal enum class HttpMethod {
    /**
     * Only these two verbs exist; requests cannot express any others.
     */
    GET,
    POST,
}
