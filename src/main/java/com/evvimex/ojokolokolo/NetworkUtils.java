package com.evvimex.ojokolokolo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network state, read through the app's context. */
public final class NetworkUtils {
  private NetworkUtils() {
  }

  private static NetworkInfo activeNetwork() {
    Context context = AudioApplication.getContext();
    ConnectivityManager manager = context == null ? null
        : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  public static boolean isOnline() {
    NetworkInfo network = activeNetwork();
    return network != null && network.isConnected();
  }

  public static boolean isWifiConnected() {
    NetworkInfo network = activeNetwork();
    return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /** Tracks may be downloaded while the device is online. */
  public static boolean isDownloadAllowed() {
    return isOnline();
  }
}
