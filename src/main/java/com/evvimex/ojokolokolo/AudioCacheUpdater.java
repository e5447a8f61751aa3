package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as cached in a cache file that is not the cache service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the file itself, gets KEY downloaded at PATH and is
 * saved. It broadcasts SAVED, with AUTOPLAY and AUTOPLAY_INTENT passed on, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.startInForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.evvimex.ojokolokolo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    String extra = AudioCacheSaver.EXTRA;
    String filename = intent.getStringExtra(extra + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(extra + "KEY");
    String path = intent.getStringExtra(extra + "PATH");
    Intent result = new Intent("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.SAVED")
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(extra + "KEY", key).putExtra(extra + "PATH", path)
        .putExtra(extra + "AUTOPLAY", intent.getBooleanExtra(extra + "AUTOPLAY", false))
        .putExtra(extra + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(extra + "AUTOPLAY_INTENT"));
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, new File(path).getName());
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.write(this, filename, map);
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      result = new Intent("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.ERROR")
          .addCategory(Intent.CATEGORY_DEFAULT).putExtra(extra + "KEY", key);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
