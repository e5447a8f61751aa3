package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. It runs in
 * the foreground, on the channel that AudioCacheService makes, and broadcasts SAVED, CANCELLED (no
 * map is registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  static final String EXTRA = "com.evvimex.ojokolokolo.extra.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startInForeground(this);
  }

  /** The cache's helper services are started in the foreground and must say so at once. */
  static void startInForeground(Service service) {
    service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA + "FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "SAVED";
    if (map == null) {
      result = "CANCELLED";
    } else {
      try {
        write(this, filename, map);
      } catch (IOException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evvimex.ojokolokolo.AudioCacheSaver.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
  }

  /** Writes a temporary file first, so a failed save leaves the old file whole. */
  static void write(Context context, String filename, AudioCacheMap map) throws IOException {
    OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
    try {
      map.write(out);
    } finally {
      out.close();
    }
    if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename))) {
      throw new IOException("Cannot replace " + filename);
    }
  }
}
