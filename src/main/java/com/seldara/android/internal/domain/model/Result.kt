/*
 * Holds either a successful value of type T or a NetworkError failure.
 */
package com.seldara.android.internal.domain.model

internal sealed class Result<out T> {
  data class Success<T>(val data: T) : Result<T>()

  data class Failure(val error: NetworkError) : Result<Nothing>()
}
