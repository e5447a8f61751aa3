/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService and reports
 * each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a volatile field and
 * also persisted in private SharedPreferences, so the static helpers can report it to other
 * components without a service instance. onHandleIntent dispatches on the action. Load goes
 * through loadPlaylist, expand builds a new playlist from the static current playlist plus
 * string-array resources named in extras, and save writes the current playlist through
 * savePlaylist. Cancel intents are intercepted in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks.
 */
package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so
 * load, expand and save never overlap within one instance.
 */
public class Audio481962_PlaylistManager extends IntentService {
    
    /**
     * Static, so the last loaded or expanded playlist stays in memory after the service stops and
     * is seen by every later instance in the same process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; the load and expand branches check it and then report a
     * CANCELLED status instead of a result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
     * send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.broadcast.ERROR";

    // Defines intent extra names
    private static final String EXTRA_FILENAME = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // resource ids of the string arrays the expander reads
	private static final String EXTRA_FILES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String PLAYLIST_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.evvimex.ojokolokolo.Audio481962.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age used when a load intent carries no
     * max-age extra.
     */
    private static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000L; 

    public Audio481962_PlaylistManager() {
        super("Audio481962_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Sets the max age to 0, which loadPlaylist treats as no expiry, so intents built here never
     * fall back to the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio481962_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Returns a playlist only when the load is neither cancelled nor failed and is fresh enough;
     * otherwise it returns null with the status recording why. Example: with maxAgeMillis
     * 86,400,000 and a loader timestamp 90,000,000 ms before now, age exceeds the limit, so the
     * status becomes STALE and null is returned. A timestamp later than now gives a negative age
     * and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);                
                // A cancelled load leaves the status unchanged here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                long age = now - loader.timestamp;
                // if maxAgeMillis <= 0 then no expiry (i.e. equivalent to infinite age)
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The status is set to FRESH before AudioService is notified, so a status query
                // made during that callback already reports FRESH.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted value rather than the field, so any component holding a ContextWrapper
     * can query it; returns UNKNOWN until setStatus has run once. valueOf only sees names written
     * by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper selfOrContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = selfOrContextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Matches the start of the action and broadcast names above, but not the extra names, which
     * use a different prefix.
     */
    public static String getPrefix() {
        return "com.evvimex.ojokolokolo.Audio481962.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio481962_PlaylistManager.currentPlaylist = playlist; 
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return keeps the error tail from running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename!= null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while the status is SAVING means onDestroy leaves this loader
            // alone rather than marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell error kinds apart, which is why every
     * caller sets the status first; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * These predicates read the persisted status, which stays as last written until the next
     * setStatus call, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper selfOrContextWrapper) {
        return getStatus(selfOrContextWrapper) == PlaylistStatus.EXPANDING;     
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper selfOrContextWrapper) {
        PlaylistStatus status = getStatus(selfOrContextWrapper);  
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;     
    }
    
    static boolean isSavingOrExpanding(ContextWrapper selfOrContextWrapper) {
        PlaylistStatus status = getStatus(selfOrContextWrapper);  
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;     
    }
    
    @Override
    public void onDestroy() {
        // A load or expansion still pending or running is cancelled when the service is torn down,
        // but a save in progress is not.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; an explicit 0 means no
                // expiry.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns and overrides whatever status
                // it set. The expander check can also match an expansion cancelled earlier on this
                // instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the playlist just loaded.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }                    
                    return;
                }
                // nothing was loaded: report the status to listeners
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field, which is why the assignment further down
                // uses the class-qualified name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                
                // Each resource id comes from its own extra and defaults to 0 when absent.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
                final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is true and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Cancellation is checked once before the expander is built; a cancel arriving
                // during expansion is caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Carries over the current playlist's id, owner class and metadata, so the
                        // expanded playlist keeps the same identity.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.ownerClassName);
                        if (expander != null) {
                            String[] sources = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descs = res.getStringArray(descResId);
                            String[] types = res.getStringArray(typeResId);                 
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.author = currentPlaylist.author;
                            expander.version = currentPlaylist.version;
                            playlist = expander.expand(sources, titles, descs, types).build();
                        }
                    }
                }
                // A cancelled expansion takes precedence over any playlist it returned, so a
                // partial result is never published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist that was expanded, not the newly built
                    // one, since the static field has not yet been replaced.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Class-qualified because the local variable of the same name shadows the
                        // static field.
                        Audio481962_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }                    
                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfter) savePlaylist(playlist, saveFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, but this line ensures the status
                // is SAVING while the playlist and filename are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to super, so
     * it is later queued and handled by onHandleIntent as a no-op. stopSelf requests teardown, and
     * onDestroy repeats the cancellation of pending work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
