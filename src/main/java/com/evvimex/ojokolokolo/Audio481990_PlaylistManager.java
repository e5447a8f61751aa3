/*
 * Runs playlist load, expand and save jobs as intents handled one at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action: loading reads a file through a Playlist.PlaylistLoader and checks its age, expanding
 * merges string-array resources into the current playlist through a Playlist.PlaylistExpander, and
 * saving writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is... helpers. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save read it. Cancel intents are caught in onStartCommand, on the
 * main thread, so they can flag work that is already running.
 */
package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481990_PlaylistManager extends IntentService {

  /**
   * Preference file that setStatus writes and readStatus reads; both must use this same name for
   * the status to be visible outside the service.
   */
  private static final String PREFS_NAME = "com.evvimex.ojokolokolo.Audio481990.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";
  private static final String PREFS_PREFIX = "com.evvimex.ojokolokolo.Audio481990.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.evvimex.ojokolokolo.PlaylistManager.";
  /**
   * Loader of the job in progress; volatile because onStartCommand and onDestroy, on the main
   * thread, mark it cancelled while the worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
   * its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // Set cancelled once a CANCEL intent is received.
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance within the process; nothing in this class
   * clears it when the service stops.
   */
  private static Playlist currentPlaylist;
  /**
   * Created in onCreate, so every broadcast sent from the handlers depends on onCreate having run
   * first.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // Playlist manager actions:
  public static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";

  // Playlist manager broadcasts:
  public static final String BROADCAST_PLAYLIST_LOADED =
    PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Carries only EXTRA_PLAYLIST_ID, not a file name.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
    PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Sent when a load yields no playlist without being cancelled; its status extra lets receivers
   * tell NOT_FOUND, STALE and ERROR_LOADING apart.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Carries the status name, plus the file path and the playlist id when they are known.
   */
  public static final String BROADCAST_ERROR =
    PREFS_PREFIX + "broadcast.ERROR";

  // Parameters for managing playlists:

  // Specifies the max age (in ms) of a playlist file that may still be loaded.
  public static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  // Name of the manager's current PlaylistStatus.
  public static final String EXTRA_STATUS =
    EXTRA_PREFIX + "extra.STATUS";

  // Filepath for loading and saving playlists.
  public static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "extra.FILENAME";

  // Array resource ids used when expanding a playlist.
  public static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  // A flag used to indicate to save a playlist (after it is expanded).
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  // Used to identify the playlist.
  public static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * The name passed to IntentService is used to name its worker thread.
   */
  public Audio481990_PlaylistManager() {
    super("Audio481990_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which loadPlaylist treats as no age limit; without this extra
   * onHandleIntent would apply a one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filepath) {
    Intent intent = new Intent(
      ACTION_LOAD, null, context, Audio481990_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filepath);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Loads and parses a playlist file.
  // First, the playlist file is loaded, which may result in an
  // exception if the file is missing or cannot be read. Then, if
  // maxAgeMillis is positive and the age (relative to the file's
  // timestamp) is not within it, null is returned; otherwise the
  // file is parsed.
  private Playlist loadPlaylist(String filepath, long maxAgeMillis) {
    // Stays null on every failure, stale or cancelled path, so the caller reads null as not
    // loaded.
    Playlist list = null;
    store = new Playlist.PlaylistLoader();
    if (store != null) {
      try {
        // Taken before the load, so the age is measured from when the call started; with a
        // timestamp 30 minutes old, age is 1,800,000 ms, well under a one-day limit of 86,400,000.
        long nowTime = System.currentTimeMillis();
        store.load(this, filepath);
        // A loader that has failed or is cancelled right after load yields null; a failure sets
        // ERROR_LOADING.
        if (store.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (store.hasFailed() || store.isCancelled())
          return list;
        long playlistAge = nowTime - store.timestamp;
        // A max age of 0 or less skips the check entirely; a negative age means the file's
        // timestamp lies in the future.
        if (maxAgeMillis > 0L &&
          (playlistAge < 0L ||
          playlistAge > maxAgeMillis)) {
          // Playlist file is too old or clock went
          // backwards.
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        list = store.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(list);
      } catch (FileNotFoundException fne) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return list;
  }

  /**
   * Reads the persisted value, not the field, so any component holding a ContextWrapper can query
   * it even when the service is not running; returns UNKNOWN when nothing has been stored, and
   * valueOf throws IllegalArgumentException if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS))
      result = PlaylistStatus.valueOf(prefs.getString(
        PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here and in isSavingOrExpanding, since an expand job may end by calling
   * savePlaylist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  /**
   * All action and broadcast names start with this prefix, so callers can match them by it.
   */
  public static String getActionPrefix() {
    return PREFS_PREFIX;
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * A null list or a null or empty path ends with ERROR_SAVING and an error broadcast before any
   * write is attempted.
   */
  private void savePlaylist(Playlist list, String filepath) {
    if (list == null || filepath == null || "".equals(filepath)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filepath, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    store = new Playlist.PlaylistLoader(list);
    if (store == null) {
      return;
    }
    try {
      store.save(this, filepath);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastSA = new Intent();
      broadcastSA.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastSA.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastSA.putExtra(EXTRA_FILENAME, filepath);
      broadcastManager.sendBroadcast(broadcastSA);
      // Skips the error reporting below, which is reached only when save throws an IOException.
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filepath, null);
  }

  /**
   * The field is updated before the preferences so broadcastError sees the new value; commit
   * writes synchronously, so readStatus elsewhere sees it once this returns.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    SharedPreferences prefs =
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Copies the current status, so callers set the failure status before calling this.
   */
  private void broadcastError(String filepath, String playlistId) {
    Intent broadcastError = new Intent();
    broadcastError.setAction(BROADCAST_ERROR);
    broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastError.putExtra(EXTRA_STATUS, status.name());
    if (filepath != null) {
      broadcastError.putExtra(EXTRA_FILENAME, filepath);
    }
    if (playlistId != null) {
      broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastError);
  }

  // Returns the current playlist.
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader that is saving is left to finish; any other running or pending loader is marked
   * cancelled, and a running or pending expander is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING &&
      store != null && (store.isRunning() || store.isPending())) {
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
      (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filepath =
        intent.getStringExtra(EXTRA_FILENAME);
      // Default max age is one day.
      long maxAgeMillis = intent.getLongExtra(
        EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
      if (filepath == null || "".equals(filepath)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filepath, null);
        return;
      }
      Playlist list = loadPlaylist(filepath, maxAgeMillis);
      // Checked after the load returns, so a cancelled load reports CANCELLED_LOADING through the
      // error broadcast even if a playlist was read.
      if (cancelled ||
        (store != null && store.isCancelled()) ||
        (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filepath, null);
        return;
      }
      if (list != null) {
        // Broadcast the loaded playlist.
        if (list != null) {
          Intent broadcastPL = new Intent();
          broadcastPL.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastPL.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast goes out, so a receiver calling getCurrentPlaylist sees the
          // new list.
          setCurrentPlaylist(list);
          broadcastPL.putExtra(EXTRA_FILENAME, filepath);
          broadcastPL.putExtra(EXTRA_PLAYLIST_ID, list.id);
          broadcastManager.sendBroadcast(broadcastPL);
        }
      } else {
        // No playlist could be loaded; report the status.
        Intent broadcastPL = new Intent();
        broadcastPL.setAction(
          BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastPL.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastPL.putExtra(EXTRA_STATUS, status.name());
        broadcastPL.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(broadcastPL);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the current playlist; with none, expanded stays null and
      // ERROR_EXPANDING is broadcast with a null id.
      Playlist source = getCurrentPlaylist();
      Playlist expanded = null;
      String expandedId = null;
      String savePath = null;
      boolean saveExpanded = false;
      if (source != null) {
        expandedId = source.id;
        // Each resource id defaults to 0 when its extra is missing, and is passed unchanged to
        // getStringArray.
        int filesResId = intent.getIntExtra(
          EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(
          EXTRA_TITLES_RES_ID, 0);
        int descsResId = intent.getIntExtra(
          EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResId = intent.getIntExtra(
          EXTRA_TRACK_TYPES_RES_ID, 0);
        savePath = intent.getStringExtra(
          EXTRA_FILENAME);
        // Only an empty path blocks saving here; a missing path passes this test, so a requested
        // save then reaches savePlaylist and ends as ERROR_SAVING.
        saveExpanded = !"".equals(savePath) &&
          intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          // Report the cancellation with the source
          // playlist's id.
          broadcastError(null, expandedId);
          return;
        } else if (source != null) {
          // Build the expanded playlist from the
          // resource arrays.
          // Need the resources to get the string arrays.
          Resources res = getResources();
          if (res != null) {
            expander =
              new Playlist.PlaylistExpander(
                source.id,
                source.ownerClassName);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descs = res.getStringArray(descsResId);
              String[] types = res.getStringArray(typesResId);
              // The expander starts from the source playlist's own lists; expand then receives the
              // resource arrays.
              expander.files = source.files;
              expander.titles = source.titles;
              expander.descriptions = source.descriptions;
              expander.trackTypes = source.trackTypes;
              expanded = expander.expand(
                files,
                titles,
                descs,
                types).build();
            }
          }
        }
        // Checked after build, so a cancel that arrives during expansion drops the result and
        // reports CANCELLED_EXPANDING.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandedId);
          return;
        }
      }
      if (expanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(source);
        if (expanded != null) {
          // Broadcast the built playlist.
          Intent broadcastPL = new Intent();
          broadcastPL.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastPL.addCategory(Intent.CATEGORY_DEFAULT);
          // Make the expanded playlist current:
          setCurrentPlaylist(expanded);
          broadcastPL.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
          broadcastManager.sendBroadcast(broadcastPL);
        }
        // Runs after the expanded broadcast, so the status moves EXPANDED, then SAVING, then SAVED
        // or ERROR_SAVING.
        if (saveExpanded) {
          savePlaylist(expanded, savePath);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, expandedId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filepath =
        intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
      savePlaylist(getCurrentPlaylist(), filepath);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The cancel intent is still passed to super and queued, so it later reaches onHandleIntent,
    // where it does nothing; stopSelf leads on to onDestroy.
    if (intent != null &&
      ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
