/*
 * Collects device and app facts. Package name, version, secure Android ID and the default display
 * size and density are read once in the constructor, while the carrier name and time zone are read
 * fresh on each call. get() goes through a LockFreeReference that builds the instance from the
 * given Context.
 */
package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

public final class SeldaRaRuntime {

    private static final LockFreeReference<SeldaRaRuntime, Context> INSTANCE
            = new LockFreeReference<>(SeldaRaRuntime::new);

    @NonNull
    public static SeldaRaRuntime get(Context context) {
        return INSTANCE.get(context);
    }

    /**
     * Whatever Context get() was given; kept for the later carrier lookup.
     */
    private final Context mContext;

    public final String packageName;
    public final String versionName;
    public final String versionCode;
    public final String deviceId;
    public final int displayWidth;
    public final int displayHeight;
    public final float displayDensity;

    @SuppressLint("HardwareIds")
    private SeldaRaRuntime(Context context) {
        mContext = context;

        final PackageManager packageManager = context.getPackageManager();
        packageName = context.getPackageName();

        // Stays null on NameNotFoundException, so both version fields fall back to "Not found".
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.e("SeldaRa", "Could not retrieve package into. Is package manager running?");
        }

        if (packageInfo != null) {
            // Stored as decimal text, so version code 42 becomes "42".
            versionCode = Integer.toString(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } else {
            versionCode = versionName = "Not found";
        }
        // The @SuppressLint("HardwareIds") on the constructor silences lint for this ANDROID_ID
        // read.
        deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        final WindowManager windowManager =
                (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // densityDpi is an int such as 480 that is stored widened to float; it is the dpi value,
        // not a scale factor.
        displayDensity = displayMetrics.densityDpi;

        final Point displaySize = new Point();
        // Pixel size for the rotation in effect at construction, so width and height swap between
        // portrait and landscape and are not updated afterwards.
        display.getSize(displaySize);
        displayWidth = displaySize.x;
        displayHeight = displaySize.y;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCarrierName() {
        final TelephonyManager manager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Queried from the telephony service on every call, so a network change shows up on the
        // next call.
        return manager.getNetworkOperatorName();
    }

    public String getTimeZone() {
        // android.icu.util.TimeZone exists only from API 24 (N), and older releases use
        // java.util.TimeZone; both return an ID such as "Europe/Paris".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return android.icu.util.TimeZone.getDefault().getID();
        } else {
            return java.util.TimeZone.getDefault().getID();
        }
    }
}
