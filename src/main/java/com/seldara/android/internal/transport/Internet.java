/*
 * Reports whether the active network is connected and relays connectivity broadcasts to registered
 * callbacks. get returns the instance held by the static LockFreeReference, which is built with
 * the private constructor. The receiver is registered with the application context when the first
 * callback is added and unregistered when the last one is removed, so it only listens while a
 * callback is registered. On each broadcast it works out one connected or disconnected state and
 * passes it to every callback in the list.
 */
package com.seldara.android.internal.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.seldara.android.internal.LockFreeReference;

import java.util.ArrayList;
import java.util.List;

public final class Internet {

  private static final LockFreeReference<Internet, Context> INSTANCE = new LockFreeReference<>(Internet::new);

  private final Context mContext;
  private final ConnectivityManager mConnectivityManager;

  private final List<ConnectivityCallback> mCallbacks = new ArrayList<>();
  private final ConnectivityChangeReceiver mConnectivityChangeReceiver =
      new ConnectivityChangeReceiver();

  private Internet(Context context) {
    mContext = context.getApplicationContext();

    mConnectivityManager =
        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public static Internet get(Context context) {
    return INSTANCE.get(context);
  }

  public boolean isConnected() {
    NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  public void addConnectivityCallback(ConnectivityCallback callback) {
    // Registers only when the list goes from empty to non-empty, so the receiver is not registered
    // twice. The list accepts duplicates, so a callback added twice gets every event twice.
    if (mCallbacks.isEmpty()) {
      mContext.registerReceiver(
          mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    mCallbacks.add(callback);
  }

  public void removeConnectivityCallback(ConnectivityCallback callback) {
    // Unregisters only when a callback was actually removed and none remain; removing an unknown
    // callback leaves the receiver registered.
    if (mCallbacks.remove(callback) && mCallbacks.isEmpty()) {
      mContext.unregisterReceiver(mConnectivityChangeReceiver);
    }
  }

  public interface ConnectivityCallback {
    void onInternetConnected();
    void onInternetDisconnected();
  }

  private final class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

      if (networkInfo != null) {
        // The extra is a snapshot from the broadcast, possibly of a network that is not the active
        // one; the current state of the active network is queried instead.
        networkInfo = mConnectivityManager.getActiveNetworkInfo();
      }
      // When the broadcast has no network extra, networkInfo stays null and every callback is told
      // it is disconnected.
      boolean isConnected = networkInfo != null && networkInfo.isConnected();

      for (ConnectivityCallback cb : mCallbacks) {
        if (isConnected) {
          cb.onInternetConnected();
        } else {
          cb.onInternetDisconnected();
        }
      }
    }
  }
}
