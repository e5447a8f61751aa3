/*
 * Runs playlist loading, expansion and saving as queued background jobs, one at a time, and
 * reports each outcome through local broadcasts. Each job moves a PlaylistStatus through
 * setStatus. That method keeps the status in a field and also commits it to shared preferences, so
 * other components can poll it through the static readStatus helpers without binding to the
 * service. A successful load or expansion stores its result in the static current playlist, which
 * a later save job reads and writes out. Cancel intents are intercepted in onStartCommand on the
 * main thread, where they flag the loader or expander and stop the service. The worker thread
 * checks those flags once its load or expansion returns.
 */
package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485447_PlaylistManager extends IntentService {

    /**
     * Static so the last loaded or expanded playlist outlives this service instance, which the
     * IntentService base stops once its queue is empty; a save job reads it back through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The running job's loader, and the expander below, are volatile because the worker thread
     * assigns them while onStartCommand and onDestroy, on the main thread, mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; nothing in this class clears it, so every later load or expand
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio485447_PlaylistManager() {
        super("Audio485447_PlaylistManager");
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio485447_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a playlist requested
        // this way loads however old its timestamp is; an intent without this extra falls back to
        // one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }


    /**
     * Returns null on cancel, loader failure, stale data, missing file or I/O error. Cancel leaves
     * the status at LOADING, and the caller sorts it out afterwards; a loader failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(
            String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try {
                // Taken before the load, so the age is measured from when the request started
                // rather than after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Cancellation is tested only after load returns, because the main thread can flip
                // the loader's state while load runs.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                // Example: with maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms
                // before now, diff exceeds the limit and the result is STALE; a timestamp later
                // than now gives a negative diff and is treated as stale too.
                long diff = now - loader.timestamp;
                if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // readPlaylist runs only after the age check passes, so a stale file is never
                // turned into a Playlist.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the load here, before onHandleIntent stores the playlist
                // as current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // Caught before IOException, which it extends, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE; this file name must stay identical to the one setStatus
        // writes, or every reader sees UNKNOWN.
        android.content.SharedPreferences sharedPreferences =
                wrapper.getSharedPreferences("com.evvimex.ojokolokolo.Audio485447.PlaylistManager",
                        0);

        // setStatus stores only enum names, so valueOf gets a constant name; any other stored text
        // would make valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    public static String getActionPrefix()
    {
        return "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.";
    }

    /**
     * Actions and broadcasts share getActionPrefix, so senders and receiver filters must use these
     * constants rather than retyped strings.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys are plain literals under a different prefix from the actions, so they cannot be
     * rebuilt from getActionPrefix.
     */
    static final String EXTRA_STATUS = "com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID";

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here keeps the error status and error broadcast below from following a
                // successful save.
                return;
            } catch (IOException ex) {
                // An I/O failure also reaches ERROR_SAVING below, after the stack trace is
                // printed.
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void setStatus(PlaylistStatus status) {
        this.status = status;
        android.content.SharedPreferences sharedPreferences =
                getSharedPreferences("com.evvimex.ojokolokolo.Audio485447.PlaylistManager",
                        0);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers set the specific error status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    // True while the stored status says a playlist is being expanded.
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }


    // True while a playlist is being loaded or expanded.
    static boolean isLoading(ContextWrapper cw) {
        // EXPANDING counts as loading, so a caller waiting for a load also waits for an expansion.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    // True while a playlist is being saved or expanded.
    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every job path ends in a broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Stop any unfinished load or expansion
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expander is cancelled whatever the status, unlike the loader.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename still
                // passes through LOADING before ending at ERROR_LOADING below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel during the load leaves the status at LOADING and a null playlist;
                    // this check turns that into CANCELLED_LOADING before the not-loaded branch
                    // could report it.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            Audio485447_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, also when the loader
                        // reported failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = Audio485447_PlaylistManager.getCurrentPlaylist();
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = null;
                if (origPlaylist != null)
                    playlistId = origPlaylist.id;
                // A missing resource-id extra yields 0, and Resources.getStringArray throws
                // NotFoundException for an id it cannot resolve, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME); // used for save if saveAfterExpanding
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expansion has already succeeded.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any work, so a cancel that arrived earlier stops the expansion
                // without reading resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                origPlaylist.id, origPlaylist.ownerClassName);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the original so the expanded playlist keeps
                            // it; only the tracks come from the resource arrays.
                            expander.summary = origPlaylist.summary;
                            expander.author = origPlaylist.author;
                            expander.category = origPlaylist.category;
                            expander.artwork = origPlaylist.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel arriving during expand is seen only here, after expand returns, and it
                // discards any playlist that was built.
                if (expander != null &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(origPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio485447_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread right after the expanded broadcast,
                    // so its status replaces EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The playlist saved is whatever the last successful load or expansion stored; if
                // there is none, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audio485447_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running job
        // at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still handed to the base class, which queues it; onHandleIntent
        // then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
