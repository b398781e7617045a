package com.seldara.android.internal.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.WorkerThread;

import com.seldara.android.internal.SingletonReference;

import java.util.UUID;

public final class AdTracking {

  /**
   * Same preferences file and key are read back on later launches, so the chosen id survives
   * restarts.
   */
  private static final String PREFS_FILE_NAME = "com.seldara.android.preferences";
  private static final String SELDARA_UUID_PREFS_KEY = "seldara_uuid";

  private final Context mContext;
  private final SingletonReference<GoogleAdvertisingIdClient, Context> mGoogleAdvertisingIdClient =
      new SingletonReference<>(GoogleAdvertisingIdClient::new);

  /**
   * Filled lazily by getSeldaRaAdvertisingId and reused for the life of this instance.
   */
  private volatile String mSeldaRaAdvertisingId;

  public AdTracking(Context context) {
    mContext = context.getApplicationContext();
  }

  /**
   * @return <tt>true</tt> if Google Ad Tracking is enabled in the OS, <tt>false</tt> otherwise.
   */
  @WorkerThread
  public boolean isGoogleAdTrackingEnabled() {
    return !mGoogleAdvertisingIdClient.get(mContext).getAdvertisingIdInfo().isLimitAdTrackingEnabled();
  }

  /**
   * Returns the UUID of this device in Google Services, or <tt>null</tt> if Google Advertising is
   * not supported on the device.
   */
  @WorkerThread
  public String getGoogleAdvertisingId() {
    return mGoogleAdvertisingIdClient.get(mContext).getAdvertisingIdInfo().getId();
  }

  private Boolean isUuidValid(String uuid) {
    if (uuid == null) {
      return false;
    }
    if (uuid.length() == 0) {
      return false;
    }
    // Remove the dashes and zeros in the uuid then check the size
    String noDash = uuid.replaceAll("-", "");
    // An id with no characters other than dashes and zeros is rejected.
    String noZeros = noDash.replaceAll("0", "");
    if (noZeros.length() == 0) {
      // This is an invalid UUID
      return false;
    }
    return true;
  }

  /**
   * Get the id to use when communicating with SeldaRa. This will never be null. Once stored, the
   * saved value is reused. Otherwise the {@link #getGoogleAdvertisingId() Google advertising ID}
   * is used if ad tracking is enabled, and if that is not valid a new UUID will be made.
   */
  @WorkerThread
  public synchronized String getSeldaRaAdvertisingId() {
    if (!isUuidValid(mSeldaRaAdvertisingId)) {
      SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

      String advertisingId = prefs.getString(SELDARA_UUID_PREFS_KEY, null);

      // The stored value wins over the Google id, so the id stays the same across launches even if
      // tracking is later limited.
      if (!isUuidValid(advertisingId)) {
        // The Google id is only tried while tracking is not limited; otherwise a random UUID is
        // made.
        if (isGoogleAdTrackingEnabled()) {
          advertisingId = getGoogleAdvertisingId();
        }
        if (!isUuidValid(advertisingId)) {
          advertisingId = UUID.randomUUID().toString();
        }
        // Whichever source won is stored, so later calls take the stored branch. apply() writes in
        // the background.
        prefs.edit()
            .putString(SELDARA_UUID_PREFS_KEY, advertisingId)
            .apply();
      }
      mSeldaRaAdvertisingId = advertisingId;
    }

    return mSeldaRaAdvertisingId;
  }
}
