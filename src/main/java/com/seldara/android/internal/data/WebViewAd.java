/*
 * An ad rendered from an HTML page in a WebView, carrying its init params and a wait time in
 * seconds, read from JSON and passed between components as a Parcelable.
 */
package com.seldara.android.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;

public class WebViewAd extends Ad {

    @Json(name = "html_url")
    public final String htmlUrl;

    @Json(name = "webview_init_params")
    public final String webViewInitParams;

    @Json(name = "play_success_wait_time")
    public final int playSuccessWaitTimeSeconds;

    /**
     * Reads the Ad part first, then the three fields in the exact order writeToParcel writes them,
     * so a change must be made on both sides.
     */
    private WebViewAd(Parcel in) {
        super(in);

        htmlUrl = in.readString();
        webViewInitParams = in.readString();
        playSuccessWaitTimeSeconds = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(htmlUrl);
        dest.writeString(webViewInitParams);
        dest.writeInt(playSuccessWaitTimeSeconds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WebViewAd> CREATOR = new Parcelable.Creator<WebViewAd>() {
        public WebViewAd createFromParcel(Parcel in) {
            return new WebViewAd(in);
        }

        public WebViewAd[] newArray(int size) {
            return new WebViewAd[size];
        }
    };
}
