/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts and a status persisted in shared preferences. onHandleIntent
 * dispatches on the intent action: load reads a file through a PlaylistLoader and checks its age,
 * expand builds a new playlist from four string-array resources through a PlaylistExpander and may
 * then save it, and save writes the static current playlist. Cancelling runs in onStartCommand on
 * the calling thread, setting a flag, cancelling the active loader or expander and stopping the
 * service. The static current playlist outlives service instances and is replaced after a
 * successful load or expand, while the static status queries read the persisted status, so they
 * need no running instance.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio481988_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives this service instance and is shared with getCurrentPlaylist,
	 * setCurrentPlaylist and the load, expand and save paths.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; volatile because setStatus writes it on the worker
	 * thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread; the same field
	 * holds the loader for loading and for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL and never reset here, so later load and expand requests handled by
	 * this same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio481988_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so a playlist loaded this way is
		// accepted however old its file is, unlike the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio481988_PlaylistManager()
	{
		// The name passed to the superclass names the worker thread.
		super("Audio481988_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Note: Saving should not be cancelled!

		if (status != PlaylistStatus.SAVING)
		{
			// Only a pending or running load is marked cancelled; while the status is SAVING the
			// shared playlistLoader field holds the saving loader, which is left alone.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @return The prefix of this service's actions and broadcasts.
	 */
	public static String getPrefix()
	{
		return "com.evvimex.ojokolokolo.Audio481988.PlaylistManager.";
	}

	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	/**
	 * Action to save the current playlist to the file named in {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	/**
	 * Action to expand the current playlist.
	 */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	/**
	 * Action to cancel (stop) loading or expanding.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Extra holding the playlist's filename.
	 */
	private static final String EXTRA_FILENAME = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for loading: the maximum age of the saved playlist in milliseconds.
	 * Defaults to one day.
	 * <p/>
	 * 0 means never too old.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for expanding: resource ID of a string array.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for expanding: resource ID of a string array.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for expanding: resource ID of a string array.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for expanding: resource ID of a string array.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for broadcast notifications: the ID of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra for expanding. If this is set to <code>true</code>, the expanded playlist
	 * will be saved using a filename supplied in the Intent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra for broadcast notifications.
	 */
	private static final String EXTRA_STATUS = "com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast notifications.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing has been stored yet; the stored string must be a
		// PlaylistStatus constant name, since valueOf throws IllegalArgumentException otherwise.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.evvimex.ojokolokolo.Audio481988.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the status and stores it in the shared preferences.
	 *
	 * @param status status to set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first so broadcasts built after this call carry the new status;
		// commit writes synchronously, so getStatus called elsewhere sees the value once this
		// returns.
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences(
			"com.evvimex.ojokolokolo.Audio481988.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Helper method to broadcast an error.
	 */
	private void broadcastError(String filename, String expandingPlaylistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		// Carries the current status field, so callers set the specific error or cancel status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (expandingPlaylistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistID);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The one-day default, 86,400,000 ms, applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist playlist = null;

				// A missing or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading finishes, so a cancel arriving mid-load discards even a
				// successful result and the current playlist is not replaced; a cancelled expander
				// from an earlier request also counts.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// Replaced only after a load that returned a playlist and was not
						// cancelled.
						currentPlaylist = playlist;

						if (filename != null)
						{
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						}

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else if (playlist == null)
				{
					// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
					// or ERROR_LOADING, also when the loader failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());

					if (filename != null)
					{
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					}

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();
				String expandingPlaylistID = null;

				if (currentPlaylist != null)
				{
					// Captured early so every later error broadcast can name the playlist being
					// expanded.
					expandingPlaylistID = currentPlaylist.id;
					// Missing extras default to resource ID 0.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any expander is built, so a request queued after a cancel
					// does no work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							final Resources resourcesObj = getResources();

							if (resourcesObj != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.ownerClassName);

								if (playlistExpander != null)
								{
									final String[] filesList = resourcesObj.getStringArray(filesResID);
									final String[] titlesList = resourcesObj.getStringArray(titlesResID);
									final String[] descriptionsList = resourcesObj.getStringArray(descriptionsResID);
									final String[] trackTypesList = resourcesObj.getStringArray(trackTypesResID);
									// The expander takes over the settings, flags, mode and
									// options of the current playlist before expanding.
									playlistExpander.settings = currentPlaylist.settings;
									playlistExpander.flags = currentPlaylist.flags;
									playlistExpander.mode = currentPlaylist.mode;
									playlistExpander.options = currentPlaylist.options;

									// The four arrays are passed in the order files, titles,
									// descriptions, track types.
									expandedPlaylist = playlistExpander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards the
					// built playlist and leaves the current playlist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistID);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expansion; the
						// static field is replaced only below.
						AudioService.onPlaylistExpanded(currentPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistID);
						return;
					}

					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// The local variable shadows the static field, so the class name is needed
						// to assign the field.
						Audio481988_PlaylistManager.currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, so receivers see the expansion
					// first and the save result afterwards.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand; the error broadcast
					// carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves the static current playlist to the filename from the intent; savePlaylist
				// reports ERROR_SAVING when either is missing.
				savePlaylist(Audio481988_PlaylistManager.this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handle cancel before the service runs so we stop quickly.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while the worker may still be inside onHandleIntent, so a cancel
		// takes effect at once instead of queuing behind pending work.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// The running onHandleIntent is not interrupted; it ends when the loader or
				// expander notices the cancellation.
				stopSelf();
			}
		}

		// The superclass still queues every intent, including the cancel, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so a service that stopped while expanding still reports
		// EXPANDING until a later setStatus.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return The current playlist, which may be active or saved.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param playlist Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that a later save or expand will use.
		currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A failed load is marked here; a cancelled one keeps LOADING, and onHandleIntent
				// turns it into CANCELLED_LOADING.
				if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					return playlist;
				}

				// For example, timestamp 1,000 and now 90,001,000 give an age of 90,000,000, which
				// exceeds 86,400,000 and marks the file STALE; a timestamp later than now gives a
				// negative age, also STALE.
				long age = now - playlistLoader.timestamp;

				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// The playlist is read only when the file is fresh enough, so a stale file
					// returns null.
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field; onDestroy spares it only while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
					// Returns to skip the error path, so reaching the code below means the save
					// threw.
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
