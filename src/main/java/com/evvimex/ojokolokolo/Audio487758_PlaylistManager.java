package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves {@link Playlist}s.
 * All requests are made through intents handled by {@link #onHandleIntent(Intent)}.
 * The following intents, with required parameters as shown, may be passed:
 * 
<ul>
<li> {@link #ACTION_CANCEL}: Cancels any {@link Playlist} currently being loaded
or expanded.</li> <li> {@link #ACTION_LOAD}: Loads the {@link Playlist} stored in the
file indicated by {@link #EXTRA_FILENAME}. The optional {@link #EXTRA_MAX_AGE_MILLISECS}
parameter indicates how old the file is allowed to be in order to be loaded</li>
<li> {@link #ACTION_EXPAND}: Expands the current playlist into full set of tracks.
{@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
and {@link #EXTRA_TRACK_TYPES_RES_ID} are all required and must point to string array
resources. An optional {@link #EXTRA_FILENAME} names the file the expanded playlist
is saved to when {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.</li>
<li> {@link #ACTION_SAVE}: Saves the current playlist to the file 
 * specified by {@link #EXTRA_FILENAME}.</li></ul>
 */
public class Audio487758_PlaylistManager extends IntentService
{

	// The action prefix for PlaylistManager intents.  All PlaylistManager non-broadcast
	// actions must start with this prefix.
    private static final String ACTION_PREFIX = "com.evvimex.ojokolokolo.Audio487758.PlaylistManager.";
	
	// The key used for the shared preferences that PlaylistManager maintains.
    private static final String PREFERENCE_KEY = "com.evvimex.ojokolokolo.Audio487758.PlaylistManager";
	
	//broadcast messages to notify client of completion events
    // Broadcast action and extras for when a playlist is successfully loaded.
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// Broadcast action and extras for when a playlist is NOT successfully loaded.
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast action and extras for when a playlist is successfully expanded.
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Broadcast action and extras for when a playlist is successfully saved.
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Broadcast action and extras for when an action fails.
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
//  Extras to be used with the ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND intents and the broadcasts. 
    /**
     * Extra for broadcast messages. Used to indicate the "current" PlaylistManager status.
     * Should be a "name" string that corresponds with one of the {@link PlaylistStatus} enumerations.
     */
    private static final String EXTRA_STATUS = "com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS";
    /**
     * Carried by load, save and expand requests and by the loaded, saved and error broadcasts;
     * load and save treat null or "" as an error.
     */
    private static final String EXTRA_FILENAME = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME";
    /**
     * Added to the loaded and expanded broadcasts, and to error broadcasts only when a playlist id
     * is known.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.PLAYLIST_ID";
//  Extra to be used with ACTION_LOAD.
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS";
//  Extras to be used with ACTION_EXPAND.
    private static final String EXTRA_FILES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     *  Optional: when specified, the file will be saved. Default is false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
//  Actions for requesting that PlaylistManager perform various actions.
    // As stated at the top of the class description, the following actions are supported.
    // Action for cancellation of an in-progress load/expand.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Action for requesting loading a playlist.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Action for requesting expansion of an existing playlist.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Action for requesting the current playlist be saved.
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Static, so the last loaded or expanded playlist stays in the process after this service is
     * destroyed and is shared by every instance.
     */
    private static Playlist currentPlaylist = null;
    
    //PlaylistLoader/PlaylistExpander fields
    //hold reference for cancellation state
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * reads and replaces these fields on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; the load and expand paths read it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every broadcast below depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

	//maintain status state after loading, expanding and saving completes
    //store both field and shared prefs, so outside classes can query status without binding
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
	// /////////////////////////////////////////////////////////////
	// Public constructors and methods
	// /////////////////////////////////////////////////////////////
    
	public Audio487758_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio487758_PlaylistManager");
    }
    
/**
* Creates a "load" {@link Intent} that gets the PlaylistManager to load a Playlist
* from a file, whatever the age of the file.
* @param context A valid context used to build the load {@link Intent}.
* @param filename the name of the file to load
*/
    static Intent createLoadIntent(Context context, String filename)
    {
		// Sends 0, meaning no age limit. The 24 hour default in onHandleIntent applies only when
		// this extra is absent.
		return new Intent(Audio487758_PlaylistManager.ACTION_LOAD, null, context, Audio487758_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    }

/**
 * Loads the file residing at {@code filename}. If {@code maxAgeMillis} is positive,
 * the file is only loaded if it is not older than {@code maxAgeMillis}.
 * @param filename the name of the file containing the desired playlist.
 * @param maxAgeMillis the maximum allowed age of the file, or 0 for no limit.
 * @return The {@link Playlist} residing at {@code filename}, or null if it was too old,
 * could not be loaded or the loading was cancelled.
 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before opening, so a cancel from onStartCommand or onDestroy can
        // reach this loader while it runs.
        loader = new Playlist.PlaylistLoader();
        if( loader != null )
        {
	    	try
			{
	        	// Taken before open, so the age is measured from when the load started.
	        	long currentTimeMillis = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	// A loader that was cancelled or failed without throwing skips this block, leaving
	        	// playlist null; a failure sets ERROR_LOADING.
	        	if( !loader.isCancelled() && !loader.hasFailed() )
	        	{
		        	// Example: with maxAgeMillis 86,400,000 (24 h), a file modified 25 h ago has
		        	// fileAge 90,000,000 and is STALE. A modification time in the future gives a
		        	// negative age, which is also STALE when a limit is set.
		        	long fileAge = currentTimeMillis - loader.timestamp;
		        	if( maxAgeMillis>0L && (fileAge<0L || fileAge>maxAgeMillis) )
		        	{
		        		setStatus(PlaylistStatus.STALE);
		    	        // No broadcast here; the caller sends PLAYLIST_NOT_LOADED carrying the
		    	        // STALE status.
		    	        return null;
		        	}
		        	//load the playlist
		        	playlist = loader.readPlaylist(this);

		       		// The status is stored before AudioService is notified, so it already reads
		       		// FRESH during that call.
		       		setStatus(PlaylistStatus.FRESH);
		            //inform the audio service about the loaded playlist
		            AudioService.onPlaylistLoaded(playlist);
		        }
	        	else if( loader.hasFailed() )
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
        	}
	    	catch( FileNotFoundException e )
			{
	        	// This catch must stay ahead of the IOException catch, because
	        	// FileNotFoundException is a subclass and would otherwise be absorbed there.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch( IOException e )
			{
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    
    /**
	 * Gets the current status of the {@link Audio487758_PlaylistManager}
	 * @param context
	 * @return {@link PlaylistStatus#UNKNOWN} if the status has not been previously set
	 * by a prior call to {@link #setStatus(PlaylistStatus)}.
	 */
    static PlaylistStatus getStatus(android.content.ContextWrapper context)
    {
    	PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The status lives here so other components can read it without
		// binding to the service.
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		if( settings != null && settings.contains("STATUS") )
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			thisStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return thisStatus;
    }

    /**
     * All actions and broadcasts start with this prefix, so callers can match on it.
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
    }
	
	private void savePlaylist(Playlist playlistToSave, String filenameToSave)
    {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING. The error
        // broadcast includes the filename only if it is non-null.
        if( playlistToSave == null || filenameToSave == null || "".equals(filenameToSave) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filenameToSave, null);
        	return;
        }
    	
    	// While SAVING is stored, onDestroy leaves the loader running.
    	setStatus(PlaylistStatus.SAVING);
    	
        // This replaces the loader field, so a cancel now targets the save loader.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if( loader == null )
        {
        	return;
        }
		try
		{
			loader.save(this, filenameToSave);
    		// Stored before the broadcast, so receivers that query getStatus see SAVED.
    		setStatus(PlaylistStatus.SAVED);
		    // Send a message to notify caller that the playlist was successfully saved.
		    Intent saveIntent = new Intent();
		    saveIntent.setAction(ACTION_PLAYLIST_SAVED);
		    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    saveIntent.putExtra(EXTRA_FILENAME, filenameToSave);
	        broadcastManager.sendBroadcast(saveIntent);
	        return;
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
        // Reached only after an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filenameToSave, null);
    }
	
	// Stores the current status of the PlaylistManager in memory and in the shared preferences.
    private void setStatus(PlaylistStatus status)
    {
    	// The field is updated first because broadcastError and the load-failure broadcast read
    	// it.
    	this.status = status;
		// write the current status
		SharedPreferences settings = this.getSharedPreferences(PREFERENCE_KEY, 0);
		if( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
    }
    
    /**
     * EXTRA_STATUS carries the status field, so callers must call setStatus before this. Null
     * arguments are left out of the intent.
     */
    private void broadcastError(String filenameToSave, String playlistId)
    {
	    // Send a message to notify caller that an error has occurred.
	    Intent errorIntent = new Intent();
	    errorIntent.setAction(ACTION_ERROR);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    errorIntent.putExtra(EXTRA_STATUS, status.name());
	    if( filenameToSave != null )
	    {
		    errorIntent.putExtra(EXTRA_FILENAME, filenameToSave);
	    }
	    if( playlistId != null )
	    {
		    errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
        broadcastManager.sendBroadcast(errorIntent);
    }
    

    
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Queries whether an expand action is currently running.
	 * @param context
	 * @return true if the stored status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(android.content.ContextWrapper context)
	{
		// Reads the stored status, so it reports the last value written, whether or not the
		// service is running.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Queries for the current status on any loading or expanding actions.
	 * @param context
	 * @return true if a load or expand action is currently running.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
	{
		PlaylistStatus thisStatus = getStatus(context);
		return thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * Queries for the current status on saving or expanding actions.
	 * @param context
	 * @return true if a save or expand action is currently running.
	 */
	static boolean isSavingOrExpanding(android.content.ContextWrapper context)
	{
		PlaylistStatus thisStatus = getStatus(context);
		return thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Override IntentService methods
	///////////////////////////////////////////////////////////////////////////
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left running, but an expander is cancelled whatever the status.
	 */
	@Override
    public void onDestroy() 
    {
		// Don't stop a save that is in progress
		if( status != PlaylistStatus.SAVING )
		{
		    // and cancel any long-running activities
	    	if( loader != null && (loader.isRunning() || loader.isPending()) )
	    	{
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		}
    	if( expander != null && (expander.isPending() || expander.isRunning()) )
    	{
    		expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// A null intent is ignored.
    	if( intent != null )
    	{
            final String action = intent.getAction();
            if( ACTION_LOAD.equals(action) )
            {
    	    	// Stored first, so isLoadingOrExpanding reports true for the whole load.
    	    	setStatus(PlaylistStatus.LOADING);
    	        final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
    	        // 86,400,000 ms = 24 × 60 × 60 × 1000, one day. Values of 0 or below disable the
    	        // age check.
    	        final long maxPlaylistFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    	        if( filenameToLoad == null || "".equals(filenameToLoad) )
    	        {
    	            setStatus(PlaylistStatus.ERROR_LOADING);
    	        	broadcastError(filenameToLoad, null);
    	        	return;
    	        }
    	        // load the playlist
    			Playlist playlist = loadPlaylist(filenameToLoad, maxPlaylistFileAge);
    			//return if the loading of this playlist was cancelled
    			if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) )
    			{
    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filenameToLoad, null);
    				return;
    			}
    	        // Send a message to notify caller that the playlist was successfully loaded.
    	        if( playlist != null )
    	        {
				    Intent loadIntent = new Intent();
				    loadIntent.setAction(ACTION_PLAYLIST_LOADED);
				    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Set before broadcasting, so receivers calling getCurrentPlaylist get the new
			        // playlist.
			        setCurrentPlaylist(playlist);
				    loadIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
				    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(loadIntent);
    	        }
    	        // Send a message to notify caller that the playlist was NOT successfully loaded.
    	        else
    	        {
				    Intent loadFailIntent = new Intent();
				    loadFailIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				    loadFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The status carries the reason recorded by loadPlaylist, such as STALE,
				    // NOT_FOUND or ERROR_LOADING.
				    loadFailIntent.putExtra(EXTRA_STATUS, status.name());
				    loadFailIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
			        broadcastManager.sendBroadcast(loadFailIntent);
    	        }
            }
            else if( ACTION_EXPAND.equals(action) )
            {
    	    	setStatus(PlaylistStatus.EXPANDING);
    	        // The static is read once, so this request works on a single playlist.
    	        Playlist playlist = currentPlaylist;
    	        if( playlist == null )
    	        {
    	            setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, null);
    	        	return;
    	        }
    	        final String playlistId = playlist.id;
    	        Playlist expandedPlaylist = null;
    	        // A missing extra defaults to 0. getStringArray then throws
    	        // Resources.NotFoundException, and nothing here catches it.
    	        final int filesLinksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	        //report if the expanding of this playlist was cancelled
    	        if( cancelled )
    	        {
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlist.id);
    	        }
    	        else if( playlist != null )
    	        {
    		    	// load the playlist resources
    		    	Resources resources = this.getResources();
    		    	if( resources != null )
    		    	{
    		    		// Stored in the field before expanding, so a cancel can reach it during
    		    		// expand.
    		    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
    		    		if( expander != null )
    		    		{
    		        		//read in arrays from the resource ID's passed in
    		    	    	String[] itemLinks = resources.getStringArray(filesLinksResId);
    		    	    	String[] itemTitles = resources.getStringArray(titlesResId);
    		    	    	String[] itemDescriptions = resources.getStringArray(descriptionsResId);
    		    	    	String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
    		    	        //copy parent information and mix filter
			    			expander.parentId = playlist.parentId;
        	    			expander.parentName = playlist.parentName;
        	    			expander.mixFilter = playlist.mixFilter;
	    	    	        expander.options = playlist.options;
	    		        	expandedPlaylist = expander.expand(itemLinks, itemTitles, itemDescriptions, itemTrackTypes).build();
    		    		}
    		    	}
    	        }
    	    	// Checked before the result is used, so a cancelled expansion is never made
    	    	// current or broadcast.
    	    	if( expander!=null && expander.isCancelled() )
    	        {
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlistId);
    	    		return;
    	        }
    	        if( expandedPlaylist != null )
    	        {
					setStatus(PlaylistStatus.EXPANDED);
        			//inform the audio service about the playlist that was expanded
        			AudioService.onPlaylistExpanded(playlist);
        			
    		        // Send a message to notify caller that the playlist was successfully expanded.
    		        if( expandedPlaylist != null )
    		        {
    				    Intent expandIntent = new Intent();
    				    expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    				    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Replaced before broadcasting, so receivers see the expanded playlist as
				        // current.
				        setCurrentPlaylist(expandedPlaylist);
    				    expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    			        broadcastManager.sendBroadcast(expandIntent);
    		        }
    		        // Only an empty string blocks the save here. A missing filename passes, and
    		        // savePlaylist then reports ERROR_SAVING.
    		        final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) &&
    		        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		        if( saveAfterExpanding )
    		        {
    	    	        final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
    			        // The save runs on the same worker thread after the EXPANDED broadcast.
    			        savePlaylist(expandedPlaylist, filenameToSave);
    		        }
    	        }
    	        else
    	        {
    	            setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, playlistId);
    	        }
            }
            else if( ACTION_SAVE.equals(action) )
            {
    	    	setStatus(PlaylistStatus.SAVING);
    	        // A null current playlist or filename ends in ERROR_SAVING plus an error
    	        // broadcast.
    	        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if( ACTION_CANCEL.equals(action) )
            {
    	        // cancellation is handled in onStartCommand
            }

    	}
    }


	///////////////////////////////////////////////////////////////////////////
	// Override Service methods
	///////////////////////////////////////////////////////////////////////////
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if( intent != null )
        {
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// onHandleIntent is busy.
			final String action = intent.getAction();
			// cancel requests are handled at once instead of being queued
			if( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
		    	if( loader != null )
		    	{
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
		    	if( expander != null )
		    	{
            		expander.cancel();
	            }
				// This leads to onDestroy, which cancels again unless a save is running.
				stopSelf();
			}
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
