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
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread. The
 * status is kept both in a field and in shared preferences, so other components can read it
 * through the static helpers. CANCEL is acted on in onStartCommand on the main thread, because a
 * queued intent would only reach onHandleIntent after the current job ends.
 */
public class Audio485438_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance. It is null until a load or expand succeeds,
	 * and EXPAND reports ERROR_EXPANDING while it is null.
	 */
	private static Playlist loadedPlaylist;
	
	// Sends local broadcasts about the playlist status.
	private LocalBroadcastManager broadcastManager;
	
	// Current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile because these are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader; 
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never cleared, so once set, every later LOAD or EXPAND handled by this instance reports as
     * cancelled.
     */
    private volatile boolean cancelled;

    // Default constructor needed by Android.
	public Audio485438_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio485438_PlaylistManager");
	}
	
	// Gets the prefix of the actions and broadcasts.
	public static String getPrefix() {
		return "com.evvimex.ojokolokolo.Audio485438.PlaylistManager.";
	}
	
	// Creates an intent that will start this service to load the given filename.
	static Intent createLoadIntent(Context context, String filename) {
		// The action string must match the LOAD check in onHandleIntent.
		Intent intent = new Intent("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.LOAD", null, context, Audio485438_PlaylistManager.class);
		
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename);
		
		// A maximum age of 0 means the playlist is loaded whatever its age.
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	// Gets the current status of the playlist manager.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Default to reporting unknown.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get status from shared preferences.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.evvimex.ojokolokolo.Audio485438.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
		// constant, for example after a constant is renamed.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	// Returns true if we're already expanding.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio485438_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if we're already loading.
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio485438_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if we're already saving.
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio485438_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Gets the currently loaded playlist.
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	// Sets the currently loaded playlist.
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// Cancels any work still in progress when the service is destroyed.
	@Override
	public void onDestroy() {	
		// A loader is not cancelled while status is SAVING, so a save in progress is left to
		// finish writing.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Loads the specified playlist and returns it.
	// If maxAgeMilliseconds is positive and the saved playlist is older than that,
	// null will be returned.
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Attempt to load the playlist.
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// timeDiff holds the current time until the load finishes, then becomes the age.
				// Example: now 1,000,000 and timestamp 400,000 give an age of 600,000 ms. A
				// negative age, from a timestamp in the future, also counts as stale.
				long timeDiff = System.currentTimeMillis();
				
				loader.load(this, filename);
				// On cancel, pl stays null; a failure without an exception sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					timeDiff = timeDiff - loader.timestamp;
					
					// If the playlist is older than the allowed age, report it as stale
					// and return null.
					if (maxAgeMilliseconds > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					
					// Carry on and load the playlist.
					} else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before loadedPlaylist is set and before the LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	// Saves the specified playlist to the file with the given name.
	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty filename skips straight to the ERROR_SAVING broadcast.
		if (pl != null && filename != null && !"".equals(filename)) {
			
			// Indicate we're saving the playlist.
			setStatus(PlaylistStatus.SAVING);
			
			// Create a new playlist loader for the playlist.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// Broadcast that the playlist was saved.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename);
	                broadcastManager.sendBroadcast(broadcastIntent);
	                
	                // Only an exception-free save returns here and skips the error broadcast.
	                return;
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
		
		// Broadcast that there was an error saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	// Updates the status of the service.
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.evvimex.ojokolokolo.Audio485438.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcasts an error message.
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is reported, so setStatus must be called before this.
        broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        	broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename);
        
        if (playlistId != null)
        	broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Service handler.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.LOAD".equals(action)) {
				
				// Indicate we're loading.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 24 h = 86,400,000 ms. Zero or negative
				// disables the age check, as createLoadIntent does.
				long maxAgeMilliseconds = intent.getLongExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Make sure we weren't asked to cancel while loading.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						
						// Cancellation wins over a successful load; the result is dropped and
						// loadedPlaylist is not replaced.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						if (pl != null) {
							// Broadcast that the playlist was successfully loaded.
			                if (pl != null) {
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    loadedPlaylist = pl;
			                    broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename);
			                    broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			                    broadcastManager.sendBroadcast(broadcastIntent);
			                }
						} else {
							// Broadcast that the playlist failed to load.
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // This holds whatever loadPlaylist left: STALE, NOT_FOUND,
			                // or ERROR_LOADING.
			                broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS", status.name());
			                broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename);
			                broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Broadcast that the playlist failed to load.
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
				}
					
			} else if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.EXPAND".equals(action)) {

				// Indicate we're expanding.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Snapshot of the static, so a later setLoadedPlaylist does not change the input
				// mid-expansion.
				Playlist inputPlaylist = loadedPlaylist;
				
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					
					// Get the resources.
					int filesResId = intent.getIntExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// There are two ways to be cancelled: we're asked to cancel while waiting to start expanding, or we're asked to cancel
					// while actually in the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancelled before any expander was created, so only the playlist id is
						// reported.
						broadcastError(null, inputPlaylist.id);
						return;
						
					} else if (inputPlaylist != null) {
						// Get resource strings.
						Resources res = getResources();
						if (res != null) {
							// Assigned before addTracks runs, so onStartCommand or onDestroy can
							// cancel it mid-run.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.ownerClassName);
							if (expander != null) {
								String[] filesResources = res.getStringArray(filesResId);
								String[] titlesResources = res.getStringArray(titlesResId);
								String[] descriptionsResources = res.getStringArray(descriptionsResId);
								String[] trackTypesResources = res.getStringArray(trackTypesResId);
								
								// Copy the input playlist's properties to the expander.
								expander.description = inputPlaylist.description;
								expander.author = inputPlaylist.author;
								expander.artwork = inputPlaylist.artwork;
								expander.version = inputPlaylist.version;
								
								expandedPlaylist = expander.expand(filesResources, titlesResources, descriptionsResources, trackTypesResources).build();
							}
						}
					}
					
					// Make sure we weren't asked to cancel while expanding.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the input playlist, before loadedPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(inputPlaylist);
							
	                        // Broadcast that the playlist was successfully expanded.
	                        if (expandedPlaylist != null) {
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            loadedPlaylist = expandedPlaylist;
	                            broadcastIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                            broadcastManager.sendBroadcast(broadcastIntent);
	                        }

	                        // If we should save the playlist now, do so.
							if (shouldSave)
								savePlaylist(expandedPlaylist, filename);
						} else {
							// Broadcast that expanding failed.
			                setStatus(PlaylistStatus.ERROR_EXPANDING);
			                broadcastError(null, playlistId);
						}
					}
				} else {
					// Broadcast that expanding failed.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
				}
				
			} else if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a null loadedPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so cancel flags take effect
		// during the current job. CANCEL is still queued afterwards and does nothing there.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true; 
				
				// Cancel any system calls in progress.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stop the service.
				stopSelf();
			}
		}
		
		// Call through to super() to start up the service.
		return super.onStartCommand(intent, flags, startId);
	}
}
