package com.seldara.android.internal.network.http

/**
 * The network seam for the SDK; transport can be swapped without touching its callers.
 */
internal interface HttpClient {
    /** Executes [request], returning the response. */
    suspend fun execute(request: HttpRequest): HttpResponse
}
