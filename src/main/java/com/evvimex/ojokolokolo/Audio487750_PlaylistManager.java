/*
 * Runs load, expand, save and cancel requests sent as intents, each on the IntentService worker
 * thread, one at a time. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can query progress through readStatus and the
 * isLoading, isExpanding and isSaving helpers. Outcomes are announced by local broadcasts carrying
 * filename, playlist id and status extras. A successful load or expansion replaces the static
 * current playlist, which later expand and save requests read. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the running loader and expander
 * so the worker sees it when its current step returns.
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

// Loads, expands and saves playlists in the background and reports the results by local broadcasts.
public class Audio487750_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; load and expand write it, and expand and
	 * save read it as their source.
	 */
	private static Playlist currentPlaylist = null;
	// The active loader, kept so that it can be cancelled.
	private volatile Playlist.PlaylistLoader fileLoader;
	// The active expander, kept so that it can be cancelled.
	private volatile Playlist.PlaylistExpander expander;
	// "Status" as in the status of loading, expanding, or saving.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Flag whether we've been cancelled (typically via a call to onStartCommand with the ACTION_CANCEL action)
	private volatile boolean cancelled;
	// Sends broadcasts within the app's process.
	private LocalBroadcastManager broadcaster;

//////////////////////////////////////////
	// Constructors
	//

	public Audio487750_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio487750_PlaylistManager");
	}

//////////////////////////////////////////
	// Other methods
	//

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio487750_PlaylistManager.ACTION_LOAD, null, context,
		             Audio487750_PlaylistManager.class);
		intent.putExtra(Audio487750_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a file of any age loads; leaving this
		// extra out would apply the one-day default instead.
		intent.putExtra(Audio487750_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null if the file is stale, missing or unreadable, or if the loader was cancelled or
	 * stopped. A cancel leaves the status unchanged. The loader is kept in a field so
	 * that a cancel request can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		fileLoader = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (fileLoader != null) {
			PlaylistStatus reason;

			try {
				// The time is taken before loading, so the age is measured from the moment the
				// request started.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() &&
				    !fileLoader.hasFailed()) {
					// Example with the one-day default of 86,400,000 ms: a file saved 90,000,000
					// ms before now is STALE; a timestamp in the future gives a negative age,
					// which is also treated as STALE.
					long fileAge = now - fileLoader.timestamp;
					// A non-positive maximum age accepts a file of any age
					if (maxAgeMilliseconds > 0 &&
					    (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the playlist only after the status is FRESH.
					AudioService.onPlaylistLoaded(result);
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} catch (FileNotFoundException e) {
				reason = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				reason = PlaylistStatus.ERROR_LOADING;
			}
			// This is reached only after one of the exceptions above; the normal paths have
			// already returned.
			setStatus(reason);
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus currentStatus = Audio487750_PlaylistManager.readStatus(context);
		// Only EXPANDING counts here, while isLoading and isSaving also count EXPANDING, so all
		// three return true during an expansion.
		if (currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus currentStatus = Audio487750_PlaylistManager.readStatus(context);
		if (currentStatus == PlaylistStatus.LOADING ||
		    currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus currentStatus = Audio487750_PlaylistManager.readStatus(context);
		if (currentStatus == PlaylistStatus.SAVING ||
		    currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	// Read the last stored status from the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(Audio487750_PlaylistManager.PACKAGE_NAME,
		                          Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio487750_PlaylistManager.PREF_STATUS)) {
				String code = prefs.getString(Audio487750_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// setStatus stores only constant names, so this round-trips; a stored string that
				// names no constant would make valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(code);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorRaised = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null &&
		    filename != null &&
		    filename.equals("") == false) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so that a cancel request reaches the saving loader; onDestroy,
			// however, leaves the loader alone while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				} catch (IOException e) {
					errorRaised = true;
					e.printStackTrace();
				}
			}
		} else errorRaised = true;

		if (errorRaised) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The error broadcast carries ERROR_SAVING, because the status is set on the line
			// before; the filename may be null.
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status. The status is also stored in shared preferences,
	 * where it can be read with readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(Audio487750_PlaylistManager.PACKAGE_NAME,
		                          Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an event with details about an error we've just hit.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever was set last, so every caller sets its error status before
		// calling here.
		localIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcaster is ready for every method
		// that sends.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isRunning() || fileLoader.isPending()) {
					// The loader is stopped by setting its state to CANCELLED directly.
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status is, including during a save.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the age limit is one day; createLoadIntent sends 0 to accept
				// any age.
				long maxFileAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null &&
				    filename.equals("") == false) {
					Playlist result = loadPlaylist(filename, maxFileAgeMilliseconds);
					// Cancellation is checked before the result, so even a successfully loaded
					// playlist is reported as CANCELLED_LOADING if any of the three signals is
					// set.
					if (cancelled ||
					    (fileLoader != null && fileLoader.isCancelled()) ||
					    (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							Audio487750_PlaylistManager.setCurrentPlaylist(result);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						// This covers STALE, NOT_FOUND and ERROR_LOADING, which also stands for a
						// stopped loader. The status extra tells these cases apart.
						Intent localIntent = new Intent();
						// The status set inside loadPlaylist is passed along as the extra.
						localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {  // No filename was specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = Audio487750_PlaylistManager.getCurrentPlaylist();
				if (source != null) {
					String originalId = source.id;
					Playlist target = null;
					// All four extras must name string-array resources; a missing one yields 0,
					// which is not a valid resource id, so getStringArray throws
					// Resources.NotFoundException.
					int fileUrlsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(filename) &&
					    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					// A cancel that arrived before this request leaves before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source's id and owner class name here;
							// creator, annotation, info and image are copied from the source
							// before expanding.
							expander = new Playlist.PlaylistExpander(source.id, source.ownerClassName);
							if (expander != null) {
								String[] files = resources.getStringArray(fileUrlsId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.creator = source.creator;
								expander.annotation = source.annotation;
								expander.info = source.info;
								expander.image = source.image;
								target = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander is reported as
					// cancelled even if it produced a target.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (target != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the source playlist, not the expanded target.
						AudioService.onPlaylistExpanded(source);
							// Announce the expanded playlist
						if (target != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one before the broadcast,
							// and it is also what a later ACTION_SAVE writes.
							Audio487750_PlaylistManager.setCurrentPlaylist(target);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, target.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the broadcast, moving
							// the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(target, filename);
						}
					} else {  // Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {  // There's no playlist to be expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no source there is no playlist id, so the error carries only the
					// status.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever the last load or expansion stored, which may be null, and
				// savePlaylist then reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {  // Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may still be busy; the fields are
				// volatile so the worker sees the change.
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// With the service stopping, onDestroy runs its own cancellation of the loader and
				// the expander.
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass, which queues it for onHandleIntent,
		// where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

//////////////////////////////////////////
	// Constants
	//

	private static final String ACTION_PREFIX;
	public static final String ACTION_LOAD;
	public static final String ACTION_EXPAND;
	public static final String ACTION_SAVE;
	public static final String ACTION_CANCEL;
	public static final String ACTION_BROADCAST_ERROR;
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED;
	public static final String EXTRA_FILES_RES_ID;
	public static final String EXTRA_TITLES_RES_ID;
	public static final String EXTRA_DESCRIPTIONS_RES_ID;
	public static final String EXTRA_TRACK_TYPES_RES_ID;
	public static final String EXTRA_SAVE_AFTER_EXPANDING;
	public static final String EXTRA_FILENAME;
	public static final String EXTRA_MAX_AGE_MILLISECS;
	public static final String EXTRA_STATUS;
	public static final String EXTRA_PLAYLIST_ID;
	/**
	 * Used as the name of the shared preferences file that holds the status.
	 */
	private static final String PACKAGE_NAME = "com.evvimex.ojokolokolo.Audio487750.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, one day; the product fits in an int before it is widened
	 * to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED;
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED;
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED;

	static {
		// The action names are built from the same prefix that getActionPrefix returns, so callers
		// can rebuild them from that method.
		ACTION_PREFIX = Audio487750_PlaylistManager.getActionPrefix();
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
		ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		// Extras use a prefix without the activity's name
		EXTRA_FILES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = "com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		EXTRA_FILENAME = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME";
		EXTRA_MAX_AGE_MILLISECS = "com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS";
		EXTRA_STATUS = "com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS";
		EXTRA_PLAYLIST_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID";
	}

//////////////////////////////////////////
	// Getters & setters
	//

	public static String getActionPrefix() {
		return "com.evvimex.ojokolokolo.Audio487750.PlaylistManager.";
	}
}
