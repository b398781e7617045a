package com.seldara.android.internal.data;

/**
 * The end card a native ad shows. The ordinal travels on the wire and in parcels (see
 * Data.EndCardTypeAdapter), so the order is fixed: 0 NO_VIDEO, 1 APP_STORE, 2 IMAGE,
 * 3 CUSTOM_CARD, 4 UNKNOWN.
 */
public enum EndCardType {
    NO_VIDEO,
    APP_STORE,
    IMAGE,
    CUSTOM_CARD,
    UNKNOWN
}
