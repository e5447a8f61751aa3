package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, or FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE is passed back as it came.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
    String result = "LOADED";
    try {
      AudioCacheService.putCacheMap(filename, read(this, filename));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA + "FILENAME", filename)
        .putExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE", false)));
  }

  static AudioCacheMap read(Context context, String filename) throws IOException {
    InputStream in = context.openFileInput(filename);
    try {
      return AudioCacheMap.read(in);
    } finally {
      in.close();
    }
  }
}
