/*
 * Reaches Google Play Services' AdvertisingIdClient only through reflection, so the code still
 * runs when that library is absent. The constructor looks the class up by name once and keeps null
 * if it cannot be loaded. getAdvertisingIdInfo then invokes the class's static method and wraps
 * the result, which may be null, in Info. Info looks up isLimitAdTrackingEnabled and getId on that
 * object and returns defaults when the object, a method or a call is missing or fails: limited
 * tracking and a null id.
 */
package com.seldara.android.internal.tracking;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seldara.android.internal.RealGem;

import java.lang.reflect.Method;

/**
 * Accesses the AdvertisingIdClient of the Google Play Services SDK through reflection, so that
 * nothing fails when Play Services is not available.
 */
final class GoogleAdvertisingIdClient {

  /**
   * Null when the class could not be loaded; both reflective calls on it check this first and do
   * nothing in that case.
   */
  private final Class mAdvertisingIdClientClass;
  private final Context mContext;

  GoogleAdvertisingIdClient(Context context) {
    mContext = context.getApplicationContext();

    Class advertisingIdClient;
    try {
      advertisingIdClient =
          Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
    } catch (ClassNotFoundException e) {
      advertisingIdClient = null;
    }
    mAdvertisingIdClientClass = advertisingIdClient;

    // Must run after mAdvertisingIdClientClass is assigned, because the static setter is looked up
    // on that class.
    setShouldSkipGmsCoreVersionCheck(true);
  }

  @NonNull
  Info getAdvertisingIdInfo() {
    Object info = null;

    if (mAdvertisingIdClientClass != null) {
      try {
        info =
            mAdvertisingIdClientClass
                .getMethod("getAdvertisingIdInfo", Context.class)
                .invoke(null, mContext);
      } catch (Exception e) {
        // On any reflective failure info stays null, so the returned Info reports limited tracking
        // and a null id.
        RealGem.logError("Could not getAdvertisingIdInfo", e);
      }
    }

    return new Info(info);
  }

  private void setShouldSkipGmsCoreVersionCheck(boolean value) {
    if (mAdvertisingIdClientClass != null) {
      try {
        mAdvertisingIdClientClass
            .getMethod("setShouldSkipGmsCoreVersionCheck", boolean.class)
            .invoke(null, value);
      } catch (Exception e) {
        RealGem.logError("Could not setShouldSkipGmsCoreVersionCheck", e);
      }
    }
  }

  /**
   * Wraps the object returned by getAdvertisingIdInfo and resolves its two methods once, so each
   * later query is a single invoke.
   */
  static final class Info {

    private final Object mProxy;
    private final Method mIsLimitAdTrackingEnabledMethod;
    private final Method mGetIdMethod;

    private Info(@Nullable Object proxy) {
      mProxy = proxy;

      Method isLimitAdTrackingEnabledMethod = null;
      Method getIdMethod = null;
      if (mProxy != null) {
        Class<?> clazz = mProxy.getClass();
        // If isLimitAdTrackingEnabled is missing, getId is never looked up and both stay null; if
        // only getId is missing, the first method is kept.
        try {
          isLimitAdTrackingEnabledMethod = clazz.getMethod("isLimitAdTrackingEnabled");
          getIdMethod = clazz.getMethod("getId");
        } catch (NoSuchMethodException e) {
          // do nothing
        }
      }

      mIsLimitAdTrackingEnabledMethod = isLimitAdTrackingEnabledMethod;
      mGetIdMethod = getIdMethod;
    }

    boolean isLimitAdTrackingEnabled() {
      // Defaults to true, so an unknown state reads as limited tracking, and AdTracking then
      // reports ad tracking as disabled.
      boolean result = true;

      if (mProxy != null && mIsLimitAdTrackingEnabledMethod != null) {
        try {
          result = (Boolean) mIsLimitAdTrackingEnabledMethod.invoke(mProxy);
        } catch (Exception e) {
          // do nothing
        }
      }

      return result;
    }

    String getId() {
      // Stays null when there is no proxy, no method, or the call fails.
      String result = null;

      if (mProxy != null && mGetIdMethod != null) {
        try {
          result = (String) mGetIdMethod.invoke(mProxy);
        } catch (Exception e) {
          // do nothing
        }
      }

      return result;
    }
  }
}
