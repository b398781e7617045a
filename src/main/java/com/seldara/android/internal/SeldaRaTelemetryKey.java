/*
 * Closes the set of attribute keys, each mapped to the snake_case string used on the wire, and
 * separately lists raw key names that payloads must not carry. None of the wire names defined here
 * appear in FORBIDDEN_KEY_NAMES. That set is unmodifiable, and its lookups are exact,
 * case-sensitive string matches.
 */
package com.seldara.android.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Every attribute key a telemetry event may carry.
 */
public enum SeldaRaTelemetryKey {
    /**
     * Keys run roughly by use: error and request details, then bridge fields, then reward and
     * polling fields, then file chooser fields, then environment stamps.
     */
    REASON("reason"),
    ERROR_KIND("error_kind"),
    ERROR_DESCRIPTION("error_description"),
    ENDPOINT("endpoint"),
    HTTP_STATUS("http_status"),
    DURATION_MS("duration_ms"),
    SOURCE("source"),
    ACTION("action"),
    EVENT_NAME("event_name"),
    URL_HOST("url_host"),
    SCHEME("scheme"),
    FIELD("field"),
    AMOUNT("amount"),
    REWARD_REF("reward_ref"),
    DELAY_SECONDS("delay_seconds"),
    WALL_SHOWING("wall_showing"),
    ENABLED("enabled"),
    COUNT("count"),
    CONTENT_TYPE("content_type"),
    CAPTURE("capture"),
    SAMPLE_RATE("sample_rate"),
    SESSION_SAMPLED("session_sampled"),
    SDK_VERSION("sdk_version"),
    PLATFORM("platform"),
    APP_ID("app_id"),
    OS_VERSION("os_version"),
    DEVICE_MODEL("device_model"),
    HOST_VERSION("host_version"),
    HOST_BUILD("host_build"),
    HOST_PACKAGE("host_package");

    /**
     * Fixed per constant at construction and returned unchanged by wireName().
     */
    private final String wireName;

    SeldaRaTelemetryKey(String wireName) { this.wireName = wireName; }

    /** The key emitted on the wire. */
    public String wireName() { return wireName; }

    /**
     * Key names that must never appear in a telemetry payload.
     */
    public static final Set<String> FORBIDDEN_KEY_NAMES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "player_id", "playerid", "idfa", "gaid", "advertising_id", "android_id",
                    "device_id", "salt", "signature", "user", "seldara_uid",
                    "reference_id", "transaction_id", "email")));
}
