/*
 * Holds fixed configuration values for the API base address and the telemetry log intake; the
 * class cannot be instantiated.
 */
package com.seldara.android.internal;

public final class Constants {

    private Constants() {}

    public static final String PRODUCTION_ENDPOINT = "https://api.seldara.com/v1/";

    // Datadog log-intake destination for SDK telemetry.
    public static final String DATADOG_INTAKE_URL =
            "https://browser-intake-datadoghq.com/api/v2/logs";
    public static final String DATADOG_CLIENT_TOKEN = "<DATADOG_CLIENT_TOKEN>";

}
