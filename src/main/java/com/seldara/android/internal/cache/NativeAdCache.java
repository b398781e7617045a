/*
 * Keeps a native ad's downloaded video, image and icon in a disk cache directory, and records each
 * cached ad as JSON in the SharedPreferences file named by the master key. It keeps two slots: the
 * current ad and the one before it. read loads both slots lazily and drops any stored entry whose
 * files have gone. write downloads the assets, moves the current ad into the old slot, evicts the
 * previous old ad, and records the write time that isExpired compares against a 30-minute
 * lifetime. write only works on the slots held in memory, so read has to run first for stored
 * entries to be shifted or evicted.
 */
package com.seldara.android.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.WorkerThread;

import com.seldara.android.internal.Util;
import com.seldara.android.internal.data.CachedNativeAd;
import com.seldara.android.internal.data.EndCardType;
import com.seldara.android.internal.data.NativeAd;
import com.seldara.android.internal.transport.Transport;

import java.io.File;
import java.util.concurrent.TimeUnit;

@WorkerThread
public final class NativeAdCache extends SeldaRaCache {
  private final String mAdPrefKey, mOldAdPrefKey;
  private final String mKeyLastWrite;

  /**
   * 30 minutes, that is 1,800,000 ms after the last successful write.
   */
  private static final long TTL =
          TimeUnit.MINUTES.toMillis(30);

  public static final String CACHE_DIR = "native-ad-cache";

  /**
   * These stay null until read or write fills them, and also when the stored entry was absent or
   * its files were missing.
   */
  private CachedNativeAd mAd, mOldAd;

  public NativeAdCache(Context context, Transport transport, String cacheMasterKey) {
    super(context, transport, cacheMasterKey);
    mAdPrefKey = cacheMasterKey + "_ad";
    mOldAdPrefKey = cacheMasterKey + "_old_ad";
    mKeyLastWrite = cacheMasterKey + "_timestamp";
  }

  /**
   * With no stored timestamp, lastWrite is 0, so the cache counts as expired; a write at time T
   * stays fresh until T + 1,800,000.
   */
  public boolean isExpired() {
    final long lastWrite = getSharedPreferences().getLong(mKeyLastWrite, 0);
    return lastWrite + TTL < System.currentTimeMillis();
  }

  /**
   * Both slots are loaded even though only the current one is returned, because write needs the
   * old slot in order to evict it; a null slot is retried on every call.
   */
  public CachedNativeAd read() {
    if (mAd == null) {
      mAd = CachedNativeAd.fromPreferencesEnsureCached(getSharedPreferences(), mAdPrefKey);
    }
    if (mOldAd == null) {
      mOldAd = CachedNativeAd.fromPreferencesEnsureCached(getSharedPreferences(), mOldAdPrefKey);
    }
    return mAd;
  }

  /**
   * Downloads stop at the first failed asset, and the method then returns null without touching
   * the preferences or the slots; files already on disk for the same URL are reused rather than
   * fetched again.
   */
  public CachedNativeAd write(NativeAd ad) {
    CachedNativeAd cachedAd = null;
    boolean success;
    File video, image, icon;
    // An ad whose end card is NO_VIDEO fetches no video and gets an empty path in its place; the
    // image and icon branches do the same when the ad has none.
    if (ad.endType != EndCardType.NO_VIDEO) {
      final String fileName = fileNameForUrl(ad.videoUrl);

      video = new File(Util.getDiskCacheDir(mContext, CACHE_DIR), fileName);
      success = dumpUrlToFile(ad.videoUrl, video);
    } else {
      video = new File("");
      success = true;
    }

    if (success) {
      if (ad.hasImage()) {
        final String fileName = fileNameForUrl(ad.image);

        image = new File(Util.getDiskCacheDir(mContext, CACHE_DIR), fileName);
        success = dumpUrlToFile(ad.image, image);
      } else {
        image = new File("");
        success = true;
      }

      if (success) {
        if (ad.hasIcon()) {
          final String fileName = fileNameForUrl(ad.icon);

          icon = new File(Util.getDiskCacheDir(mContext, CACHE_DIR), fileName);
          success = dumpUrlToFile(ad.icon, icon);
        } else {
          icon = new File("");
          success = true;
        }

        if (success) {
          cachedAd = new CachedNativeAd(ad, video, image, icon);
        }
      }
    }

    if (cachedAd != null) {
      SharedPreferences prefs = getSharedPreferences();
      cachedAd.toPreferences(prefs, mAdPrefKey);
      // Evicts the oldest slot before shifting. Its files are deleted unless cacheEquals reports a
      // shared path with the new ad or with the current one, which moves into the old slot, and its
      // preference entry is removed.
      if (mOldAd != null) {
        if (!mOldAd.cacheEquals(cachedAd) && (mAd == null || !mOldAd.cacheEquals(mAd))) {
          // Remove the oldest cached ad's files
          mOldAd.deleteCache();
        }
        getSharedPreferences().edit().remove(mOldAdPrefKey).apply();
      }
      // The ad that was current now sits in the old slot and is written under its own key; if
      // there was no current ad, the old slot stays empty.
      mOldAd = mAd;
      if (mOldAd != null) {
        mOldAd.toPreferences(getSharedPreferences(), mOldAdPrefKey);
      }
      mAd = cachedAd;

      // Only a successful write moves the timestamp, so a failed one leaves the expiry unchanged.
      prefs.edit().putLong(mKeyLastWrite, System.currentTimeMillis()).apply();
    }

    return cachedAd;
  }
}
