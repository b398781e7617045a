/*
 * Gives each telemetry event a fixed dotted wire name of the form category.action, so the set of
 * names that can go out is closed at compile time. Senders such as TelemetryCallAdapterFactory
 * pass a constant, and the string reaches the sink through wireName(). category() splits that
 * string on its first dot, so grouping follows the wire name and not the section headings in the
 * source.
 */
package com.seldara.android.internal;

/**
 * Every event name the SDK can emit. Call sites pass the enum, never a raw string.
 */
public enum SeldaRaTelemetryEvent {
    // ── lifecycle ───────────────────────────────────────────────────────────────
    LIFECYCLE_INITIALIZED("lifecycle.initialized"),
    LIFECYCLE_INIT_IGNORED("lifecycle.init_ignored"),
    LIFECYCLE_CORE_REPLACED("lifecycle.core_replaced"),
    LIFECYCLE_CLOSED("lifecycle.closed"),
    LIFECYCLE_CLOSE_NOOP("lifecycle.close_noop"),
    LIFECYCLE_NO_CORE("lifecycle.no_core"),

    // ── environment ─────────────────────────────────────────────────────────────
    ENV_STAMP("env.stamp"),
    /**
     * Although listed under environment, its category() is "telemetry", because the category comes
     * from the prefix of its wire name.
     */
    TELEMETRY_DISCARDED("telemetry.discarded"),

    // ── networking ──────────────────────────────────────────────────────────────
    NET_REQUEST("net.request"),
    NET_FAILED("net.failed"),
    NET_SESSION_SKIPPED("net.session_skipped"),
    NET_RETRY("net.retry"),
    NET_SESSION_FAILED("net.session_failed"),

    // ── player / presentation ───────────────────────────────────────────────────
    PLAYER_SET("player.set"),
    PLAYER_SET_REJECTED("player.set_rejected"),
    PLAYER_IDENTITY_CHANGED("player.identity_changed"),
    PRESENT_REQUESTED("present.requested"),
    PRESENT_REJECTED("present.rejected"),
    PRESENT_SUCCEEDED("present.succeeded"),

    // ── offerwall WebView ───────────────────────────────────────────────────────
    WALL_LOAD_STARTED("wall.load_started"),
    WALL_LOAD_FINISHED("wall.load_finished"),
    WALL_LOAD_FAILED("wall.load_failed"),
    WALL_NAV_ERROR_IGNORED("wall.nav_error_ignored"),
    WALL_ERROR_RESPONSE("wall.error_response"),
    WALL_CLOSED_BY_USER("wall.closed_by_user"),
    WALL_DISMISSED_BY_SDK("wall.dismissed_by_sdk"),
    WALL_RENDERER_GONE("wall.renderer_gone"),
    WALL_NO_CORE("wall.no_core"),
    WALL_FILE_CHOOSER_REQUESTED("wall.file_chooser_requested"),
    WALL_FILE_CHOOSER_RESULT("wall.file_chooser_result"),
    WALL_FILE_CHOOSER_FAILED("wall.file_chooser_failed"),

    // ── bridge / navigation ─────────────────────────────────────────────────────
    BRIDGE_ACTION("bridge.action"),
    BRIDGE_ACTION_FIELDS_MISSING("bridge.action_fields_missing"),
    BRIDGE_DECODE_FAILED("bridge.decode_failed"),
    BRIDGE_NAVIGATION_ALLOWED("bridge.navigation_allowed"),
    BRIDGE_NAVIGATION_EXTERNAL("bridge.navigation_external"),
    BRIDGE_NAVIGATION_REFUSED("bridge.navigation_refused"),
    BRIDGE_EXTERNAL_OPEN_FAILED("bridge.external_open_failed"),

    // ── rewards / polling ───────────────────────────────────────────────────────
    REWARD_DELIVERED("reward.delivered"),
    REWARD_REJECTED("reward.rejected"),
    REWARD_FIELDS_MISSING("reward.fields_missing"),
    POLL_ENABLED("poll.enabled"),
    POLL_DISABLED("poll.disabled"),
    POLL_SCHEDULED("poll.scheduled"),
    POLL_FIRED("poll.fired"),
    POLL_SKIPPED("poll.skipped"),
    POLL_CANCELLED("poll.cancelled"),

    // ── listeners ───────────────────────────────────────────────────────────────
    LISTENER_DELIVERED("listener.delivered"),
    LISTENER_MISSING("listener.missing"),
    LISTENER_REGISTERED("listener.registered"),
    LISTENER_REMOVED("listener.removed");

    /**
     * Set once per constant from the constructor argument; no two constants here share a value.
     */
    private final String wireName;

    SeldaRaTelemetryEvent(String wireName) {
        this.wireName = wireName;
    }

    /** The name emitted on the wire. */
    public String wireName() {
        return wireName;
    }

    /** The category prefix (everything before the first dot). */
    public String category() {
        // Every constant here contains a dot. For example, "wall.load_failed" has its dot at index
        // 4 and yields "wall"; the no-dot branch would return the whole name.
        int dot = wireName.indexOf('.');
        // Only the first dot counts, so a name with several dots keeps everything after the first
        // one out of the category.
        return dot < 0 ? wireName : wireName.substring(0, dot);
    }
}
