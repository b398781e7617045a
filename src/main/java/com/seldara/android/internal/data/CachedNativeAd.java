/*
 * Pairs a NativeAd with the local files of its video, image and icon. This lets it be stored as
 * JSON in SharedPreferences, with Files written as absolute paths by Data's Moshi, or passed in a
 * Parcel. Loading goes through fromPreferencesEnsureCached, which parses the stored entry and
 * discards it when any asset the ad declares is missing on disk, deleting its remaining files.
 */
package com.seldara.android.internal.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;

import java.io.File;
import java.io.IOException;

public final class CachedNativeAd implements Parcelable {
  @Json(name = "ad") public final NativeAd ad;
  @Json(name = "localFilePath") public final File videoFile;
  @Json(name = "localImagePath") public final File imageFile;
  @Json(name = "localIconPath") public final File iconFile;

  public CachedNativeAd(NativeAd ad, File video, File image, File icon) {
    this.ad = ad;
    videoFile = video;
    imageFile = image;
    iconFile = icon;
  }

  /**
   * Checks only the assets the ad declares and stops at the first missing file; an ad with an
   * image but no icon or video counts as cached as soon as its image file exists.
   */
  public boolean isCached() {
    boolean isCached = true;
    if (isCached && ad.hasImage()) {
      isCached = imageFile.exists();
    }
    if (isCached && ad.hasIcon()) {
      isCached = iconFile.exists();
    }
    if (isCached && ad.hasVideo()) {
      isCached = videoFile.exists();
    }
    return isCached;
  }

  /**
   * Deletes only the files of declared assets; the results of delete are ignored.
   */
  public void deleteCache() {
    if (ad.hasVideo()) videoFile.delete();
    if (ad.hasImage()) imageFile.delete();
    if (ad.hasIcon()) iconFile.delete();
  }

  /**
   * True when any one of the three paths matches, not all of them; NativeAdCache uses this to keep
   * files that another ad still points at.
   */
  public boolean cacheEquals(CachedNativeAd that) {
    return videoFile.equals(that.videoFile)
            || imageFile.equals(that.imageFile)
            || iconFile.equals(that.iconFile);
  }

  public static CachedNativeAd fromPreferencesEnsureCached(SharedPreferences prefs, String key) {
    CachedNativeAd cachedAd = fromPreferences(prefs, key);
    if (cachedAd != null && !cachedAd.isCached()) {
      cachedAd.deleteCache();
      prefs.edit().remove(key).apply();
      cachedAd = null;
    }

    return cachedAd;
  }

  /**
   * A missing key or an empty string gives null and keeps the entry, while JSON that fails with an
   * IOException removes it; a JsonDataException, being a RuntimeException, is not caught here.
   */
  public static CachedNativeAd fromPreferences(SharedPreferences prefs, String key) {
    CachedNativeAd cachedAd = null;
    if (prefs.contains(key)) {
      JsonAdapter<CachedNativeAd> adapter = Data.jsonParser().adapter(CachedNativeAd.class);
      String adJson = prefs.getString(key, null);
      if (!TextUtils.isEmpty(adJson)) {
        try {
          cachedAd = adapter.fromJson(adJson);
        } catch (IOException e) {
          prefs.edit().remove(key).apply();
        }
      }
    }

    return cachedAd;
  }

  /**
   * apply commits to disk in the background, but later reads of the same SharedPreferences see the
   * new value at once.
   */
  public void toPreferences(SharedPreferences prefs, String key) {
    JsonAdapter<CachedNativeAd> adapter = Data.jsonParser().adapter(CachedNativeAd.class);
    String json = adapter.toJson(this);
    prefs.edit().putString(key, json).apply();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * CREATOR reads the ad and then the three Files in this same order, so both must change
   * together.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.ad, flags);
    dest.writeSerializable(this.videoFile);
    dest.writeSerializable(this.imageFile);
    dest.writeSerializable(this.iconFile);
  }

  public static final Creator<CachedNativeAd> CREATOR =
          new Creator<CachedNativeAd>() {
            @Override
            public CachedNativeAd createFromParcel(Parcel source) {
              NativeAd ad = source.readParcelable(NativeAd.class.getClassLoader());
              File videoFile = (File) source.readSerializable();
              File imageFile = (File) source.readSerializable();
              File icon = (File) source.readSerializable();
              return new CachedNativeAd(ad, videoFile, imageFile, icon);
            }

            @Override
            public CachedNativeAd[] newArray(int size) {
              return new CachedNativeAd[size];
            }
          };
}
