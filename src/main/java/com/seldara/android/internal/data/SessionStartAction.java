/*
 * Settings returned at session start and read from JSON; a field keeps null or AUTO when the JSON
 * omits its key.
 */
package com.seldara.android.internal.data;

import com.squareup.moshi.Json;

public final class SessionStartAction {

    @Json( name = "should_poll")
    public final Integer enableOfferWallPolling = null;

    @Json(name = "offerwall_color")
    public final String offerWallBackground = null;

    @Json(name = "orientation")
    public final Orientation orientation = Orientation.AUTO;
}
