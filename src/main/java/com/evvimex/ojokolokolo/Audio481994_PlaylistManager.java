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
 * A service that loads, expands and saves playlists in the background. For 
 * loading, pass the filename of the playlist. For expanding, pass the 
 * resource ids of the arrays holding the files, titles, descriptions and 
 * track types that are added to the current playlist. The results are 
 * reported through local broadcasts, and the last status is also kept in the
 * shared preferences so it can be queried later.
 */
public class Audio481994_PlaylistManager extends IntentService {
	
	// Prefix of the actions and broadcasts handled and sent by this service.
	public static String getActionPrefix() {
		// Action and broadcast names use this prefix, which differs from EXTRA_PREFIX, so senders
		// and receivers must build names from these constants rather than literal strings.
		return "com.evvimex.ojokolokolo.Audio481994.PlaylistManager.";
	}
	
	// Prefix of the extras passed with the intents and broadcasts.
	private static final String EXTRA_PREFIX = 
			"com.evvimex.ojokolokolo.PlaylistManager.";
	/**
	 * A separate preferences file holding only the last status, written by setStatus and read by
	 * the static getStatus.
	 */
	private static final String PREFERENCES_NAME = 
			"com.evvimex.ojokolokolo.Audio481994.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";					
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";				
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";					
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";				
	static final String EXTRA_FILENAME =									
			EXTRA_PREFIX + "extra.FILENAME";										
	static final String EXTRA_FILES_RES_ID =								
			EXTRA_PREFIX + "extra.FILES_RES_ID";									
	static final String EXTRA_TITLES_RES_ID =								
			EXTRA_PREFIX + "extra.TITLES_RES_ID";									
	static final String EXTRA_DESCRIPTIONS_RES_ID =							
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";							
	static final String EXTRA_TRACK_TYPES_RES_ID =							
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";							
	static final String EXTRA_SAVE_AFTER_EXPANDING =						
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";							
	static final String EXTRA_MAX_AGE_MILLISECS =							
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";								
	static final String BROADCAST_PLAYLIST_LOADED =							
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";							
	static final String BROADCAST_PLAYLIST_NOT_LOADED =						
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";						
	static final String BROADCAST_PLAYLIST_EXPANDED =						
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";							
	static final String BROADCAST_PLAYLIST_SAVED =							
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";							
	static final String BROADCAST_ERROR =									
			getActionPrefix() + "broadcast.ERROR";										
	static final String EXTRA_STATUS =										
			EXTRA_PREFIX + "extra.STATUS";										
	static final String EXTRA_PLAYLIST_ID =									
			EXTRA_PREFIX + "extra.PLAYLIST_ID";									
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int, so the product is exact before
	 * widening to long. Used only when a load intent carries no max age.
	 */
	private static long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;			
	/**
	 * Static so it outlives each service instance, since each queued intent may be handled by a
	 * new instance. Replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;							
	
	private LocalBroadcastManager broadcaster = null;										
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;	
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;									
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;					
	
	public Audio481994_PlaylistManager() {
		super("Audio481994_PlaylistManager");
	}
	
	/**
	 * Helper method to create a basic intent for loading a playlist. 
	 * Sets the playlist filename to the value specified, and the max age
	 * to 0 so the age of the saved playlist is not checked. If you want to 
	 * use the default max age (24 hours), call the 
	 * Context.startService(Intent) method yourself after you create the 
	 * intent with the filename.
	 * @param context		The context to create the intent for.
	 * @param filename		The filename to include in the intent.
	 * @return				The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				Audio481994_PlaylistManager.ACTION_LOAD, null, 
				context, com.evvimex.ojokolokolo.Audio481994_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Override the default max age to 0 so the playlist is used no 
		// matter how old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
	/**
	 * A helper method to allocate a playlist loader and load the playlist 
	 * with it.
	 * @param name				The name to use to load the playlist.
	 * @param maxAgeMillisecs	The maximum age of the playlist in milliseconds.
	 * @return					The loaded playlist.
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
		// Kept in the field so onStartCommand and onDestroy can cancel it. Every load or save
		// replaces it.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;  
        if (playlistLoader != null) {
            try {
            	// Save the current date/time before loading the playlist.
            	long now = System.currentTimeMillis();
                // Load the named playlist.
           		playlistLoader.load(this, name);  
           		// Only use the loaded playlist if the loader reports neither
           		// of these states.
           		if (!playlistLoader.isCancelled() && 
           				!playlistLoader.hasFailed()) {
	                // Example: now = 100,000 and cacheExpiryDateMillisecs = 40,000 give an age of
	                // 60,000. With a max age of 50,000 the playlist is STALE. With a max age of 0
	                // it is never stale.
	                long playlistAgeMillisecs = 
	                		now - playlistLoader.timestamp;
	                // If a max age is specified (i.e. > 0) and the loaded 
	                // playlist is older than this age, or the playlist age is 
	                // invalid (i.e. < 0), report it as stale.
	            	if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 ||  
	            			playlistAgeMillisecs > maxAgeMillisecs)) {
	            		// No broadcast is sent here; the caller sees null and sends
	            		// PLAYLIST_NOT_LOADED with the STALE status.
	            		setStatus(PlaylistManagerStatus.STALE);
	            		return null;
	            	}
	                // Extract the playlist and save it as the result.
	                result = playlistLoader.readPlaylist(this);  
	                // Report the successful loading of playlist.
	                setStatus(PlaylistManagerStatus.FRESH);
	                // Hand the loaded playlist to the audio service.
	                com.evvimex.ojokolokolo.AudioService.onPlaylistLoaded(result);
           		} else if (playlistLoader.hasFailed()) {
           			setStatus(PlaylistManagerStatus.ERROR_LOADING);
           		}
            } catch (FileNotFoundException e) {
                // The result stays null, so the caller's NOT_LOADED broadcast carries NOT_FOUND.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for any name
	 * that is not an enum constant, so stored names must match PlaylistManagerStatus.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			result = PlaylistManagerStatus.valueOf(preferences.getString(
					PREFERENCE_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A helper method to save the current playlist with a filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING. A null filename is left out of the
        // error broadcast.
        if (playlist == null || 
        		filename == null || "".equals(filename)) {
    		setStatus(PlaylistManagerStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        } else {
           	// Save the playlist with the filename.
    		setStatus(PlaylistManagerStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so the save is not
            // cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
        		return;
            }
            try {
            	playlistLoader.save(this, filename);
                // Report playlist has been saved
                setStatus(PlaylistManagerStatus.SAVED);
                // Broadcast playlist has been successfully saved.
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                // broadcaster is set in onCreate, so this must not run before the service is
                // created.
                broadcaster.sendBroadcast(savedIntent);
            } catch (IOException e) {
            	e.printStackTrace();
        		setStatus(PlaylistManagerStatus.ERROR_SAVING);
        		broadcastError(filename, null);
            }
        }
	}
	
	/**
	 * The field feeds broadcastError and onDestroy. commit() writes synchronously, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		// Also persist the status so it can be queried by other components
		// after the intent has been handled.
		SharedPreferences preferences = 
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current status field, so setStatus must be called before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status, not live service state, so they report whatever was stored
	 * last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return (status == PlaylistManagerStatus.LOADING 
				|| status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return (status == PlaylistManagerStatus.SAVING 
				|| status == PlaylistManagerStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this service sends goes through this local-only manager.
		broadcaster = LocalBroadcastManager.getInstance(this);				
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is allowed to finish. An expansion is cancelled in any state.
		if (this.status != PlaylistManagerStatus.SAVING) {		
	        if (playlistLoader != null 
	        		&& (playlistLoader.isRunning() ||
	        				playlistLoader.isPending())) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
		}
		if (playlistExpander != null 
				&& (playlistExpander.isRunning() || 
						playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(
	 * 		android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			// Load action - this loads the playlist saved with the filename
			// passed in.
			if (ACTION_LOAD.equals(action)) {		
				// Persisted first, so isLoadingOrExpanding is true for the whole load, including
				// the filename check.
				setStatus(PlaylistManagerStatus.LOADING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Set the max age of the saved playlist to read - an older 
				// playlist is reported as stale. A max age of 0 disables 
				// this check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						TWENTY_FOUR_HOURS);
				// Handle any invalid playlist filename passed in.
		        if (FILENAME == null || "".equals(FILENAME)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
		        } else {
					Playlist playlist = 
							loadPlaylist(FILENAME, maxAgeMillisecs);
					// If not cancelled, report success/failure.
					if (!cancelled && 
							(playlistLoader == null || 
									!playlistLoader.isCancelled()) &&
							(playlistExpander == null || 
									!playlistExpander.isCancelled())) {
						if (playlist != null) {
			        		// Playlist was successfully loaded in to memory.
					        // Broadcast playlist has been successfully loaded.
							if (playlist != null) {
				                Intent loadedIntent = new Intent();
				                loadedIntent.setAction(
				                		BROADCAST_PLAYLIST_LOADED);
				                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // The loaded playlist becomes current only when the LOADED
				                // broadcast is sent.
				                currentPlaylist = playlist;
				                loadedIntent.putExtra(EXTRA_FILENAME, FILENAME);
				                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
				                		playlist.id);
				                broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
			        		// Playlist was unable to be loaded into memory.
					        // Broadcast playlist has not been successfully loaded.
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart through
			                // this status.
			                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			                broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
			                broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					}
		        }
			} else
			// Expand action - expands the current playlist with the files,
			// titles, descriptions and track types from the given resources.
			if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A snapshot of the static field, so expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist rootPlaylist = currentPlaylist;
				if (rootPlaylist != null) {
					// Extract the playlist id.
					playlistId = rootPlaylist.id;
				} else {
					// Report error expanding is done and abort processing.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				// Extract the resource ids for files, titles, descriptions
				// and track types to add to the playlist.
				final int FILES_RES_ID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int TITLES_RES_ID = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int DESCRIPTIONS_RES_ID = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int TRACK_TYPES_RES_ID = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still follows the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean SAVE_AFTER_EXPANDING = 
						"".equals(FILENAME) ? false : 
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
	        		playlistId = rootPlaylist.id;
	        		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				} else
				if (rootPlaylist != null) {
					// Get resources so we can get the arrays and then expand
					// the current playlist.
					android.content.res.Resources resources = 
							getResources();
					if (resources != null) {
						// Create the playlist expander.
						playlistExpander = 
								new Playlist.PlaylistExpander(rootPlaylist.id, 
										rootPlaylist.ownerClassName);
						if (playlistExpander != null) {
							// Extract the files, titles, descriptions 
							// and track types from the resources corresponding 
							// to the res ids passed in.
							final String[] FILES = 
									resources.getStringArray(FILES_RES_ID);
							final String[] TITLES = 
									resources.getStringArray(TITLES_RES_ID);
							final String[] DESCRIPTIONS = 
									resources.getStringArray(
											DESCRIPTIONS_RES_ID);
							final String[] TRACK_TYPES = 
									resources.getStringArray(
											TRACK_TYPES_RES_ID);
							// Copy the details of the current playlist into
							// the expander.
							playlistExpander.title = rootPlaylist.title;
							playlistExpander.description = rootPlaylist.description;
							playlistExpander.author = rootPlaylist.author;
							playlistExpander.category = rootPlaylist.category;
							expandedPlaylist = 
									playlistExpander.expand(FILES, 
											TITLES, DESCRIPTIONS, TRACK_TYPES)
										.build();
						}
					}
				}
				// Checked after expand, so a cancel that arrives during expansion gives
				// CANCELLED_EXPANDING instead of EXPANDED.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}
				// If the playlist was expanded and returned, process 
				// success/failure.
				if (expandedPlaylist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// Notify the audio service about the playlist that was 
					// expanded.
					com.evvimex.ojokolokolo.AudioService.onPlaylistExpanded(rootPlaylist);
					// Broadcast the playlist has been successfully expanded.
					if (expandedPlaylist != null) {
		                Intent expandedIntent = new Intent();
		                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Replaced before any save, so a later ACTION_SAVE writes the expanded
		                // playlist.
		                currentPlaylist = expandedPlaylist;
		                expandedIntent.putExtra(
		                		EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcaster.sendBroadcast(expandedIntent);
					}
			        // The status then moves from EXPANDED to SAVING, then to SAVED or
			        // ERROR_SAVING.
			        if (SAVE_AFTER_EXPANDING) {
			        	savePlaylist(expandedPlaylist, FILENAME);
			        } 
				} else {
					// Report error expanding is done.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING for a bad filename.
				setStatus(PlaylistManagerStatus.SAVING);				
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else
			if (ACTION_CANCEL.equals(action)) {		
        		// Nothing to do here - cancelling is handled in 
        		// onStartCommand.
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect even
	 * while an earlier intent is still being handled. The cancel intent is then queued and ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If a cancel request is received, stop loading the playlist 
		// currently loading, stop expanding and stop the whole service.
		if (intent != null &&  
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
	        if (playlistLoader != null) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Call self-stop method to signal the service to stop.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);					
	}
	
}
