package com.seldara.android.internal.network.http

/**
 * Returns this client unchanged; this variant adds no request or response logging.
 */
internal fun HttpClient.withDebugLogging(): HttpClient = this
