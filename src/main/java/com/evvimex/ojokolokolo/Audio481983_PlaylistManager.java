/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. It reports each
 * outcome through local broadcasts and persists a status name in SharedPreferences so that other
 * components can query progress through the static helpers. onStartCommand sees cancel requests on
 * the main thread before they are queued, so it can set the cancel flag and stop the active loader
 * or expander while the worker is still busy. The static currentPlaylist ties the actions
 * together: a load or a setCurrentPlaylist call must come before expand or save, and expand
 * replaces it with the expanded result.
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

public class Audio481983_PlaylistManager extends IntentService {

	// Prefix shared by the actions and broadcasts of this service
	private static final String ACTION_PREFIX_APP =
		"com.evvimex.ojokolokolo.Audio481983.PlaylistManager.";

	/**
	 * Extra keys are built by appending a dot and a field name to this prefix, for example
	 * EXTRA_PREFIX + ".FILENAME".
	 */
	private static final String EXTRA_PREFIX =
		"com.evvimex.ojokolokolo.PlaylistManager.extra";
	
	//  Actions
	private static final String
		ACTION_CANCEL = ACTION_PREFIX_APP + "action.CANCEL",
		ACTION_EXPAND = ACTION_PREFIX_APP + "action.EXPAND",
		ACTION_LOAD = ACTION_PREFIX_APP + "action.LOAD",
		ACTION_SAVE = ACTION_PREFIX_APP + "action.SAVE";
		
	// Extras
	private static final String
		EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX + ".STATUS",

		EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID",

		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	// Broadcasts
	private static final String ACTION_ERROR =
		ACTION_PREFIX_APP + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX_APP + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX_APP + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX_APP + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX_APP + "broadcast.PLAYLIST_SAVED";

	
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance, which the
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private static final String SHARED_PREFS_NAME =	"com.evvimex.ojokolokolo.Audio481983.PlaylistManager";
	/**
	 * In-memory copy of the status; setStatus updates both this field and the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS = "STATUS";
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel the current load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	
	public Audio481983_PlaylistManager() {
		super("Audio481983_PlaylistManager");
	}

	// Actions
	static Intent createLoadIntent(Context c, String filename) {
		// A max age of 0 makes loadPlaylist skip the staleness check. An intent without this extra
		// would instead get the one-day default in onHandleIntent.
		Intent i = new Intent(ACTION_LOAD, null, c, Audio481983_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the persisted status, so callers need no running service instance. The result is
	 * UNKNOWN when nothing is stored, and the stored string must be an enum constant name, as
	 * setStatus writes it.
	 */
	static PlaylistStatus loadStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	/**
	 * Returns null on cancel, loader error, staleness or I/O failure. On cancel the status is left
	 * as the caller set it; a loader error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return pl;
				long age = now - loader.timestamp;
				// Example: maxAge 86400000 (24 h) and a timestamp 90000000 ms before now give an
				// age greater than maxAge, so the status becomes STALE. A timestamp in the future
				// gives a negative age and is also treated as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
				return pl;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from a catch block, because every path through the try returns.
			setStatus(newStatus);
		}
		return pl;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX_APP;
	}

	
	static void setCurrentPlaylist(Playlist pl)	{
		currentPlaylist = pl;
	}
	
	
	/**
	 * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
	 * null or empty, or save throws IOException. Replacing loader lets onDestroy see the saving
	 * loader, which it leaves running while the status is SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean failed = true;
		if (pl != null  && filename != null && !filename.isEmpty()) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				failed = false;
				Intent msg = new Intent();
				msg.setAction(ACTION_PLAYLIST_SAVED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(msg);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * commit() writes synchronously, so the static status queries see the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}

	
	/**
	 * The broadcast carries the current status, so setStatus must run first for receivers to learn
	 * which error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			msg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(msg);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper cw) {
		return loadStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = loadStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = loadStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled; onCreate runs before
		// onStartCommand and onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A save is not interrupted when the service is destroyed; only a running or pending load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default max age is 24 × 60 × 60 × 1000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist pl = null;
				if (filename == null || filename.isEmpty()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and takes precedence, so a
					// playlist loaded just before a cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast so that receivers
						// calling getCurrentPlaylist see the new playlist.
						currentPlaylist = pl;
						msg.putExtra(EXTRA_FILENAME, filename);
						msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(msg);
					} else {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, this.status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(msg);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist pl = currentPlaylist;
				boolean error = false;
				if (pl != null) {
					playlistId = pl.id;
					// The four ids name string-array resources holding parallel track data; a
					// missing extra yields 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveFile = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.ownerClassName);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								expander.title = pl.title;
								expander.description = pl.description;
								expander.author = pl.author;
								expander.category = pl.category;
								// The expander takes its metadata from the current playlist and
								// builds a new playlist from the resource arrays.
								expandedPl = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// CANCELLED_EXPANDING here means the cancel flag was seen before expansion
					// began, and its error has already been sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding; the error was already broadcast above.
					} else if (expander == null || !expander.isCancelled()) {
						error = expandedPl == null;
						if (error) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(pl);
							if (expandedPl != null) {
								Intent msg = new Intent();
								msg.setAction(ACTION_PLAYLIST_EXPANDED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, so later save actions write the expanded version.
								currentPlaylist = expandedPl;
								msg.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
								broadcaster.sendBroadcast(msg);
							}
							if (saveFile)
								savePlaylist(expandedPl, filename);
							else
								return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist is saved under the given filename; savePlaylist reports
				// success or failure itself.
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel reaches a load or
			// expansion already running on the worker. The intent still goes to super, and
			// onHandleIntent then ignores it.
			if (action != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
