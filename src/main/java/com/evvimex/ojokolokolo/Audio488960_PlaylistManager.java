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
 * Background tasks for loading a playlist, expanding it, and saving it.
 */
public class Audio488960_PlaylistManager extends IntentService {
    // ACTION INTENTS FOR VARIOUS OPERATIONS
 	private static final String ACTION_PREFIX = "com.evvimex.ojokolokolo.Audio488960.PlaylistManager.";

    /** load the playlist from the named file */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** expand the current playlist */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** save the current playlist to a named file */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** cancel loading or expanding of the current playlist */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ACTION_PREFIX = "com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // EXTRA INTENT PARAMATERS
	
    /** Name of the playlist file */
    public static final String EXTRA_FILENAME = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME";
    
    /** Max age of saved playlist allowed; 0 disables the age check */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Resource ID containing string array of filenames */
    public static final String EXTRA_FILES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID";
    
    /** Resource ID containing string array of titles */
    public static final String EXTRA_TITLES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";
    
    /** Resource ID containing string array of descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      
    /** Resource ID containing string array of track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** true if the playlist should be saved after expanding */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_STATUS = "com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS";
    
    /** RESULT INTENT PAYLOAD FOR VARIOUS OPERATIONS */
    public static final String EXTRA_PLAYLIST_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This is static, so it outlives any one service instance and is shared with the static
     * getters and setters.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
    // used to send broadcast messages back to the activity
	private LocalBroadcastManager broadcastManager;
	
    public Audio488960_PlaylistManager() { super("Audio488960_PlaylistManager"); }

    /** create an intent to load the passed filename. The filename is not checked or validated. */
    /*package*/
    static Intent createLoadIntent(Context context, final String filename) { 
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio488960_PlaylistManager.class);
		intent.putExtra(Audio488960_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age check. Without this extra, onHandleIntent would apply its 24-hour
		// default.
		intent.putExtra(Audio488960_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Load the playlist saved in the named file, unless it is older than maxAge.
     * <p/>
     * @param filename the file where the playlist was saved
     * @param maxAge the maximum age, in milliseconds, that a saved playlist can be to be useful; 0 disables the check
     * @return the loaded {@link Playlist}, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		
    	if (null == loader) { return playlist; }
    	try {
            // The time is taken before opening, so the age is measured from when the load started.
            long t = System.currentTimeMillis();
    		loader.load(this, filename);
    		// A cancelled or failed loader returns null; a failure sets ERROR_LOADING. The caller
    		// then decides between CANCELLED_LOADING and NOT_LOADED.
    		if (loader.hasFailed()) saveStatus(PlaylistStatus.ERROR_LOADING);
    		if (loader.isCancelled() || loader.hasFailed()) return playlist;
    		long age = t - loader.timestamp;
    		// A negative age, meaning a creation time in the future, also counts as stale. For
    		// example, with maxAge 86400000, a file created 25 hours ago has age 90000000 and is
    		// stale.
    		if (maxAge > 0L && (age < 0 || age > maxAge)) {
    			saveStatus(PlaylistStatus.STALE);
    			return null;
    		}
            playlist = loader.readPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
    		AudioService.onPlaylistLoaded(playlist); // assign the Playlist to the service
    		return playlist;
    	} catch (FileNotFoundException e1) {
			saveStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e2) {
			e2.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
    
    /**
     * This reads the persisted status, so callers can check progress without starting the service.
     * The stored string must be a PlaylistStatus constant name, because valueOf rejects any other
     * string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(BASE_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (null != playlist && null != filename && !"".equals(filename)) {
    		saveStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) return;
			try {
				loader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent broadcaster = new Intent();
				broadcaster.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
				broadcaster.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcaster);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private static final String BASE_PREFS_NAME   = "com.evvimex.ojokolokolo.Audio488960.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * The in-memory status is set first so that broadcastError reports it. commit() writes
	 * synchronously, so readStatus in another component sees the new value as soon as this
	 * returns.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(BASE_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (null != editor) {
    			editor.putString(PREFS_KEY_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * The status extra comes from the field, so saveStatus must be called before this to report
	 * the right state.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcaster = new Intent();
		broadcaster.setAction(BROADCAST_ERROR);
		broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) broadcaster.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) broadcaster.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcaster);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/** convenience method to check status without starting up the service */
	static boolean isExpanding(ContextWrapper context) { 
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoading is also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * isSaving is true during EXPANDING, since an expansion may save when it finishes.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Broadcasts stay within this app's process.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    if (status != PlaylistStatus.SAVING && null != loader  && (loader.isRunning() || loader.isPending())) {
	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (null != expander && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
	    }
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			Playlist newPlaylist = null;
			saveStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 = 24 * 60 * 60 * 1000.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
			if (null == filename || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				newPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null != newPlaylist) {
					if (null != newPlaylist) {
						Intent broadcaster = new Intent();
						broadcaster.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcaster.putExtra(EXTRA_FILENAME, filename);
						broadcaster.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcaster);
					}
				} else {
					Intent broadcaster = new Intent();
					broadcaster.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is whatever loadPlaylist left: STALE, NOT_FOUND,
					// or ERROR_LOADING, also when the loader failed.
					broadcaster.putExtra(EXTRA_STATUS, status.name());
					broadcaster.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcaster);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			// This snapshot keeps the seed fixed even if setCurrentPlaylist runs during the
			// expansion.
			final Playlist seedPlaylist = currentPlaylist;
			if (null == seedPlaylist) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
	        final String playlistId = seedPlaylist.id;
			// All four resource IDs must be supplied. The default of 0 is not a valid resource for
			// getStringArray.
			final int  filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check. savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, seedPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (null != resources) {
					expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.ownerClassName);
					if (null != expander) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						
						expander.description = seedPlaylist.description;
						expander.source = seedPlaylist.source;
						expander.category = seedPlaylist.category;
						expander.tags = seedPlaylist.tags;

						/* create and load each track in sequence (can be long running) */
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expansion is reported as cancelled even if it returned a playlist.
			if (null != expander && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (null != newPlaylist) {
				saveStatus(PlaylistStatus.EXPANDED);
		    	AudioService.onPlaylistExpanded(seedPlaylist);
				if (null != newPlaylist) {
					Intent broadcaster = new Intent();
					broadcaster.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;   //  replace the playlist with the expanded playlist
					broadcaster.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcaster);
				}
				// Saving runs after the EXPANDED broadcast, so listeners see the expanded playlist
				// before the SAVED broadcast.
				if (shouldSave) savePlaylist(newPlaylist, filename);
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, but only once it has a playlist and a filename. This
			// line makes isSaving true even when those checks fail.
			saveStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because IntentService runs queued
		// intents one at a time on a worker thread. A cancel queued there would only run after the
		// load or expand it is meant to stop. Setting the flags here, on the main thread, reaches
		// the running job. The cancel intent is still passed to super and later reaches
		// onHandleIntent, which ignores it.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader)   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander) expander.cancel();
			this.stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
