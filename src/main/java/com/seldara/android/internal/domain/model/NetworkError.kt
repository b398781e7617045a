/*
 * Models request failures: an I/O transport error, an HTTP status code with its body, a decoding
 * error, or an empty payload.
 */
package com.seldara.android.internal.domain.model

import java.io.IOException

internal sealed class NetworkError {
  data class Transport(val cause: IOException) : NetworkError()

  data class HttpStatus(val code: Int, val body: String) : NetworkError()

  data class Decoding(val cause: Throwable) : NetworkError()

  data object EmptyPayload : NetworkError()
}
