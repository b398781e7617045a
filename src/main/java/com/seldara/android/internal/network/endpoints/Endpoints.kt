/*
 * Builds HttpRequest values without sending them. API calls are GETs to baseUrl plus a path, with
 * caller and device parameters as an encoded query string and a User-Agent header; both suppliers
 * are read for each request. Log events are posted as a JSON array.
 */
package com.seldara.android.internal.network.endpoints

import com.seldara.android.internal.network.http.ContentType
import com.seldara.android.internal.network.http.HttpMethod
import com.seldara.android.internal.network.http.HttpRequest
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class Endpoints(
  private val baseUrl: String,
  private val deviceParams: () -> Map<String, String>,
  private val userAgent: () -> String,
) {

  fun session(): HttpRequest = api("session")

  fun wallOpen(): HttpRequest = api("wallopen")

  fun checkForOfferCompletion(salt: String): HttpRequest =
    api("checkforoffercompletion", mapOf("salt" to salt))

  fun clickTrack(url: String): HttpRequest = HttpRequest(method = HttpMethod.GET, url = url)

  fun datadogLogs(clientToken: String, events: List<JsonObject>): HttpRequest =
    HttpRequest(
      method = HttpMethod.POST,
      url = DATADOG_LOG_INTAKE_URL,
      headers = mapOf(
        "DD-API-KEY" to clientToken,
        "DD-EVP-ORIGIN" to "android",
        "DD-EVP-ORIGIN-VERSION" to "6.0.0",
        "DD-REQUEST-ID" to UUID.randomUUID().toString(),
      ),
      body = Json.encodeToString(
        ListSerializer(JsonObject.serializer()),
        events,
      ),
      contentType = ContentType.JSON,
    )

  private fun api(path: String, params: Map<String, String> = emptyMap()): HttpRequest {
    // On a duplicate name the device parameter wins, because the right-hand map of + overrides; a
    // device "salt" would replace the caller's salt.
    val query = params + deviceParams()

    return HttpRequest(
      method = HttpMethod.GET,
      url = baseUrl + path + query.query(),
      headers = mapOf("User-Agent" to userAgent()),
    )
  }

  private fun Map<String, String>.query(): String =
    if (isEmpty()) {
      ""
    } else {
      entries.joinToString(prefix = "?", separator = "&") { (name, value) ->
        "${name.encode()}=${value.encode()}"
      }
    }

  /**
   * URLEncoder uses form encoding, which turns spaces into +; replacing + with %20 makes "a b"
   * become "a%20b". A literal + is already encoded as %2B, so it is not affected.
   */
  private fun String.encode(): String =
    URLEncoder.encode(this, "UTF-8").replace("+", "%20")

  private companion object {
    const val DATADOG_LOG_INTAKE_URL = "https://browser-intake-datadoghq.com/api/v2/logs"
  }
}
