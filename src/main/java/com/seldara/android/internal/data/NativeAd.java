/*
 * Holds one native ad read from JSON through Moshi field names and carries it between Android
 * components as a Parcelable. The three has* checks combine the end card type with whether the
 * matching URL is non-empty. writeToParcel and the Parcel constructor must list the same fields in
 * the same order after the superclass part, and nullable numbers travel as fixed values rather
 * than null.
 */
package com.seldara.android.internal.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

public final class NativeAd extends Ad {

    @Json(name = "icon")
    public final String icon;

    @Json(name = "name")
    public final String name;

    @Json(name = "description")
    public final String description;

    @Json(name = "button_text")
    public final String buttonText;

    @Json(name = "video_url")
    public final String videoUrl;

    @Json(name = "video_cache_id")
    public final String videoCacheId;

    @Json(name = "tracking_url")
    public final String trackingUrl;

    @Json(name = "end_type")
    public final EndCardType endType;

    @Json(name = "exit_button")
    public final Integer allowExitInSeconds;

    @Json(name = "image")
    public final String image;

    @Json(name = "store_id")
    public final String appId;

    @Json(name = "review_count")
    public final Long reviewCount;

    @Json(name = "impression_url")
    public @Nullable final String impressionUrl;

    @Json(name = "impression_delay")
    public @Nullable final Integer impressionDelaySeconds;


    public boolean hasVideo() {
        // A video needs both an allowing end card type and a URL; for example NO_VIDEO with a URL
        // set still returns false.
        return endType != EndCardType.NO_VIDEO && !TextUtils.isEmpty(videoUrl);
    }

    public boolean hasImage() {
        // An APP_STORE end card hides the image here and the icon in hasIcon, even when their URLs
        // are present.
        return endType != EndCardType.APP_STORE && !TextUtils.isEmpty(image);
    }

    public boolean hasIcon() {
        return endType != EndCardType.APP_STORE && !TextUtils.isEmpty(icon);
    }

    /**
     * Reads in exactly the order writeToParcel writes, with the Ad part first. Null numbers come
     * back as the values written for them, so after a round trip allowExitInSeconds is -1 and
     * reviewCount and impressionDelaySeconds are 0.
     */
    private NativeAd(Parcel in) {
        super(in);

        icon = in.readString();
        name = in.readString();
        description = in.readString();
        buttonText = in.readString();
        videoUrl = in.readString();
        videoCacheId = in.readString();
        trackingUrl = in.readString();
        // The end card type travels as its ordinal, so writer and reader need the same EndCardType
        // constant order.
        endType = EndCardType.values()[in.readInt()];
        allowExitInSeconds = in.readInt();
        image = in.readString();
        appId = in.readString();
        reviewCount = in.readLong();
        impressionUrl = in.readString();
        impressionDelaySeconds = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(icon);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(buttonText);
        dest.writeString(videoUrl);
        dest.writeString(videoCacheId);
        dest.writeString(trackingUrl);
        dest.writeInt(endType.ordinal());
        // A missing exit button is written as a negative delay, which never shows the button.
        dest.writeInt(allowExitInSeconds == null ? -1 : allowExitInSeconds);
        dest.writeString(image);
        dest.writeString(appId);
        dest.writeLong(reviewCount != null ? reviewCount : 0);
        dest.writeString(impressionUrl);
        dest.writeInt(impressionDelaySeconds == null ? 0 : impressionDelaySeconds);
    }

    public static final Parcelable.Creator<NativeAd> CREATOR = new Parcelable.Creator<NativeAd>() {
        @Override
        public NativeAd createFromParcel(Parcel in) {
            return new NativeAd(in);
        }

        @Override
        public NativeAd[] newArray(int size) {
            return new NativeAd[size];
        }
    };
}
