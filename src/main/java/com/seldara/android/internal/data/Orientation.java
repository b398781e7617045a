/*
 * Screen orientation values with a Moshi adapter that maps "portrait" and "landscape" and reads
 * any other string as AUTO; for example "sensor" reads as AUTO, and AUTO writes "auto".
 */
package com.seldara.android.internal.data;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public enum Orientation {
    PORTRAIT, LANDSCAPE, AUTO;

    public static class Adapter {
        @FromJson
        Orientation fromJson(String value) {
            switch (value) {
                case "portrait": return PORTRAIT;
                case "landscape": return LANDSCAPE;
            }
            return AUTO;
        }

        @ToJson
        String toJson(Orientation orientation) {
            switch (orientation) {
                case PORTRAIT: return "portrait";
                case LANDSCAPE: return "landscape";
            }
            return "auto";
        }
    }
}
