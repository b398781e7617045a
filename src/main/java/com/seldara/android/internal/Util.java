package com.seldara.android.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.EnumMap;
import java.util.Map;

public final class Util {
    private Util() {
    }

    public static void openBrowser(Activity parent, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(parent, intent, url.getScheme());
    }

    public static void openPlayStore(Activity parent, String appFullPackageName) {
        Uri url = Uri.parse("https://play.google.com/store/apps/details?id=" + appFullPackageName);
        launch(parent, new Intent(Intent.ACTION_VIEW, url), url.getScheme());
    }

    /** Starts the external target; on failure only the scheme is reported,
     *  never the URL itself. */
    private static void launch(Activity parent, Intent intent, String scheme) {
        try {
            parent.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Map<SeldaRaTelemetryKey, Object> fields =
                    new EnumMap<>(SeldaRaTelemetryKey.class);
            fields.put(SeldaRaTelemetryKey.SCHEME, scheme != null ? scheme : "none");
            fields.put(SeldaRaTelemetryKey.ERROR_KIND, "activity_not_found");
            SeldaRaTelemetry.failure(SeldaRaTelemetryEvent.BRIDGE_EXTERNAL_OPEN_FAILED, fields);
        }
    }
}
