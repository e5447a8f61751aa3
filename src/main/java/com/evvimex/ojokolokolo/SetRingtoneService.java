/*
 * Reads a track, its asset folder and a sound type from the intent's extras and rejects what
 * cannot become a sound. setSound then copies the audio and makes it the default, and finish
 * reports the outcome once per intent. IntentService runs onHandleIntent on a worker thread, so
 * the file and network work stays off the main thread, while the toast is posted back to the main
 * looper.
 */
package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, the notification sound or the alarm sound: the audio is
 * copied to the public folder of that kind of sound, entered in the media store and made the
 * default. It tells the user how it went and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Prefix of the extra keys AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE and of the two result
   * actions; senders and receivers must use it too.
   */
  private static final String PREFIX = "com.evvimex.ojokolokolo.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type defaults to the ringtone, and any type other than notification or alarm is
    // named and filed as a ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
        : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
    // The checks run in order, each with its own message: no item or url, then a live stream,
    // which has no file to copy, then unmounted external storage.
    if (item == null || item.url == null) {
      finish(false, getString(R.string.error_could_not_get_selected_item));
    } else if (item.type.isLiveStream()) {
      finish(false, getString(R.string.unable_to_set_live_stream, typeName));
    } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      finish(false, getString(R.string.unable_to_set_no_external_storage, typeName));
    } else {
      try {
        setSound(item, folder, type);
        finish(true, getString(R.string.ringtone_set, typeName));
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
        finish(false, getString(R.string.unable_to_set_ringtone, typeName));
      }
    }
  }

  private void setSound(AudioItem item, String folder, int type) throws IOException {
    String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    // The last path segment names both the copied file and the entry; for example
    // "sounds/tone.mp3" gives "tone.mp3".
    String name = new File(Uri.parse(item.url).getPath()).getName();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    Uri uri;
    OutputStream out;
    if (Build.VERSION.SDK_INT >= 29) {
      // The media store writes the file itself, in the public folder of this kind of sound.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      out = uri == null ? null : getContentResolver().openOutputStream(uri);
    } else {
      // Before API 29 the file is written straight into the public folder and its path goes into
      // DATA; the stream is opened before the insert, so a failed insert must close it.
      File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
      if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
        throw new IOException("Cannot make " + target.getParent());
      }
      out = new FileOutputStream(target);
      values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
      try {
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
      } catch (RuntimeException e) {
        out.close();
        throw e;
      }
    }
    // Either branch can end without an entry or a stream; the open stream is closed before
    // failing.
    if (uri == null || out == null) {
      if (out != null) out.close();
      throw new IOException("The media store did not take " + name);
    }
    try {
      InputStream in;
      // An asset is read from folder/url, or from url alone when folder is null or empty (folder
      // "tones" and url "a.mp3" open "tones/a.mp3"); an absolute path is a local file; anything
      // else is fetched as a URL.
      if (item.isAsset()) {
        in = getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
      } else if (item.url.startsWith("/")) {
        in = new FileInputStream(item.url);
      } else {
        in = new URL(item.url).openStream();
      }
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
      } finally {
        in.close();
      }
    } finally {
      out.close();
    }
    // Reached only after the copy finished and both streams closed, so a failed copy never becomes
    // the default.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
  }

  /**
   * The broadcast is local to the app, with the default category and PREFIX plus RINGTONE_SET or
   * ERROR as its action.
   */
  private void finish(boolean success, final String message) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
      }
    });
    Intent result = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
