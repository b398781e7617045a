package com.seldara.android;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Callback for SeldaRa <i>offerwall events</i> (offerwall visibility and rewards).
 */
@Keep
public interface OfferwallEventListener {

    /** Invoked for every offerwall event. */
    void onOfferwallEvent(@NonNull OfferwallEvent event);
}
