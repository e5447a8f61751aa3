/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and drives a bound
 * AudioService, partly through intents it starts and partly through direct calls on the bound
 * instance. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved through Audio487758_PlaylistManager, whose results come back as local broadcasts that
 * replace the playlist field and sync the service's copy. Player broadcasts update the seek bar,
 * time labels, play/pause buttons and the blinking paused time. The service is bound and the
 * receivers registered in onStart, and all of it is undone in onStop. Shuffle and repeat modes
 * persist in shared preferences, while track-info lookups and ringtone assignment keep their
 * pending state in fields across dialogs, permission prompts and rotation.
 */
package com.evvimex.ojokolokolo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity to play audio tracks
 *
 */
public class Audio487758 extends AndromoActivity implements
		View.OnClickListener,
		com.evvimex.ojokolokolo.PlaylistAdapter.OnTrackClickListener,
		com.evvimex.ojokolokolo.PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * One file name is passed to the playlist manager for loading, expanding and saving, so all
	 * three work on the same stored playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Audio487758_playlist.json";
	/**
	 * This named preferences file holds only the shuffle and repeat modes; the list scroll index
	 * and player state are written to the activity's own getPreferences file instead.
	 */
	private final static String PREFS_NAME = "com.evvimex.ojokolokolo.AudioActivity";
	/**
	 * Written by savePreferences as the first fully visible row and read back by
	 * refreshPlaylistAdapter to scroll the list there.
	 */
	private final static String LISTINDEX_PREF = "listIndex";
	/**
	 * Written next to the list index whenever a playlist exists, as the enum name of the player
	 * state and the current track index.
	 */
	private final static String CURRENT_TRACK_PREF = "currentTrack";
	private final static String PLAYER_STATE_PREF = "playerState";
	/**
	 * Both modes are stored as enum name() strings and read back with valueOf, so renaming an enum
	 * constant breaks previously saved values.
	 */
	private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Keys for onSaveInstanceState and the restore block in onCreate; together they let the
     * track-info dialog and a pending info lookup survive rotation.
     */
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
	/**
	 * Refresh-action state is saved too, because the options menu is rebuilt after rotation and
	 * must again know whether to show the refresh item and its progress.
	 */
	private final static String START_PROGRESS_STATE = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_STATE = "NeedRefreshAction";
	private final static String EXPANDABLE_STATE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_STATE = "StatusText";
    /**
     * Launch-intent extra naming a track index to play; onCreate reads it only when there is no
     * saved state, so a rotation never replays it.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

	/**
	 * Managed dialog ids used with showDialog, removeDialog and the onCreateDialog/onPrepareDialog
	 * pair.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/** No pending permission request */
	private static final int RESULT_ERROR = -1;
	/**
	 * Request codes shared by runtime permission requests and the ringtone dispatch;
	 * setRingtoneWithPermission maps 1, 2 and 3 to the ringtone, notification and alarm types of
	 * RingtoneManager.
	 */
	private static final int RESULT_RINGTONE = 1;
	private static final int RESULT_NOTIFICATION = 2;
	private static final int RESULT_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int RESULT_SETTINGS = 50;

	/**
	 * Context-menu group ids; each menu item's id carries the playlist position, so
	 * onContextItemSelected reads the action from getGroupId and the track from getItemId.
	 */
	private static final int MENU_RINGTONE_GROUP = 1;
	private static final int MENU_NOTIFICATION_GROUP = 2;
	private static final int MENU_ALARM_GROUP = 3;
	private static final int MENU_SHARE_GROUP = 4;
	private static final int MENU_INFO_GROUP = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int MENU_DOWNLOAD_GROUP = 12;
	private static final int MENU_DOWNLOAD_CANCEL_GROUP = 13;
	private static final int MENU_PLAY_THIS_TRACK_GROUP = 14;
	private static final int MENU_PLAY_THIS_TRACK_GO_BACK_GROUP = 15;
	private static final int MENU_PAUSE_GROUP = 16;
	private static final int MENU_STOP_PLAYING_GROUP = 17;
	private static final int MENU_RESET_PROGRESS_GROUP = 18;
	private static final int MENU_DELETE_GROUP = 19;

	/**
	 * Shared theme helper; isParentReachable asks it whether this activity uses the "material"
	 * theme.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Background color taken from the toolbar swatch and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Starting colors, replaced by applyThemeColors; accentColor tints the transport controls and
     * labels, tintColor the shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
	private int tintColor = -536870913;

    /**
     * Assigned in onCreate; playTrack, updateControls and several handlers call getAdapter on it
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; it is null until the options menu exists and only kept when
	 * needRefreshAction is set, and showRefreshProgress defers through startProgressWhenReady
	 * while it is null.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean needRefreshAction;
    /**
     * Bound service instance, set in onServiceConnected and cleared in onDestroy; almost every
     * caller checks it for null first.
     */
    private AudioService audioService;
    /**
     * Replaced wholesale, either by the static build in onCreate or by the playlist manager's
     * result in PlaylistManagerReceiver, and may also become the service's own instance on
     * connect.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
	private CacheStateListener pendingService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Content of the track-info dialog; showTrackInfo fills these fields, onPrepareDialog copies
     * them into the view, and onSaveInstanceState keeps them so the dialog can be rebuilt after
     * rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured on save and restored by a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/** Resource id of the app label used when sharing */
	int defaultArtwork = -1;

	/** Item we are trying to get track info for */
	AudioItem pendingItem;
    
    /** Task retrieving track info */
    TrackInfoTask infoTask;
    
    /** Stream URI for which no metadata is fetched */
    volatile String lastBadHtml;

	/**
	 * Decides three things: whether onCreate loads through the manager or builds the list
	 * directly, whether onStop saves the playlist, and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; whichever of onServiceConnected
     * or refreshPlaylistAdapter first has both playlist and service consumes it and clears it.
     */
    private boolean initialAutoPlay;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainedInstance;
	/**
	 * serviceBound becomes true on connection; bindRequested becomes true as soon as bindService
	 * is called, so onStart does not bind twice while the connection is pending and onStop unbinds
	 * if either is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Connection to AudioService; on connect it reconciles playlists, then runs any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; later code checks the obtained
			// instance for null before using it.
			ServiceBinder audioBinder = (ServiceBinder)binder;
			audioService = (AudioService)audioBinder.serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the playlists are reconciled, so they first
			// reflect whatever the service is already doing.
			updateControls();

			// If our playlist is paused, blink the current time
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Check whether the service is already playing this playlist;
			// if so, switch to it.  Otherwise, override the service's
			// playlist with ours.
            if (playlist != null && audioService != null) {
                // Three cases follow: the service holds a non-empty copy of this playlist, and the
                // activity adopts the service's instance so index and state are shared; the
                // service holds some other non-empty playlist, and nothing changes; or it holds
                // none, and ours is pushed to it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service is playing this playlist
						playlist = servicePlaylist;
                        // Each time a playlist is handed over or adopted, the start position is
                        // reset to zero and auto-play turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				else {
					// Override the service's playlist with ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
				}

				// Play a requested track, or the first one on a fresh start
				// As in the list refresh, auto-play never interrupts playback.
				boolean mayAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// A track requested by the launch intent wins over the first-track auto-play; both
				// flags are cleared even when playback was not allowed, so a later reconnect does
				// not start it.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					initialAutoPlay = false;
				}

				else if (initialAutoPlay) {
					if (mayAutoPlay)
						playTrack(0);
					initialAutoPlay = false;
				}
			}

            // The indicators are drawn from the persisted modes, which getShuffleMode and
            // getRepeatMode read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; the other methods use audioCacheService directly when it is
	 * set and fall back to intents otherwise.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioCacheBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)audioCacheBinder.serviceRef.get();
			cacheBound = true;
			// The service is switched to one cache file before this screen's own cache file is
			// preloaded.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.preload("Audio487758_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingService = null;
		}
	};
    /**
     * Each tick of the blink timer flips the current-time label between visible and invisible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
		public final void run() {
			// Blink the current time
			if (currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the label and the next one
				// shows it.
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so Runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms while the service reports playing and stops as soon as it does
     * not; updateControls starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Update current time
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					// A position of -1 is treated as an error, so the label falls back to "0:00".
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						// Error; bring progress bar back to zero
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Each flag both decides whether the context menu offers an action and is checked again before
	 * that action runs.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Request code and playlist position of a ringtone request, kept while a dialog, permission
	 * prompt or settings screen is showing; RESULT_ERROR means none is pending.
	 */
	private int pendingRequestCode = RESULT_ERROR;
	/** Position of the item for a pending ringtone request */
	private int pendingRingtoneType = RESULT_ERROR;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle; compared with the no_track string to decide whether the
	 * title may be overwritten, and saved across rotation.
	 */
	private String statusText;
	private int displayRotation = -1;
	/**
	 * Index of a track to auto-play once playlist and service are both ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Returns the lower-cased type name with "_event" appended, giving "audio_event".
	 */
	private static String getBroadcastSuffix() {
		return "Audio".toLowerCase() + "_event";
	}
    
    /**
     * Formats track info as "title (artist, album, year)".
     * 
     * @param item the track to format
     * @return the "listening to" text for the track info, which is
     * "title (artist, album, year)", or just "title", or just the URI for
     * the track, or blank
     */
	private String formatNowPlaying(final AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with no
		// title and a URL "u" the result is just "u".
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			// A missing or empty title skips the artist, album and year entirely and uses the URL
			// alone, with no remote check.
			if (title == null || title.length() <= 0) {
				// No title; use the URI
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.url;
				}
			}

			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;
				// The parenthesis is added only if at least one of artist, album or year is
				// present; the else-if chain joins whichever are present with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";

					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// Add the URI, if it should be shown
				if (item.isRemote()) {
					// Remote items with a title also get their URL, separated by one space.
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			}
		}

		// The composed text is wrapped in the listening_to string resource.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Row tap from the playlist adapter; negative positions are ignored and any other position is
	 * passed to playTrack.
	 */
	@Override
	public final void onTrackSelected(final int position) {
		if (position < 0) return;
		playTrack(position);

		getBroadcastSuffix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Stores the request first, because both the rationale dialog and the permission callback
	 * finish it later from the fields; with storage permission already granted it dispatches at
	 * once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		// Save the request
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		// Check for permission
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the system prompt is only raised after the user
			// confirms the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch(which) {
							// The listener runs after this method returns, so it reads the request
							// code from the field rather than from a parameter.
							case DialogInterface.BUTTON_POSITIVE:
								// Retry
								ActivityCompat.requestPermissions(
										Audio487758.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								pendingRequestCode = RESULT_ERROR;
								pendingRingtoneType = RESULT_ERROR;
								break;
						}
					}
				};

				// Dismissing the dialog without choosing a button also drops the pending request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					// OnCancelListener
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = RESULT_ERROR;
						pendingRingtoneType = RESULT_ERROR;
					}
				};


				// OK and Cancel share one listener, which tells them apart by the button constant.
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

				// Don't request yet...wait for response from above
				return;
			}

			// Ask for the permission
			// Callback is onRequestPermissionResult()
			ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

			// Don't do it right now; result will be in onRequestPermissionsResult()
			return;
		}

		// Request codes map to RingtoneManager types; any other code is ignored.
		switch (requestCode) {
			case RESULT_RINGTONE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case RESULT_NOTIFICATION:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RESULT_ALARM:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after the dispatch so onActivityResult cannot resume the same request twice.
		pendingRequestCode = RESULT_ERROR;
		pendingRingtoneType = RESULT_ERROR;
	}

	/**
	 * Asks the playlist manager to load the saved playlist no older than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Reload any saved playlist
		Intent intent = new Intent(
				"com.evvimex.ojokolokolo.Audio487758.PlaylistManager.action.LOAD",
				null,
				this,
				Audio487758_PlaylistManager.class);
		// The file name matches the one used for saving and expanding.
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called back by the info tasks, or directly when no lookup is needed; it clears the task and
	 * pending item at once, then does all dialog work in a posted Runnable.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
        // Display track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
				public final void run() {
					// Dismiss the "getting info" dialog
					removeDialog(DIALOG_GETTING_INFO);

					// Set properties for new Track Info dialog
					String itemTitle;

    				// Metadata counts as empty when null or identical to the shared
    				// TrackMetadata.empty() instance; then only the item title is shown and the
    				// stream section is blanked.
    				if (metadata == null || metadata == TrackMetadata.empty()) {
						// No interesting metadata
						itemTitle = item.title;
						trackInfoShoutcast = "";
	    			}

		    		else {
						// Metadata
		    			String eol = System.getProperty("line.separator");

		    			// Data title
    					String dataTitle = metadata.getStreamName();
	    				// A non-empty stream name is placed under the item title after two line
	    				// separators.
	    				if (dataTitle.length() > 0) {
		    				itemTitle = item.title + eol + eol + dataTitle;
		    			}

						else {
		    				itemTitle = item.title;
		    			}

						// Track info
						String listeners = getString(metadata.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
        	        	// The stream section lists the online status, current and unique
        	        	// listeners, peak, maximum and bitrate, one per line, with no separator
        	        	// after the bitrate.
        	        	listeners += eol;
        	        	listeners += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
        	        	listeners += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
        	        	listeners += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
        	        	listeners += getString(R.string.metadata_bitrate, metadata.bitrate);

	    		        trackInfoShoutcast = listeners;
					}

					trackInfoTitle = itemTitle;
					// Album, artist and year are always blanked here, so onPrepareDialog hides
					// those three sections.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses a created dialog, and onPrepareDialog fills the view from
					// the fields set above.
					showDialog(DIALOG_TRACK_INFO);

					// A live stream that yielded no metadata is remembered, so later info requests
					// for the same URL skip the network lookup.
					if ((metadata == null || metadata == TrackMetadata.empty())
							&& item.type.isLiveStream() && isNewHtml(item.url)) {
						lastBadHtml = item.url;
					}
				}
            });
		}
	}

	/**
	 * SEQUENTIAL, and any unexpected mode, draw the plain shuffle icon in the tint color; SHUFFLE
	 * keeps the current icon and uses the accent color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, redraws the
	 * indicator, persists the mode and shows the optional message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String description) {
        // Update the local playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local playlist each time it is chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

		// Update the service playlist
		Playlist servicePlaylist =
                (audioService != null)? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// If shuffling now, recompute the shuffle if the service playlist
			// isn't exactly the same as ours
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service holds the same object, the local shuffle above already reordered
				// it, the orders match and no second shuffle happens; with no local playlist the
				// service copy is always reshuffled.
				boolean renew =
                        (playlist != null)? !servicePlaylist.hasSameOrder(playlist) : true;
				if (renew) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

        // Save the shuffle mode
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				// commit writes synchronously, so a getShuffleMode call right after reads the new
				// value.
				prefsEditor.putString(PLAYLIST_MODE_PREF, mode.name());
				prefsEditor.commit();
			}
		}

		// Display a toast
		if (description != null && description.length() > 0) {
			showToast(description);
		}
    }

	/**
	 * OFF, and any unexpected mode, use the plain repeat icon in the tint color; ONE_TRACK uses
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;

			switch (mode) {
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					break;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * The service is updated first so playback follows the new mode straight away, then the local
     * playlist, indicator and preferences.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String description) {
        // Update the repeat state
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

		updateRepeatIndicator(mode);

		// Save the repeat mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }

        // Display a toast
        if (description != null && description.length() > 0) {
        	showToast(description);
        }
    }

	/**
	 * Builds an OK/Cancel dialog; both buttons report to the same listener, and dismissal goes to
	 * the cancel listener.
	 */
	private void showConfirmDialog(
			final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button replaces play only when play is requested and this playlist is the
	 * service's; otherwise play is shown, so another playlist's playback never shows pause here.
	 */
	private void updatePlayPauseButtons(final boolean play) {

		boolean playButtonsOn = play && isPlayingThisPlaylist();

		// Both buttons are looked up once and cached in fields.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playButtonsOn) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playButtonsOn) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from the last stream known to return no metadata.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}

		else {
			return false;
		}
	}

	/**
	 * Null or empty messages are ignored; the cached Toast is created on first use and its text
	 * replaced afterwards.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Saves the request, then explains why system settings must change; on OK the app's
	 * write-settings page opens and onActivityResult resumes with RESULT_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Save the request
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		// Explain that we need to change the system settings
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Launch the settings page for our app
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this application.
						intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
						startActivityForResult(intent, RESULT_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel
						pendingRequestCode = RESULT_ERROR;
						pendingRingtoneType = RESULT_ERROR;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			// OnCancelListener
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = RESULT_ERROR;
				pendingRingtoneType = RESULT_ERROR;
			}
		};


		// Dismissing the dialog clears the pending request, as Cancel does.
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Looks up the total-time label once and caches it.
	 */
	private void setTotalTime(String s) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * An argument of -1 means no swatch color, so the accent is taken from the toolbar theme's
	 * primary text color; if that theme attribute is unset, the previous accentColor is kept.
	 */
	private void applyThemeColors(int colorAccent) {

		if(colorAccent == -1) {
			// Take the accent color from the toolbar theme
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = colorAccent;
		}

		// The tint starts equal to the accent and is replaced by the toolbar theme's secondary
		// text color, derived from the accent, when a toolbar theme exists.
		tintColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		// The accent goes to play, pause, prev, next, the track title and both time labels; the
		// tint goes only to the shuffle and repeat indicators.
		ImageView p = (ImageView)findViewById(R.id.play);
		if(p != null) {
			p.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}

		ImageView pp = (ImageView)findViewById(R.id.pause);
		if(pp != null) {
			pp.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}

		TextView tt = (TextView)findViewById(R.id.track_title);
		if(tt != null) {
			tt.setTextColor(accentColor);
		}

		TextView tc = (TextView)findViewById(R.id.time_current);
		if(tc != null) {
			tc.setTextColor(accentColor);
		}

		ImageView pv = (ImageView)findViewById(R.id.prev);
		if(pv != null) {
			pv.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}

		ImageView nx = (ImageView)findViewById(R.id.next);
		if(nx != null) {
			nx.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}

		ImageView si = (ImageView)findViewById(R.id.indicator_shuffle);
		if (si != null) {
			si.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
		}

		ImageView ri = (ImageView)findViewById(R.id.indicator_repeat);
		if (ri != null) {
			ri.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
		}

		TextView tt2 = (TextView)findViewById(R.id.time_total);
		if(tt2 != null) {
			tt2.setTextColor(accentColor);
		}
	}

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, not a live stream,
     * and phone service for the ringtone type, showing a long toast on the first failure; then
     * hands the work to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type) {
		// Check for external media
		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including mounted read-only, stops here.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// No external storage; cannot set ringtone
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Check for playlist
        AudioItem item = null;

        if (playlist != null) {
			// Get the item from the playlist
            if (playlist.isValidIndex(position)) {
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                item = playlist.getItem(position);
            }

			if (item != null) {
				// Live streams have no fixed media to copy, so none of the three sound types can
				// be set from them.
				if (item.type.isLiveStream()) {
					// Stream; can't set ringtone
					Toast.makeText(Audio487758.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
					return;
				}

				else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					// Only the ringtone type needs phone service; notification and alarm sounds
					// are still allowed on devices without it.
					Toast.makeText(Audio487758.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					return;
				}

				// Let the service set the ringtone
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The service receives the item, the playlist folder and the RingtoneManager type,
				// and reports back through the broadcasts SetRingtoneReceiver listens for.
				intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}

            else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
         }

        else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Looks up the current-time label once and caches it; the blink timer and stopBlinking use the
     * same cached view.
     */
    private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
     }

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Records the text in statusText even when the view is missing, so comparisons and saved state
	 * stay correct.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

    /**
     * Sets the local index, reads the item from the adapter, and only with both an item and a
     * service pushes the playlist to the service and starts playback of that index.
     */
    private void playTrack(int position) {
		// Set the current index to the selected track
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The adapter shows the same playlist, so position indexes both.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Sync the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Launch the service
            Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			// The service reads the index to play from this extra.
			intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", position);
			startService(intent);
    
            // Reset the status text
        	trackTitleView = null;

			// If not yet bound, the same play intent is used to bind; otherwise the controls are
			// refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}

			else {
				updateControls();
			}
		}
	}

	/**
	 * Registers an empty expander-based playlist with the manager as its current playlist, then
	 * asks the manager to fill it from the resource arrays and save it; the result arrives as
	 * PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.evvimex.ojokolokolo.Audio487758.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio487758_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id string as the static playlist built in onCreate.
		expander.id = "Audio487758/playlist_913554_781143_487758";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager reads this static current playlist when it handles the EXPAND intent, so it
		// must be set before startService.
		Audio487758_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio487758_track_files);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio487758_track_titles);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487758_track_descriptions);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio487758_track_types);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The expanded playlist is saved to PLAYLIST_FILENAME, so the next loadPlaylist can find
		// it.
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until hideRefreshProgress runs from the PLAYLIST_EXPANDED or error
		// branch of the receiver.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved row,
	 * then runs any pending auto-play under the same rule as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter receives this activity as its track-click and context-menu listener.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio487758));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The scroll index comes from getPreferences, not the named file, and defaults to row
			// 0.
			int listIndex = preferences.getInt(LISTINDEX_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start any pending auto play
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 3 with the service stopped plays track 3 and resets the field
			// to -1; with the service paused on this same playlist nothing plays but the field is
			// still reset.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a requested track or initial auto-play there is nothing to do, and
				// initialAutoPlay is already false.
				if (!initialAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached only after an auto-play decision, so neither branch can fire again.
			initialAutoPlay = false;
		}
	}

	/**
	 * Named preferences file holding the persisted shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF; the playlist, service and OFF fallbacks run only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode mode;
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			mode = Playlist.RepeatMode.valueOf(
					settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode mode;
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(
					settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Persists the scroll position, player state and current index; needs the layout manager, so
	 * it does nothing before onCreate.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and is stored as row 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(LISTINDEX_PREF, listIndex);
					if (playlist != null) {
						prefsEditor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						prefsEditor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					// commit is synchronous, so the values are written before onPause returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, a local playlist exists, and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Writing system settings needs explicit user approval from API 23; earlier versions always
	 * report true here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; otherwise any phone type other
	 * than NONE does.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With no menu yet, the request is remembered and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// Show it once the menu is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared as well, so a menu created later does not start the spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call, since onStop clears it; when this playlist is in the
	 * service it syncs duration, position, title and buttons, otherwise it resets every control to
	 * the idle state.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Without an active track the bar stays enabled but at zero.
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only if the view is not cached, nothing was set, or
					// the no_track placeholder is showing, so text set by broadcasts is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 shows as zero; a duration of -1 shows "0:00".
					int currentTime = audioService.getPosition();
					String time;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						time = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// The progress chain starts only while playing; a paused track keeps its
					// static position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is still the
						// service's; the label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Not playing this playlist; reset the controls
			seekBar.setEnabled(false);
			// The reset path also refreshes the list, so rows drop any playing marker.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the playlist object to the manager's static slot, then asks it to write
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.evvimex.ojokolokolo.Audio487758.PlaylistManager.action.SAVE",
				null,
				this,
				Audio487758_PlaylistManager.class);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio487758_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the timer that toggles the current-time label.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the cached label, because the label is forced visible again in case the
		// timer left it hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pushes a newly loaded playlist to the service, carrying over the service's current track and
	 * player state; when the service holds a different, unrelated playlist it returns and leaves
	 * the service alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The manager receivers replace the playlist field before calling this, so
				// playlist and newPlaylist are the same object here.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A different instance is only taken over if it holds the same playlist as
					// newPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Carry over the service's current track
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item; otherwise the current item is searched in the new playlist, first as
					// an item, then by URL. Example: service index -1 and its item found at 5
					// gives index 5.
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's own
					// index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied whenever the service has a playlist, so rows show the
				// right status.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// With no playlist in the service, newPlaylist is pushed without index or state
			// carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds a row's context menu; each item's id is the row position and its group the action,
	 * which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		// Invalid positions or a missing playlist give no entries at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		// Retrieve the item
		final AudioItem item = playlist.getItem(position);
		// A null item still gets the sound and share entries, under a generic header.
		if (item != null) {
			// Add the header title
			menu.setHeaderTitle(item.title);

			// Add Track Info context menu item
			menu.add(
					MENU_INFO_GROUP,
					position,
					Menu.NONE,
					R.string.audio_context_menu_track_info);
		}

		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is hidden on devices without phone service, matching the check in
		// setRingtoneFromItem.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			// Don't allow ringtone assignment on Android devices with no
			// phone service
			menu.add(
					MENU_RINGTONE_GROUP,
					position,
					Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(
					MENU_NOTIFICATION_GROUP,
					position,
					Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(
					MENU_ALARM_GROUP,
					position,
					Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(
					MENU_SHARE_GROUP,
					position,
					Menu.NONE,
					R.string.audio_context_menu_share);
		}
    }

    /**
     * Title reported for analytics; the same string resource is used as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487758_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent navigation is offered only when the shared helper reports the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen resumes the pending ringtone request only if
	 * permission was granted and a request is still stored; otherwise it drops the request.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RESULT_SETTINGS:
				if (canWriteSettings()) {
					// Re-entering setRingtoneWithPermission means the storage permission check
					// still runs after the settings permission.
					if (pendingRequestCode != RESULT_ERROR
							&& pendingRingtoneType != RESULT_ERROR) {
						setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
					}
				}

				else {
					// Cancel
					pendingRequestCode = RESULT_ERROR;
					pendingRingtoneType = RESULT_ERROR;
				}
				break;
		}

		// Call the superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		// Call the superclass to finish the activity
		super.onBackPressed();
	}

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, dispatching on the view
     * id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		// Play pushes the local playlist to the service and plays its current index, or 0 without
		// a playlist; with no bound service the tap does nothing.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Play the selected track
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX",
						playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
				startService(intent);

				getBroadcastSuffix();
				getActivityTitleForAnalytics();
			}

	    }

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}

	    }

		else if (id == R.id.stop) {
			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}

	    }

		else if (id == R.id.prev) {
			// When the service plays this playlist it moves the track; otherwise only the local
			// cursor moves and the list redraws, and nothing plays.
			if (isPlayingThisPlaylist()) {
				// Ask the service to skip back
		    	Intent intent = new Intent(audioService.getPreviousAction(),
		    			null,
		    			this,
		    			audioService.getClass());
				startService(intent);
			}

			else {
				// Move the cursor backward, but don't play yet
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

	    }

	    else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Ask the service to advance
		    	Intent intent = new Intent(audioService.getNextAction(),
		    			null,
		    			this,
		    			audioService.getClass());
				startService(intent);
			}

			else {
				// Move the cursor forward, but don't play yet
				if (playlist != null) {
					// The MANUAL reason tells the playlist the move comes from the user.
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between the two modes and shows the matching message.
			String message;
			Playlist.ShuffleMode mode = getShuffleMode();

			if ( mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}

			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(mode, message);
		}

		else if (id == R.id.indicator_repeat) {
			String message;
			Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each message names the
			// mode just chosen.
			switch (mode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
			}
		}
    }

    /**
     * Decodes the position from the item id and the action from the group id; -1 and unknown
     * groups go to the superclass, every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent;

    	int position = item.getItemId();
    	if (position == -1) {
    		// Unexpected error
			return super.onContextItemSelected(item);
    	}

    	intent = null;
    	int group = item.getGroupId();

    	switch(group) {
			case MENU_INFO_GROUP:
				// The item is stored before showDialog because the lookup starts in
				// onPrepareDialog, which reads pendingItem; it is also saved so the lookup can
				// restart after rotation.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Store the item so we can retrieve it after rotation
						pendingItem = audioItem;

						// Retrieve metadata
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			// The three sound groups check system-write permission first, which only applies from
			// API 23, then go through the storage-permission flow.
			case MENU_ALARM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(RESULT_ALARM, position);
					} else {
						requestWriteSettingsPermission(RESULT_ALARM, position);
					}
				}
				break;

			case MENU_NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(RESULT_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(RESULT_NOTIFICATION, position);
					}
				}
				break;

			case MENU_RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(RESULT_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(RESULT_RINGTONE, position);
					}
				}
				break;

            // Shares a plain-text line built by formatNowPlaying through an ACTION_SEND chooser.
            case MENU_SHARE_GROUP:
				if (shareMenuEnabled) {
					// Get the selected track
					AudioItem audioItem;
                    String nowPlaying;
					if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							nowPlaying = formatNowPlaying(audioItem);

							// Default to the app label if the track info is empty
							if (nowPlaying.length() == 0) {
								// An empty track text falls back to the app label from AppLabels.
								nowPlaying = getString(
										R.string.listening_to,
										AppLabels.getLabel(this, defaultArtwork));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}

						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					}

            	    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only downloadable, non-live items qualify; the cache service plays the track through
			// a PendingIntent once the download completes.
			case MENU_DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so
						// separate downloads do not share or overwrite an intent.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;

						// Intent to play the track once it is downloaded
						Intent playIntent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							// The play intent names the playlist, the manager's action prefix and
							// an intent to reload the saved playlist, so the service can rebuild
							// it if this activity is gone.
							playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX",
								Audio487758_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", title);
						}
						Intent loadIntent = Audio487758_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							// Returning true here still consumes the menu selection after showing
							// the error.
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true carries the same PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
						}

						else {
							// Ask the cache service to download and then play the URI
							intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
							intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}

						getBroadcastSuffix();
						getActivityTitleForAnalytics();
					}
				}
				break;

            // Plain download, under the same eligibility rule as download-and-play, with AUTOPLAY
            // false in the intent fallback.
            case MENU_DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url);
						}

						else {
							// Ask the cache service to download the URI
							intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD",
									null,
				            		getApplicationContext(),
				            		AudioCacheService.class);
							intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case MENU_DOWNLOAD_CANCEL_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Deletes the cached media, directly or through a DELETE intent.
			case MENU_DELETE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.url);
						}

						else {
							// Ask the cache service to delete the media
							intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE",
									null,
				            		getApplicationContext(),
				            		AudioCacheService.class);
							intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			// For the service's current track it rewinds playback and clears cached progress; for
			// other tracks it clears only the cached progress, which needs the cache service.
			case MENU_RESET_PROGRESS_GROUP:
				if (audioService != null && playlist != null) {
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// This track is the one we're playing; rewind it
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(position),
									0);
						}

						reset = true;
					}

					else if (audioCacheService != null) {
						// Just reset the progress of the cache item
						audioCacheService.setProgress(
								playlist.getItemUri(position),
								0);
						reset = true;
					}

					// Refresh in case the progress and status changed
					if (reset) {
						// The list is redrawn only when something was reset.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Both play groups start the track through playTrack.
			case MENU_PLAY_THIS_TRACK_GROUP:
			case MENU_PLAY_THIS_TRACK_GO_BACK_GROUP:
				playTrack(position);

				getBroadcastSuffix();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row that is the service's current track in this
			// playlist.
			case MENU_PAUSE_GROUP:
				if (audioService != null && playlist != null) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))) {
						// This track is the one we're playing; pause it
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(),
								null,
			            		this,
			            		audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_STOP_PLAYING_GROUP:
				if (audioService != null && playlist != null) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))) {
						// This track is the one we're playing; stop it
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(),
								null,
			            		this,
			            		audioService.getClass());
						startService(intent);
					}
				}
				break;

            default:
				// Call the superclass
                return super.onContextItemSelected(item);
        }

		return true;
    }

	/**
	 * Sets up controls and the list, restores saved state, decides on auto-play, then either
	 * builds the static playlist or asks the manager to load an expandable one, before applying
	 * theme colors.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver registered in onStart goes through this local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title
        setToolbarTitle(R.string.Audio487758_activity_title);
        
        // Load the music control buttons
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of assigning one.
            viewStub.setInflatedId(View.NO_ID);
	        View inflatedView = viewStub.inflate();
	        // If inflation yields no view, the stub is hidden.
	        if (inflatedView == null) {
	            viewStub.setVisibility(View.GONE);
	        }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons are
        // only wired to onClick.
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
        	playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
		}

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when only item contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 means unset; the id of the app label used by share falls back here.
        if (defaultArtwork == -1) {
			defaultArtwork = AppLabels.getLabelId(this);
		}

		boolean forceRefreshPlaylist = false;

		// Restore state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_STATE);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_STATE);
            // A restored pending lookup forces a fresh playlist load below.
            forceRefreshPlaylist = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            // A missing scroll value restores to the top.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);

			// The restored title is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_STATE);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_STATE);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_STATE);
		}

        // Check if a track should be played automatically and whether we
        // were started from a notification
        boolean auto = false;
		Intent intent = getIntent();
		if (intent != null) {
            // The requested track is honored only on a fresh start; after rotation it stays -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1) : -1;
			auto = intent.getBooleanExtra("fromNotification", false);
        }

		// Auto-play only on a fresh start
		initialAutoPlay = (savedInstanceState == null && !auto);

		// See if we should restore a saved playlist
		if (!Audio487758_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only checked when the manager is idle; expandable means the track list is produced
			// by the manager rather than read directly.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio487758_track_types,
					R.array.Audio487758_track_files);
			if (playlistExpandable) {
				// Playlist is dynamic
				needRefreshAction = true;
				// Example: a restored info dialog or pending lookup gives 0; otherwise one day,
				// 86,400,000 ms.
				long maxAgeMillis = showingTrackInfo || forceRefreshPlaylist? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}

			else {
				// Static list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The static playlist is built synchronously from the four resource arrays with
				// the persisted modes, so the adapter can be set here.
				expander.id = "Audio487758/playlist_913554_781143_487758";
				Playlist.PlaylistExpander expander2 = expander.withResources(
								this,
								R.array.Audio487758_track_files,
								R.array.Audio487758_track_titles,
								R.array.Audio487758_track_descriptions,
								R.array.Audio487758_track_types);
				expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = getRepeatMode();
				expander2.ownerClassName = getClass().getName();
				playlist = expander2.build();

				// Initialize the adapter
				refreshPlaylistAdapter();
			}
		}

        // The playlist manager is already loading or expanding
        else {
			// While the manager is busy the broadcast will deliver the playlist; on rotation the
			// restored refresh flags are kept instead of being recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio487758_track_types,
						R.array.Audio487758_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner reappears if an expansion was running when the activity was recreated.
			if (Audio487758_PlaylistManager.isExpanding(this)) {
				// Show that we're in the middle of expanding
				showRefreshProgress();
			}
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

    /**
     * Creates the two managed dialogs; the info dialog inflates its view once and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
            case DIALOG_TRACK_INFO:
            	// OK and cancel both clear showingTrackInfo, so the dialog is not restored after a
            	// later rotation.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            	android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            	dialog = trackInfoDialogBuilder
            		.setCancelable(true)
                    .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
		                public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
		                public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
		                }
					})
					.create();
            	break;

			case DIALOG_GETTING_INFO:
				// Create the dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Cancelling the spinner stops the running lookup and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// With no task running, cancelling just dismisses without clearing the
						// pending item.
						if (infoTask != null) {
							infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                    	}
                	}
				});

                dialog = progressDialog;
                break;

			default:
	            dialog = super.onCreateDialog(id);
				break;
        }
            
        return dialog;
    }

	/**
	 * Inflates the options menu, keeps share as a permanent action, and keeps refresh only for
	 * expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share action if appropriate
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else {
			menu.removeItem(R.id.share);
		}

		// Show the refresh item only for expandable playlists
		if (needRefreshAction) {
			// Storing the item lets showRefreshProgress expand it later; a deferred progress
			// request runs here.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}

		else {
			// Clearing refreshItem makes showRefreshProgress defer rather than touch a removed
			// item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass three-argument variant finishes menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Called when it's time to load ads

		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Cancels any lookup so its callback does not show a dialog for a destroyed activity, then
     * drops the service reference.
     */
    @Override
	protected void onDestroy() {
		// Cancel any pending track info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

        pendingItem = null;
        audioService = null;

		// Call the superclass
		super.onDestroy();
	}

    /**
     * Handles the options menu; anything not marked handled falls to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	Intent intent;

		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list returns to the same row.
				savePreferences();
				expandPlaylist();
				getBroadcastSuffix();
				getActivityTitleForAnalytics();
				result = true;
				break;

			// Prefers the service's now-playing text when it has an active track, which may belong
			// to another playlist; otherwise formats this playlist's current item, falling back to
			// the app label.
			case R.id.share:
				String nowPlaying = "";

				// Get the current track
				if (audioService != null && audioService.hasActiveTrack()) {
					// Get the Now Playing text
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a track name.
					if (nowPlayingText != null
							&& nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}

					// Add the item URI, if it should be shown
					AudioItem streamServiceItem = audioService.getCurrentItem();
					// Remote tracks also get their URL appended after a space.
					if (streamServiceItem != null && streamServiceItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += streamServiceItem.url;
					}
				}

   				else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
					// formatNowPlaying already wraps the text in listening_to.
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				// Default to the app label if the track info is empty
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(
							R.string.listening_to,
							AppLabels.getLabel(this, defaultArtwork));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

                result = true;
				break;

			// Stop is reported as handled even when no service is bound.
			case R.id.stop:
                if (audioService != null) {
	                // Ask the service to stop
	 				intent = new Intent(audioService.getStopAction(),
							null,
		            		this,
		            		audioService.getClass());
					startService(intent);
                }
				result = true;
                break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items need a playlist and are handled only when one exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
        }
        
        if (!result) {
        	// Call the superclass
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll position and track state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

    	// Save the current index so we can return to it if the activity restarts
    	savePreferences();

    	retainedInstance = false;
    }

	/**
	 * Fills the info dialog from the stored fields, or, for the spinner, starts the lookup for
	 * pendingItem; this also runs when a managed dialog is re-shown after rotation.
	 */
	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

		// Call the parent implementation
		super.onPrepareDialog(id, dialog);

		switch (id) {
            case DIALOG_TRACK_INFO:
            	if (showingTrackInfo && trackInfoView != null) {
	            	// Set the title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string.
                        String t = (trackInfoTitle == null || trackInfoTitle.length() <= 0)?
                                getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(t);
                    }

	            	// Set the artist info
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
            		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            		// Each section's heading, divider line and text are hidden together when its
            		// field is empty and shown together otherwise.
            		if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
	            		if (heading != null) {
		            		heading.setVisibility(View.GONE);
						}

	            		if (line != null) {
                            line.setVisibility(View.GONE);
						}

	            		if (textView != null) {
                            textView.setVisibility(View.GONE);
						}
            		}

			        else {
	            		if (heading != null) {
		            		heading.setVisibility(View.VISIBLE);
						}

	            		if (line != null) {
                            line.setVisibility(View.VISIBLE);
						}

	            		if (textView != null) {
		                    textView.setText(trackInfoArtist);
		            		textView.setVisibility(View.VISIBLE);
						}
        			}

                	// Set the album info
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
            		textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            		if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
	            		if (heading != null) {
		            		heading.setVisibility(View.GONE);
						}

	            		if (line != null) {
                            line.setVisibility(View.GONE);
						}

	            		if (textView != null) {
                            textView.setVisibility(View.GONE);
						}
					}

			        else {
	            		if (heading != null) {
		            		heading.setVisibility(View.VISIBLE);
						}

	            		if (line != null) {
                            line.setVisibility(View.VISIBLE);
						}

	            		if (textView != null) {
		                    textView.setText(trackInfoAlbum);
		            		textView.setVisibility(View.VISIBLE);
						}
				    }

                	// Set the year info
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
            		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            		if (trackInfoYear == null || trackInfoYear.length() <= 0) {
	            		if (heading != null) {
		            		heading.setVisibility(View.GONE);
						}

	            		if (line != null) {
                            line.setVisibility(View.GONE);
						}

	            		if (textView != null) {
                            textView.setVisibility(View.GONE);
						}
            		}

			        else {
	            		if (heading != null) {
		            		heading.setVisibility(View.VISIBLE);
						}

	            		if (line != null) {
                            line.setVisibility(View.VISIBLE);
						}

	            		if (textView != null) {
		                    textView.setText(trackInfoYear);
		            		textView.setVisibility(View.VISIBLE);
						}
			        }

                	// Set the shoutcast info
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
            		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            		if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            			if (heading != null) {
            				heading.setVisibility(View.GONE);
            			}
            			if (line != null) {
                            line.setVisibility(View.GONE);
            			}
            			if (textView != null) {
                            textView.setVisibility(View.GONE);
            			}
	            	}

                	else {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			if (line != null) {
                            line.setVisibility(View.VISIBLE);
            			}
            			if (textView != null) {
                            textView.setText(trackInfoShoutcast);
            				textView.setVisibility(View.VISIBLE);
            			}
            		}

                	// Set the description text
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
            		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            		if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            			if (heading != null) {
            				heading.setVisibility(View.GONE);
            			}
            			if (line != null) {
                            line.setVisibility(View.GONE);
            			}
            			if (textView != null) {
                            textView.setVisibility(View.GONE);
            			}
            		}

                	else {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			if (line != null) {
                            line.setVisibility(View.VISIBLE);
            			}
            			if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling immediately could be clamped by the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
						}
            		}
            	}
				break;

			case DIALOG_GETTING_INFO:
                // Get info for the selected AudioItem in a background task
                final AudioItem selectedItem = pendingItem;
                // Without a pending item the spinner is dismissed and a toast shown.
                if (selectedItem != null) {
                    // Live streams are looked up remotely unless the URL already returned no
                    // metadata, in which case empty metadata is shown at once.
                    if (selectedItem.type.isLiveStream()) {
                        if (isNewHtml(selectedItem.url)) {
                            pendingItem = selectedItem;

	                        // Get info from a stream URI
							RemoteInfoTask streamTask = new RemoteInfoTask(new TrackInfoCallback() {
								@Override
								public final void setInfo(final TrackMetadata metadata) {
									showTrackInfo(selectedItem, metadata);
								}
							});
							infoTask = streamTask;
							// Every task reports through a callback that hands the result to
							// showTrackInfo, which also clears infoTask and pendingItem.
							streamTask.execute(new String[]{ selectedItem.url });
                        }
                        
                        else {
        					showTrackInfo(selectedItem, TrackMetadata.empty());
                        }
                    }

                    else {
                        // Not a stream
                        pendingItem = selectedItem;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public final void setInfo(final TrackMetadata metadata) {
								showTrackInfo(selectedItem, metadata);
							}
						};

						// Bundled assets are read through a file descriptor from the asset
						// manager; other items go through the media framework.
						if (selectedItem.isAsset()) {
							// Read the info from the asset
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;

							try {
								String fileName = selectedItem.url;

								// Prefix the playlist folder, if there is one
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path; example:
								// folder "music" and url "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

	                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
							} catch (IOException e) {
								// Couldn't find the asset
								e.printStackTrace();

								// A missing asset still shows the dialog, with the item's own
								// title and description and no metadata.
								infoTask = null;
                				pendingItem = null;
								
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_INFO);

											// Display the default values
											showTrackInfo(selectedItem, null);
										}

									});
								}
							}
                        }
                        
                        else {
                            // Get info via the media framework
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{ selectedItem.url });
                        }
                    }
                }

                else {
        			// Posted so the dialog being prepared is removed after this callback returns.
        			if (handler != null) {
                        handler.post(new Runnable() {
							@Override
							public final void run() {
		                        // Dismiss the "getting info" dialog
		                        removeDialog(DIALOG_GETTING_INFO);

		                        Toast.makeText(Audio487758.this,
		                        		R.string.error_could_not_get_selected_item,
		                        		Toast.LENGTH_LONG).show();
							}

                        });
                    }
                }
				break;
		}
    }

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// SHUFFLE, and any mode other than SEQUENTIAL, checks the shuffle-on item.
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Call the superclass
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The saved position from pendingRingtoneType is used because the original arguments are gone;
	 * an empty result array means the prompt was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RESULT_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Retry with the saved parameters
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case RESULT_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Retry with the saved parameters
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case RESULT_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Retry with the saved parameters
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Call the superclass
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request
		pendingRequestCode = RESULT_ERROR;
		// Pending state is cleared after every result, including codes passed to the superclass.
		pendingRingtoneType = RESULT_ERROR;
	}

	/**
	 * For expandable playlists, picks up work the manager finished while the activity was stopped:
	 * a fresh expansion is expanded again, a saved one loaded with a one-day limit.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// If the PlaylistManager has a newly expanded playlist waiting for us,
			// expand again locally
			PlaylistStatus status = Audio487758_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change.
		retainedInstance = true;

		// Call the superclass
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores everything onCreate needs to rebuild the info dialog, resume a lookup and restore the
	 * refresh-menu state.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Retain the item we are getting track info for
		super.onSaveInstanceState(outState);
        // Only a lookup still in progress is stored, and its presence forces a fresh load on
        // restore.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
        }
		outState.putString(LAST_BAD7_HTML_STATE, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

        // Save data for creating a new track info dialog
        if (showingTrackInfo
                && trackInfoView != null) {
			// The dialog's scroll offset is captured only while it is showing; otherwise the last
			// known value is saved.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
			}
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_STATE, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_STATE, needRefreshAction);
        outState.putBoolean(EXPANDABLE_STATE, playlistExpandable);
		outState.putString(STATUS_TEXT_STATE, statusText);
	}

    /**
     * Reads the player type, binds to AudioService if no bind is pending, registers the three
     * local receivers when not yet registered, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
		if (!serviceBound && !bindRequested) {
			// Set before bindService so a repeated onStart does not bind twice while the
			// connection is pending.
			bindRequested = true;
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.START",
					null,
          		this,
          		AudioService.class);
			intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for set ringtone broadcasts
		if (setRingtoneReceiver == null) {
			// The ringtone receiver takes both the success and the error action.
			IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for audio service broadcasts
        if (audioServiceReceiver == null) {
			// Player broadcasts covering state, now-playing text, position, track change and
			// errors.
			IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
			filter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
	        filter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
	        filter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for playlist manager service broadcasts
		if (playlistManagerReceiver == null) {
			// Playlist-manager results for this screen; AUDIO cache broadcasts are not registered
			// here.
			IntentFilter filter = new IntentFilter(
					"com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Controls are synced immediately; once the service connects, onServiceConnected syncs
		// them again.
		updateControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds, unregisters and nulls the
     * receivers so onStart registers them again, and resets cached views and indicators.
     */
    @Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist unless the manager is busy with it
		if (playlistExpandable
				&& !Audio487758_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, since it is writing the same file.
			savePlaylist();
		}

        // Cancelling stops the sync loop, which checks isCancelled on each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Make sure we fully reconfigure the Now Playing text after
		// refreshing the activity
		trackTitleView = null;

		// Look up the seek bar again when the controls are updated
		seekBar = null;

		// The timer stops, but the label may be left hidden until stopBlinking runs on a later
		// update.
		if (blinkController != null) {
			blinkController.stop();
		}

		// Also clears the deferred flag, so an unfinished expansion does not restart the spinner
		// on the next menu.
		hideRefreshProgress();
    }

	/**
	 * Paints the controls background with the default swatch and re-tints with the vibrant swatch;
	 * -1 for either skips the background or uses the theme colors.
	 */
	@Override
    protected void onToolbarSwatchReady(int defaultSwatchColor, int vibrantSwatchColor) {

		if(defaultSwatchColor != -1) {
			toolbarColor = defaultSwatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(vibrantSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts and takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Neither a successful set nor an error needs a response here
		}
	}

	/**
	 * Handles playlist-manager results: a loaded or expanded playlist replaces the local one,
	 * not-loaded triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// The synchronize decision is made before the field is replaced, comparing the service
			// with the old playlist.
			if ("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the playlist state
				boolean synchronize = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The persisted modes override whatever modes the saved file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio487758_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service receives the new playlist with its track and state carried over
					// before the adapter redraws.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved straight back, now with the current modes.
					savePlaylist();

					// Synchronize the service to us
					if (synchronize) {
						// Pushes the playlist again when the service had none or held the old
						// version of it, and resets the start position.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Blinking resumes if the service is paused on this playlist.
					updateControls();

					// Blink the current time if our playlist is paused
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}

			else if ("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the playlist state
				boolean synchronize = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Same replacement as the loaded case, but without saving or a controls refresh,
				// and it ends by hiding the spinner.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio487758_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Synchronize the service to us
					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Turn off the progress indicator
				hideRefreshProgress();
			} else if ("com.evvimex.ojokolokolo.Audio487758.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; valueOf throws on any other
				// string.
				String statusString = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion failure changes the UI, by stopping the spinner.
						case ERROR_EXPANDING:
							// Update the UI
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Nothing to do
		}
	}

	/**
	 * Reacts to player broadcasts only while the service holds this playlist, so another screen's
	 * playback leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            
			// Ignore status changes from other services
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The state extra names an AudioService.PlayerState constant and is parsed with
			// valueOf.
			if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action)) {
				// Update the state of the controls
				String stateString = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
				AudioService.PlayerState state =
		    			AudioService.PlayerState.valueOf(stateString);

				switch (state) {
					// While preparing, the pause button is shown so the load can be cancelled, and
					// progress and time are reset.
					case Preparing:
						// Show the current track
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Show the Pause button in lieu of the Play button
						// so the user can cancel the current track load
						updatePlayPauseButtons(true);

						stopBlinking();

						// Reset the progress indicator
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// onStop clears seekBar, so it may need looking up again here.
					case Stopped:
						// Reset the progress indicator
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Force the Play button on
						updatePlayPauseButtons(false);

						stopBlinking();

						// A real track title is blanked on stop, but the no_track placeholder
						// stays.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updateControls restarts the progress chain for the new playing state.
					case Playing:
						// Update the UI
						updateControls();

						// Show the Pause button in lieu of the Play button
						updatePlayPauseButtons(true);

						stopBlinking();
						break;

					// Paused shows play and starts blinking the current time.
					case Paused:
						// Show the Play button in lieu of the Pause button
						updatePlayPauseButtons(false);

						// Blink the current time while paused
						startBlinking();
						break;

					default:
						break;
				}

				// Update the playlist adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list so row markers follow playback.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the progress indicator
				if (seekBar != null) {
					// Missing position extras seek the display to 0.
					int seekTo = intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.format(seekTo));
				}
			}

			else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder; when the service is stopped, a
				// non-placeholder title is cleared instead.
				String text = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");

                if (text == null
                        || text.length() == 0) {
                    text = getString(R.string.no_track);
                }

                else if (audioService != null) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						// The service is in the stopped state; remove the status text
						// unless "no track" is currently displayed
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}

			else if ("com.evvimex.ojokolokolo.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                	setTrackTitle(errorMessage);
                }
            }
		}
    }

	/**
	 * Background reconciliation of the cache service's records with the playlist and current
	 * playback; it returns a Boolean saying whether the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; every check in doInBackground reads state through it.
		 */
		Audio487758 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean syncNeeded = false;

			// Needs both a playlist and a cache service; otherwise it reports no change.
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				// Both policies are read once before the loop; with caching disallowed, every
				// downloaded file counts as missing.
				boolean cachingEnabled = NetworkUtils.isStorageAllowed();
				boolean downloadingAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// Audio service is available; see if our playlist is playing
					boolean synced = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared with an empty item, so
					// none of them counts as playing.
					AudioItem currentItem = synced?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.url;
							boolean isPlaying = item.isSameAs(currentItem);

							// Only items the cache service tracks get their records checked.
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

								// A downloaded flag whose file is missing, or whose caching is
								// disallowed, is cleared.
								if (cacheItem.downloaded) {
									// Verify that the downloaded file still exists
									if (!(cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists())) {
										// The file is gone; clear the downloaded flag
										activity.audioCacheService.setDownloaded(fromUri, false);
										syncNeeded = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is repaired: the flag is
									// set if the file exists, otherwise the state returns to NONE.
									if ((cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists())) {
										// The media exists; ensure it is flagged as downloaded
										activity.audioCacheService.setDownloaded(fromUri, true);
									}

									else {
										// The media doesn't exist; change its status
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									syncNeeded = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued downloads start only when downloading is allowed and the
								// item is downloadable and not live.
								if (downloadingAllowed
                                        && status == CacheItem.CacheState.QUEUED) {
									// Start a queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								}

								else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									// Items marked as playing other than the
									// currently-playing item are stopped
									if (!synced
											|| !isPlaying) {
										// Any PLAYING or STREAMING record that is not the current
										// track of this playlist is set to STOPPED.
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										syncNeeded = true;
									}
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, depending on the source, and PAUSED while paused.
							if (synced
									&& isPlaying) {
								// Ensure that the playing item is flagged as such
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// Stream source
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										syncNeeded = true;
									}

									else {
										// Local source
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										syncNeeded = true;
									}
								}

								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									syncNeeded = true;
								}
							}
						}
					}
				}

                else {
					// No audio service; verify the downloaded files of all items
					int count = activity.playlist.size();
					// Without a service only the file checks run; playback states are left as they
					// are.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.url;

							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									// Verify that the downloaded file still exists
									boolean exists = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists();
									if (!exists) {
										// The file is gone; clear the downloaded flag
										activity.audioCacheService.setDownloaded(fromUri, false);
										syncNeeded = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check for a missing download
									boolean exists = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachePath(
													cacheItem.fileName)).exists();

									if (exists) {
										// The media exists; ensure it is flagged as downloaded
										activity.audioCacheService.setDownloaded(fromUri, true);
									}

									else {
										// The media doesn't exist; change its status
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									syncNeeded = true;
								}
							}
						}
					}
				}
			}

			// The result is boxed because the task is declared with raw Object types.
			return new Boolean(syncNeeded);
		}

		@Override
        protected final void onCancelled() {
		}

		/**
		 * Redraws the list only if the task was not cancelled, something changed, and the list
		 * still exists.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			boolean syncNeeded = ((Boolean)result).booleanValue();
			if (!isCancelled()
					&& syncNeeded
					&& activity.recyclerView != null) {
				// Refresh the list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

}
