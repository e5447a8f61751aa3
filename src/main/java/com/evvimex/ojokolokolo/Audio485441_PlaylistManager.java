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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * This handles all the background work needed to load, expand,
 * and save playlists.
 * <p/>
 * The status of the service is stored in the PlaylistManager SharedPreferences.
 */
public class Audio485441_PlaylistManager extends IntentService {

    // Local broadcaster.
    private LocalBroadcastManager broadcaster;

    // Boolean to control whether the service gets cancelled.
    private volatile boolean cancelled;

    // Status of the service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // PlaylistFileLoader that this service is currently using (and that
    // needs to stop if this service has to quit).
    private volatile Playlist.PlaylistLoader loader;

    // PlaylistExpander that this service is currently using (and that
    // needs to stop if this service has to quit).
    private volatile Playlist.PlaylistExpander expander;

    // Playlist managed by this service currently.
    private static Playlist currentPlaylist;

    // Prefix of the extra parameters used by this service.
    private static final String EXTRA_PREFIX = "com.evvimex.ojokolokolo.PlaylistManager.";

    // Actions this service responds to.
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Messages the service sends about its progress.
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Receivers must match these full strings. Actions use getActionPrefix() while extras use
     * EXTRA_PREFIX, so the two prefixes differ and must not be swapped.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extra parameters used with the intents.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Default time to live for cached media playlists: one day in milliseconds.
    private static final long DEFAULT_PLAYLIST_TTL_MILLISECS = 24L * 60 * 60 * 1000;

    // Name of the preferences that hold the status.
    private static final String PREFS_NAME = "com.evvimex.ojokolokolo.Audio485441.PlaylistManager";

    // Status preference id.
    private static final String KEY_STATUS = "STATUS";


    /**
     * Constructor.
     */
    public Audio485441_PlaylistManager() {
        // The name labels the worker thread that IntentService runs onHandleIntent on.
        super("Audio485441_PlaylistManager");
    }

    /**
     * Returns an intent to start this IntentService with a load action.
     *
     * @param context  Activity context.
     * @param filename File to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio485441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load from this intent never
        // ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Saves the status to SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting so the broadcasts that follow read the new status
        // even when the preferences are unavailable.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the error status in an intent.
     *
     * @param filename   Filename included in the broadcast (or null)
     * @param playlistId Playlist id included in the broadcast (or null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first; this broadcast reports whatever status holds at that
        // moment.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcaster is assigned in onCreate, which runs before any onHandleIntent call.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Loads a playlist file.
     *
     * @param filename         File to load.
     * @param cacheTTLMilliSec Maximum allowed time since the file was
     *                         fetched from the Internet.
     * @return Returns the loaded Playlist if the load has been successful.
     */
    private Playlist loadPlaylist(String filename, long cacheTTLMilliSec) {

        Playlist loadedPlaylist = null;

	    /*
	     * Create a new PlaylistFileLoader.
	     * It keeps track of the ongoing loading process so that is can
	     * be cancelled when needed.
	     */
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Check when the file was fetched online (if it was).
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // An aborted or failed open throws nothing and returns null; a failure sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;
                    // A TTL of 0 or less skips this check. With TTL 86,400,000 (one day) and a
                    // file fetched 90,000,000 ms ago, the age exceeds the TTL and the result is
                    // STALE. A negative age, meaning a fetch time later than now, also counts as
                    // stale.
                    if (cacheTTLMilliSec > 0 && (age < 0 || age > cacheTTLMilliSec)) {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Cache the loaded playlist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the current service status from PlaylistManager
     * SharedPreferences.
     *
     * @param context Activity context.
     * @return Returns the status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Audio485441_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null)
                && settings.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(
                    settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the path prefix that's used in all Intent actions
     * broadcast by this service to identify their intent so that local
     * broadcast receivers can register to be notified.
     *
     * @return Returns the path prefix used by this service.
     */
    public static String getActionPrefix() {
        // The static action and broadcast strings are built from this value. Changing it changes
        // every string that receivers register for.
        return "com.evvimex.ojokolokolo.Audio485441.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist Playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives a single service instance and is shared with callers on
        // other threads.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the status preflag is saying that the service is busy
     * loading or expanding a file. Note that there's no guarantee that the
     * service is still actually running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio485441_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status preflag is saying that the service is busy
     * expanding a file. Note that there's no guarantee that the
     * service is still actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio485441_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status preflag is saying that the service is busy
     * saving or expanding a file. Note that there's no guarantee that the
     * service is still actually running.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio485441_PlaylistManager.readStatus(context);
        // EXPANDING counts too, since an expand request can end in a save.
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {

        // If loading is in progress then cancel it (but don't
        // cancel saving so that saving the new file has a chance
        // of being completed).
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // onDestroy runs on the main thread while onHandleIntent may still be running on the
            // worker thread. This is why these fields are volatile.
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If expanding is in progress then cancel it.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist Playlist to save
     * @param filename File to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The null check comes first. "".equals also returns false for null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is replaced, so onDestroy leaves the write running
        // instead of aborting it.
        setStatus(PlaylistStatus.SAVING);
        // Create a saver
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so isLoading reports true while the file opens. It also
                // stays as the status if the open is aborted or fails without an exception.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_TTL_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The cancel and abort flags are checked before the result. A cancel that
                    // arrives during the load reports CANCELLED_LOADING even if a playlist was
                    // read.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Broadcast a cancellation if the load was cancelled.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the current playlist
                            currentPlaylist = playlist;
                            // currentPlaylist was assigned before the broadcast, so receivers
                            // calling getCurrentPlaylist() get this playlist.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers tell the reason apart by this status: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the open was aborted or failed
                            // silently.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the fields defining the tracks in the playlist
                // to expand from the currently loaded playlist.
                Playlist playlistToExpand = currentPlaylist;
                // An expand works only on a playlist that was already loaded or set.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. The save is then attempted, and savePlaylist
                // reports ERROR_SAVING.
                boolean savePlaylist = (!("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                // Execute the request (unless it has been cancelled).
                if (cancelled) {
                    // cancelled is only ever set to true, so once a cancel arrives, every later
                    // expand on this instance ends here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Create a new expander
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.ownerClassName);
                        if (expander != null) {
                            // Fetch the resources containing the tracks to expand
                            String[] originalFiles = res.getStringArray(filesResId);
                            String[] originalTitles = res.getStringArray(titlesResId);
                            String[] originalDescriptions = res.getStringArray(descriptionsResId);
                            String[] originalTrackTypes = res.getStringArray(trackTypesResId);

                            // Initialize expander fields to the fields of the currently
                            // loaded playlist
                            expander.title = playlistToExpand.title;
                            expander.author = playlistToExpand.author;
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;

                            // Expand the resource fields into tracks
                            expandedPlaylist = expander.expand(originalFiles, originalTitles,
                                    originalDescriptions, originalTrackTypes).build();

                        }
                    }
                }

                // Account for the expansion being aborted by the expander.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Replace the unexpanded playlist in the cache.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the current playlist
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Service#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches a task already running on the worker
        // thread. stopSelf() then leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is queued as well. onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
