package com.seldara.android.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.URLUtil;

import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.Util;
import com.seldara.android.internal.transport.Transport;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import okio.ByteString;
import okio.Source;

import retrofit2.Response;

/**
 * Base for on-disk ad caches. Ad assets are downloaded into files, and their metadata lives in a
 * SharedPreferences file named by the master key.
 */
public abstract class SeldaRaCache {
  protected final Context mContext;
  private final Transport mTransport;
  private final String mMasterKey;

  SeldaRaCache(Context context, Transport transport, String cacheMasterKey) {
    // Keeps the application context so the cache never holds on to the caller's context.
    mContext = context.getApplicationContext();
    mTransport = transport;
    mMasterKey = cacheMasterKey;
  }

  /**
   * Returns true if outFile already exists or the download was written to it. Fetch and write
   * failures are logged and return false. An existing file is never re-downloaded or checked.
   */
  boolean dumpUrlToFile(String url, File outFile) {
    boolean dumpSuccessful;
    if (outFile.exists()) {
      dumpSuccessful = true; // Nothing to do we already have the file cached
    } else {
      // Fetch the file
      Response<ResponseBody> response;
      try {
        response = mTransport.getRetrofitService().downloadFile(url).execute();
      } catch (IOException e) {
        RealGem.logError("Could not fetch " + url, e);
        response = null;
      }

      // Write the file to the cache
      if (response != null && response.isSuccessful()) {
        Source source = response.body().source();

        try {
          Util.dumpToFile(source, outFile);
          dumpSuccessful = true;
        } catch (IOException ex) {
          RealGem.logError("Could not cache url " + url, ex);
          dumpSuccessful = false;
        } finally {
          // Closes the body source whether or not the write succeeded.
          Util.closeSafely(source);
        }
      } else {
        RealGem.logError("Could not fetch " + url);
        dumpSuccessful = false;
      }
    }

    return dumpSuccessful;
  }

  /**
   * The guessed file name is prefixed with the URL's SHA-256 in hex so that different URLs sharing
   * a file name get different files. The prefix has the same 64 characters for any URL, so a long
   * URL still gives a valid file name.
   */
  static String fileNameForUrl(String url) {
    String fileName = URLUtil.guessFileName(url, null, null);
    return ByteString.encodeUtf8(url).sha256().hex() + "_" + fileName;
  }

  SharedPreferences getSharedPreferences() {
    // Required to run off the main thread, because loading a preferences file may touch disk.
    Util.checkOnBackgroundThreadOrThrow();
    return mContext.getSharedPreferences(mMasterKey, Context.MODE_PRIVATE);
  }
}
