package com.evvimex.ojokolokolo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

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

  /** Downloads may be stored: external storage is mounted and the app may write to it. */
  public static boolean isStorageAllowed() {
    Context context = AudioApplication.getContext();
    return context != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
        && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }
}
