/*
 * Caches one web view ad at a time. write downloads its HTML into a disk cache directory, stores
 * the record as JSON in the master key's preferences, and records the write time. read lazily
 * loads that record and drops it if the HTML file is gone. isExpired treats the cache as stale 30
 * minutes after the last successful write, or at once when no write was recorded.
 */
package com.seldara.android.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.WorkerThread;

import com.seldara.android.internal.Util;
import com.seldara.android.internal.data.CachedWebViewAd;
import com.seldara.android.internal.data.WebViewAd;
import com.seldara.android.internal.transport.Transport;

import java.io.File;
import java.util.concurrent.TimeUnit;

@WorkerThread
public final class WebViewAdCache extends SeldaRaCache {
  private final String mKeyWebViewAd;
  private final String mKeyLastWrite;

  public static final String CACHE_DIR = "web-ad-cache";
  private static final long TTL =
          TimeUnit.MINUTES.toMillis(30);

  /**
   * Null until read or write fills it; read retries the stored entry while it stays null.
   */
  private CachedWebViewAd mCachedWebViewAd;

  public WebViewAdCache(Context context, Transport transport, String cacheMasterKey) {
    super(context, transport, cacheMasterKey);
    mKeyWebViewAd = cacheMasterKey + "_web_view_ad";
    mKeyLastWrite = cacheMasterKey + "_timestamp";
  }

  public boolean isExpired() {
    final long lastWrite = getSharedPreferences().getLong(mKeyLastWrite, 0);
    return lastWrite + TTL < System.currentTimeMillis();
  }

  public CachedWebViewAd read() {
    if (mCachedWebViewAd == null) {
      mCachedWebViewAd = CachedWebViewAd.fromPreferencesEnsureCached(getSharedPreferences(), mKeyWebViewAd);
    }
    return mCachedWebViewAd;
  }

  /**
   * A failed download returns null and leaves the stored record, timestamp and memory copy as they
   * were; an HTML file already on disk for the same URL is reused.
   */
  public CachedWebViewAd write(WebViewAd ad) {
    CachedWebViewAd cachedWebViewAd = null;
    final String fileName = fileNameForUrl(ad.htmlUrl);
    final File htmlFile = new File(Util.getDiskCacheDir(mContext, CACHE_DIR), fileName);
    boolean success = dumpUrlToFile(ad.htmlUrl, htmlFile);

    if (success) {
      cachedWebViewAd = new CachedWebViewAd(ad, htmlFile);
    }

    if (cachedWebViewAd != null) {
      final SharedPreferences prefs = getSharedPreferences();
      cachedWebViewAd.toPreferences(prefs, mKeyWebViewAd);
      prefs.edit().putLong(mKeyLastWrite, System.currentTimeMillis()).apply();
      // read() returns the new ad from now on.
      mCachedWebViewAd = cachedWebViewAd;
    }

    return cachedWebViewAd;
  }
}
