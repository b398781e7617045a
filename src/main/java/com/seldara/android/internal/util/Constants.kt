/*
 * Holds compile-time string constants for the API base endpoint and for log intake access.
 */
package com.seldara.android.internal.util

internal object Constants {
    const val PRODUCTION_ENDPOINT = "https://api.offerwall.example/v1/"
    const val DATADOG_INTAKE_URL = "https://browser-intake-datadoghq.com/api/v2/logs"
    const val DATADOG_CLIENT_TOKEN = "DATADOG_CLIENT_TOKEN_PLACEHOLDER"
}
