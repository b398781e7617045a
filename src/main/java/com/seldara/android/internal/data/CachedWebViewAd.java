/*
 * Pairs a WebViewAd with the local file holding its HTML. It is stored as JSON in
 * SharedPreferences through Data's Moshi, with the File as an absolute path, or passed in a
 * Parcel. fromPreferencesEnsureCached is the loading path, and it drops any record whose HTML file
 * no longer exists.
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

public final class CachedWebViewAd implements Parcelable {
  @Json(name = "ad") public final WebViewAd webViewAd;
  @Json(name = "html") public final File html;

  public CachedWebViewAd(WebViewAd webViewAd, File html) {
    this.webViewAd = webViewAd;
    this.html = html;
  }

  public boolean existsInCache() {
    return html.exists();
  }

  public void deleteCache() {
    html.delete();
  }

  /**
   * Compares paths through File.equals, not file contents.
   */
  public boolean cacheEquals(CachedWebViewAd that) {
    return this.html.equals(that.html);
  }

  /**
   * A record whose file is gone has its key removed, so later loads return null without parsing it
   * again; the deleteCache call then finds nothing to delete.
   */
  public static CachedWebViewAd fromPreferencesEnsureCached(SharedPreferences prefs, String key) {
    CachedWebViewAd cachedAd = fromPreferences(prefs, key);
    if (cachedAd != null && !cachedAd.existsInCache()) {
      cachedAd.deleteCache();
      prefs.edit().remove(key).apply();
      cachedAd = null;
    }

    return cachedAd;
  }

  /**
   * Gives null for a missing key or an empty string and keeps the entry; removes the entry when
   * parsing throws an IOException; a JsonDataException, being a RuntimeException, passes through.
   */
  public static CachedWebViewAd fromPreferences(SharedPreferences prefs, String key) {
    CachedWebViewAd cachedAd = null;
    if (prefs.contains(key)) {
      JsonAdapter<CachedWebViewAd> adapter = Data.jsonParser().adapter(CachedWebViewAd.class);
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

  public void toPreferences(SharedPreferences prefs, String key) {
    JsonAdapter<CachedWebViewAd> adapter = Data.jsonParser().adapter(CachedWebViewAd.class);
    String json = adapter.toJson(this);
    prefs.edit().putString(key, json).apply();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Must match the order CREATOR reads in: the ad, then the HTML File as a Serializable.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.webViewAd, flags);
    dest.writeSerializable(this.html);
  }

  public static final Creator<CachedWebViewAd> CREATOR =
          new Creator<CachedWebViewAd>() {
            @Override
            public CachedWebViewAd createFromParcel(Parcel source) {
              WebViewAd ad = source.readParcelable(WebViewAd.class.getClassLoader());
              File html = (File) source.readSerializable();
              return new CachedWebViewAd(ad, html);
            }

            @Override
            public CachedWebViewAd[] newArray(int size) {
              return new CachedWebViewAd[size];
            }
          };
}
