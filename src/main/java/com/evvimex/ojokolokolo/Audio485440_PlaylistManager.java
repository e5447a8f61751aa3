/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled on the main thread in onStartCommand. The worker steps record
 * their progress through setStatus, which persists the status to SharedPreferences so the static
 * isExpanding, isLoadingOrExpanding and isSavingOrExpanding helpers can read it from any Context.
 * A successful load or expand stores its result in the static currentPlaylist, which later EXPAND
 * and SAVE requests use as their input, so those need a prior LOAD or setCurrentPlaylist. Outcomes
 * go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED,
 * PLAYLIST_NOT_LOADED, or ERROR carrying the final status.
 */
package com.evvimex.ojokolokolo;

import static com.evvimex.ojokolokolo.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485440_PlaylistManager extends IntentService
{

	/* -----------------------------------------------------------------------*/
	/* ---- Properties ----*/
	/* -----------------------------------------------------------------------*/
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; the main thread sets cancelled and cancels the
	 * current loader or expander so the worker can notice it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/* -----------------------------------------------------------------------*/
	/* ---- Constructors ----*/
	/* -----------------------------------------------------------------------*/
	public Audio485440_PlaylistManager()
	{
		super("Audio485440_PlaylistManager");
	}

	/* -----------------------------------------------------------------------*/
	/* ---- Helper Methods ----*/
	/* -----------------------------------------------------------------------*/
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The max age is set to 0 here, which makes loadPlaylist skip the staleness check; an
		// intent without this extra gets the 86400000 ms (24 hour) default in onHandleIntent
		// instead.
		final Intent intent = new Intent("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.LOAD", null, //$NON-NLS-1$
				context, Audio485440_PlaylistManager.class);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //$NON-NLS-1$
		return intent;
	}

	/**
	 * Returns the read playlist only after a load that neither failed nor was cancelled and that
	 * passed the age check; the stale, failed and missing-file cases return null with the reason
	 * in status, and a cancel returns null with LOADING left unchanged for onHandleIntent to
	 * report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (null != loader)
		{
			try
			{
				// now is taken before load, so the age is measured from when loading began; e.g.
				// with maxAge 86400000 and loader.timestamp 90000000 ms before now, lastAccess is
				// 90000000 > maxAge, so the status becomes STALE and null is returned. A negative
				// age, a timestamp after now, counts as stale too.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled())
				{
					if (maxAge > 0)
					{
						final long lastAccess = now - loader.timestamp;
						if (lastAccess < 0 || lastAccess > maxAge)
						{
							setStatus(STALE);
							return playlist;
						}
					}
					playlist = loader.readPlaylist(this);

					// FRESH is persisted before AudioService is told, so a status read during that
					// call already sees FRESH.
					setStatus(FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.evvimex.ojokolokolo.Audio485440.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) //$NON-NLS-1$
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name())); //$NON-NLS-1$
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.evvimex.ojokolokolo.Audio485440.PlaylistManager."; //$NON-NLS-1$
	}

	static void setCurrentPlaylist(final Playlist value)
	{
		currentPlaylist = value;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end at
	 * ERROR_SAVING plus an ERROR broadcast with the filename; on success it sends PLAYLIST_SAVED
	 * and returns early so that error path is skipped.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename)) //$NON-NLS-1$
		{
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns getStatus sees the new value; the field
	 * copy is what broadcastError and onDestroy read.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.evvimex.ojokolokolo.Audio485440.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failing status before
	 * calling this; filename and playlistId are added only when non-null, so receivers must treat
	 * both extras as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
		if (null != filename)
			broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		if (null != playlistId)
			broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID", playlistId); //$NON-NLS-1$
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this checks the persisted status, not the running service, so it
	 * reflects whatever setStatus wrote last.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/* -----------------------------------------------------------------------*/
	/* ---- Event Handlers ----*/
	/* -----------------------------------------------------------------------*/
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is left alone; otherwise a running or pending load is marked
		// CANCELLED and an active expansion is cancelled, so both see the cancel when the service
		// is torn down.
		if (status != SAVING && null != loader && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (null != expander && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.LOAD".equals(action)) //$NON-NLS-1$
			{
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
				// true for the whole request, including the empty-filename case that ends at
				// ERROR_LOADING.
				setStatus(LOADING);
				final String filename = intent
						.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				final long maxAge = intent.getLongExtra(
						"com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); //$NON-NLS-1$
				if (null != filename && !"".equals(filename)) //$NON-NLS-1$
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancelled load is reported as CANCELLED_LOADING here; a failed one goes out
					// through the NOT_LOADED broadcast.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander
							.isCancelled()))
					{
						// The cancel checks come first, so a load cancelled through onStartCommand
						// reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist)
					{
						if (null != playlist)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist gets the playlist named by
							// PLAYLIST_ID.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
							broadcastIntent.putExtra(
									"com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without a cancel; the STATUS
						// extra carries the reason set there, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
						broadcastIntent.putExtra(
								"com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.EXPAND".equals(action)) //$NON-NLS-1$
			{
				setStatus(EXPANDING);
				// The static playlist is read once, so the rest of the expansion works on one
				// instance even if setCurrentPlaylist runs meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				if (null != basePlaylist)
				{
					final String baseId = basePlaylist.id;
					Playlist expandedPlaylist = null;
					// The four string-array resource ids default to 0 when an extra is missing, so
					// the EXPAND intent has to supply each of them for getStringArray below.
					final int filesId = intent
							.getIntExtra(
									"com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
					final int titlesId = intent.getIntExtra(
							"com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
					final int descriptionsId = intent
							.getIntExtra(
									"com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
					final int trackTypesId = intent
							.getIntExtra(
									"com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$
					final String filename = intent
							.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
					// An empty filename turns saving off but a missing one does not:
					// !"".equals(null) is true, so with SAVE_AFTER_EXPANDING set, savePlaylist
					// gets null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra( //$NON-NLS-1$
							"com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$
					// Checked before any work so an earlier cancel skips the expansion; the
					// CANCELLED_EXPANDING it sets lets the check after expansion avoid a second
					// ERROR broadcast.
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (null != basePlaylist)
					{
						final Resources resources = getResources();
						if (null != resources)
						{
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.ownerClassName);
							if (null != expander)
							{
								final String[] names = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources
										.getStringArray(descriptionsId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesId);

								// The expander starts from the base playlist's four lists before
								// expand is given the arrays read from resources; build then
								// yields the new playlist.
								expander.files = basePlaylist.files;
								expander.descriptions = basePlaylist.descriptions;
								expander.titles = basePlaylist.titles;
								expander.trackTypes = basePlaylist.trackTypes;

								expandedPlaylist = expander.expand(names, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived during expansion; a result already built is
					// dropped and currentPlaylist stays the base playlist.
					if (cancelled || (null != expander && expander.isCancelled()))
					{
						if (status != CANCELLED_EXPANDING)
						{
							setStatus(CANCELLED_EXPANDING);
							broadcastError(null, baseId);
						}
					}
					else if (null != expandedPlaylist)
					{
						setStatus(EXPANDED);

						AudioService.onPlaylistExpanded(basePlaylist);
						if (null != expandedPlaylist)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, currentPlaylist is swapped before the broadcast so
							// receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); //$NON-NLS-1$
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the PLAYLIST_EXPANDED broadcast and moves the
						// persisted status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor playlist id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.SAVE".equals(action)) //$NON-NLS-1$
			{
				// SAVE works on whatever currentPlaylist holds, so a SAVE before any load, expand
				// or setCurrentPlaylist ends in ERROR_SAVING because the playlist is null.
				setStatus(SAVING);
				final String filename = intent
						.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.CANCEL".equals(action)) //$NON-NLS-1$
			{
				// Do nothing; it is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent takes intents one by one, so CANCEL is acted on here to reach a load
			// or expansion already running on the worker thread. The cancelled flag is not cleared
			// anywhere in this class.
			if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.CANCEL".equals(action)) //$NON-NLS-1$
			{
				cancelled = true;
				if (null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander)
					expander.cancel();
				// stopSelf ends the service, and onDestroy then runs its own cancel checks on the
				// loader and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, which queues it for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);

	}
}
