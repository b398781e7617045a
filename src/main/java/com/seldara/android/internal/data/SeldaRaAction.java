/*
 * Models actions delivered as a URL-encoded, Base64-encoded JSON string. parse decodes that string
 * and hands the JSON to Data's Moshi. Its action adapter reads the "action" key and returns a
 * Reward, OpenBrowserGemAction or OpenPlayStoreGemAction, or null for any other value.
 */
package com.seldara.android.internal.data;

import android.net.Uri;

import com.seldara.android.internal.RealGem;
import com.squareup.moshi.Json;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import okio.ByteString;

public class SeldaRaAction {
    /**
     * Action type is in the action field
     */

    @Json(name = "action") public final String action = null;

    /**
     * Percent-escapes are undone first, then Base64; invalid Base64 is logged and returns null.
     * Parse failures, checked or runtime, are also logged and give null, so callers only need to
     * check for null.
     */
    public static SeldaRaAction parse(String actionJsonBase64) {
        actionJsonBase64 = Uri.decode(actionJsonBase64);
        ByteString decoded = ByteString.decodeBase64(actionJsonBase64);
        if (decoded == null) {
            RealGem.logError("Unable to parse " + actionJsonBase64);
            return null;
        }
        String actionJson = decoded.utf8();
        SeldaRaAction parsed = null;

        try {
            Moshi moshi = Data.jsonParser();
            parsed = moshi.adapter(SeldaRaAction.class).fromJson(actionJson);
        } catch (IOException e) {
            RealGem.logError("Unable to parse " + actionJsonBase64, e);
        } catch (RuntimeException e) {
            RealGem.logError("Unable to parse " + actionJsonBase64, e);
        }
        return parsed;
    }

    /**
     * Moshi builds these through the implicit no-argument constructor, so the initial values here
     * remain when a key is missing: completed is true, and campaign and amount are 0.
     */
    public static final class Reward extends SeldaRaAction {
        /**
         * Signals if the reward has completed
         */
        @Json(name = "completed") public final Boolean completed = true;
        /**
         * User the reward is for
         */
        @Json(name = "user") public final String user = null;
        /**
         * Campaign id for the currency
         */
        @Json(name = "campaign") public final Long campaignId = 0L;
        /**
         * Amount of currency to award
         */
        @Json(name = "amount") public final Integer amount = 0;
        /**
         * Signature of this action
         */
        @Json(name = "signature") public final String signature = null;
    }

    public static final class OpenBrowserGemAction extends SeldaRaAction {
        @Json(name = "url") public final String url = null;
    }

    /**
     * The Play Store action carries its app id under the JSON key "store_id".
     */
    public static final class OpenPlayStoreGemAction extends SeldaRaAction {
        @Json(name = "url") public final String url = null;
        @Json(name = "store_id") public final String appId = null;
    }
}
