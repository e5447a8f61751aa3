/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, controls a bound AudioService
 * through startService intents, and shows the service's state, which arrives as local broadcasts,
 * in a seek bar, a title, play and pause buttons and a blinking time label while paused. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio481990_PlaylistManager, whose broadcasts hand the result back to be adopted, synced into
 * the service and displayed. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the activity's and the service's playlists. onStart binds and registers receivers;
 * onStop saves, unbinds and unregisters them.
 */
package com.evvimex.ojokolokolo;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as click listener for the control bar and as both PlaylistAdapter callbacks, so the adapter
 * built in refreshPlaylistView reports row taps and context menu requests back to this activity.
 */
public class Audio481990 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean enabled = true;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playerConnection connects and set to null in onDestroy, so almost every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheConnected;
	/**
	 * Set by cacheConnection; the context menu actions fall back to sending intents to
	 * AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a sync still running cannot touch the list after the
	 * screen stops.
	 */
	private Audio481990.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
	 * put back after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog (id 2). They are kept in fields and saved in the
	 * instance state so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up; saved as
	 * "GettingTrackInfo" so onPrepareDialog can restart the fetch after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Background metadata task currently running, so cancelling the progress dialog or destroying
	 * the activity can stop it.
	 */
	TrackInfoTask loadTask;
	/**
	 * Url of the last live stream whose remote info fetch failed; isNewHtml compares against it so
	 * that same url is not fetched again and the dialog opens at once with empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager instead of being built inline; it
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification; it is consumed by
	 * the service connection or by refreshPlaylistView, whichever finds both a playlist and a
	 * service first.
	 */
	private boolean needsAutoPlay;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True only while a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it does.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may be swapped for the service's own instance when both describe
	 * the same playlist, so that index and state match what is playing.
	 */
	private Playlist playlist;
	private CacheStateListener cacheState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppLabels.getLabelId and the share actions
	 * pass it to AppLabels.getLabel for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Context menu action (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * permission dialog, the permission request and the write settings screen; both are -1 when
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial tints only; applyThemeColors replaces both before the controls are tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, while bindRequested marks a bindService call
	 * still waiting to connect, so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Visibility the next blink tick applies to the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run on that thread and may
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int rotationIndex = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * creation; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Later steps check audioService for null before they use it.
			Audio481990.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			Audio481990.this.serviceBound = true;
			Audio481990.this.updatePlaybackUi();
			// A paused track of this playlist shows as a blinking time label from the moment the
			// connection is made.
			if (Audio481990.this.audioService != null && Audio481990.this.isPlayingCurrentPlaylist() && Audio481990.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				Audio481990.this.startBlinking();
			}
			// If the service already holds a non-empty playlist equal to this one, its instance is
			// adopted so current index and state match playback; an empty or missing service
			// playlist is replaced by ours, and a different non-empty one is left alone.
			if (Audio481990.this.playlist != null && Audio481990.this.audioService != null) {
				Playlist servicePlaylist = Audio481990.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio481990.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio481990.this.playlist = servicePlaylist;
						// Starts from the beginning and suppresses the service's own auto-play,
						// since the auto-play choice below is made here.
						Audio481990.this.audioService.startPosition = 0;
						Audio481990.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio481990.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio481990.this.audioService.setPlaylist(Audio481990.this.playlist);
					Audio481990.this.audioService.startPosition = 0;
					Audio481990.this.audioService.setAutoPlay(false);
				}
				// A specific track from the launching intent wins over the plain auto-play of
				// track 0. Both flags are cleared afterwards, so auto-play runs at most once per
				// launch.
				// As in the list refresh, auto-play never interrupts playback.
				boolean mayAutoPlay = Audio481990.this.audioService.isStopped() ||
						Audio481990.this.audioService.isPaused() && !Audio481990.this.playlist.isSamePlaylist(Audio481990.this.audioService.getPlaylist());
				if (Audio481990.this.autoPlayTrack >= 0) {
					if (mayAutoPlay)
						Audio481990.this.playTrackAt(Audio481990.this.autoPlayTrack);
					Audio481990.this.autoPlayTrack = -1;
					Audio481990.this.needsAutoPlay = false;
				} else if (Audio481990.this.needsAutoPlay) {
					if (mayAutoPlay)
						Audio481990.this.playTrackAt(0);
					Audio481990.this.needsAutoPlay = false;
				}
			}
			// Done after the service is known because getShuffleMode and getRepeatMode can fall
			// back to the service's modes.
			Audio481990.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps the last reference until onDestroy.
			Audio481990.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Audio481990.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			Audio481990.this.cacheConnected = true;
			// Points the cache service at the shared "audio_cache.dat" and then preloads this
			// screen's own cache file.
			Audio481990.this.cacheService.switchTo("audio_cache.dat");
			Audio481990.this.cacheService.preload("Audio481990_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio481990.this.cacheConnected = false;
			// The listener is dropped together with the connection so nothing keeps reporting into
			// a dead service.
			Audio481990.this.cacheState = null;
		}
	};
	// Toggles the current time label to make it blink while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// The flag holds the visibility for the next tick and is flipped afterwards, so
			// successive ticks alternate visible, invisible, visible.
			if (Audio481990.this.currentTimeView != null) {
				Audio481990.this.currentTimeView.setVisibility(Audio481990.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio481990.this.blinkVisible = !Audio481990.this.blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and time label once and reschedules itself one second later only while
	 * the service reports playing; updatePlaybackUi starts the chain again when playback resumes.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (Audio481990.this.audioService != null) {
				if (Audio481990.this.seekBar != null) {
					int position = Audio481990.this.audioService.getPosition();
					// A position of -1 means the service has none; the label then shows "0:00"
					// instead of a formatted time.
					if (position != -1) {
						Audio481990.this.seekBar.setProgress(position);
						Audio481990.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio481990.this.seekBar.setProgress(position);
						Audio481990.this.setCurrentTime("0:00");
					}
					if (Audio481990.this.audioService.isPlaying()) {
						Audio481990.this.seekBar.postDelayed(Audio481990.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text. Example: title "Song", artist "A", no album, year "2001"
	 * gives "Song (A, 2001)"; album "B" and year only gives "Song (B, 2001)"; year only gives
	 * "Song (2001)". Remote items add a space and the url; an item without title uses its url
	 * alone.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty; a bare title stays as it is.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
			} else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		// The text is always wrapped in the listening_to format string, so a null item or one
		// without title and url still yields that string around an empty value.
		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending action before anything else so the permission callbacks can resume it.
	 * If storage permission is missing it asks, with a rationale dialog first when Android wants
	 * one; if granted it runs at once, mapping request type 1, 2, 3 to ringtone types 1, 2, 4 as
	 * getRingtoneTypeName names them.
	 */
	private void ensureWritePermissionThenSet(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when write permission is not
		// yet held.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						// -2 is the negative (Cancel) button and -1 the positive (OK) button; both
						// buttons share this listener through showConfirmDialog.
						case -2: {
							Audio481990.this.pendingRequestType = -1;
							Audio481990.this.pendingTrackIndex = -1;
							return;
						}
						case -1: {
							// The pending request type doubles as the request code, which
							// onRequestPermissionsResult maps back to a ringtone type.
							ActivityCompat.requestPermissions(Audio481990.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio481990.this.pendingRequestType);
							return;
						}
						default: {
							Audio481990.this.pendingRequestType = -1;
							Audio481990.this.pendingTrackIndex = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio481990.this.pendingRequestType = -1;
						Audio481990.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The pending fields stay set until onRequestPermissionsResult reads and clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		switch (requestType) {
		case 1: {
			this.setAsRingtone(trackIndex, 1);
			break;
		}
		case 2: {
			this.setAsRingtone(trackIndex, 2);
			break;
		}
		case 3: {
			this.setAsRingtone(trackIndex, 4);
			break;
		}
		default: {
			break;
		}
		}
		// Cleared after a direct run so a later permission result cannot repeat the action.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
	 * maximum age in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.action.LOAD", null, this, Audio481990_PlaylistManager.class);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481990_playlist.json");
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * With real metadata the title gets the stream name after a blank line, for example "Radio X"
	 * and "Morning" give "Radio X", empty line, "Morning", and a five-line section lists status,
	 * listeners, peak, maximum and bitrate. Artist, album and year are always cleared; the
	 * description comes from the item.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		String shoutcastText;
		// TrackMetadata.empty() is compared by identity, so only that exact object counts as no
		// metadata.
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = trackMetadata.getStreamName().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamName() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears loadTask and pendingTrack at once so cancel and save handlers no longer see a running
	 * fetch, then, on the main thread, swaps the progress dialog (3) for the info dialog (2) with
	 * the scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		this.loadTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public final void run() {
					Audio481990.this.removeDialog(3);
					Audio481990.this.fillTrackInfo(audioItem, trackMetadata);
					Audio481990.this.trackInfoScrollY = 0;
					Audio481990.this.showingTrackInfo = true;
					Audio481990.this.showDialog(2);
					Audio481990.this.isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Shuffle on uses the primary tint and sequential the secondary tint; any other mode resets to
	 * the plain icon with the secondary tint and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.secondaryColor;
				break;
			}
			case SHUFFLE: {
				color = this.primaryColor;
				break;
			}
			default: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's. The service playlist is
	 * shuffled only when it is not already in the same order as ours, so a shared instance is not
	 * shuffled twice. The mode is persisted under "PLAYLIST_MODE" with a blocking commit; menu
	 * callers pass a null message to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPreferences = this.getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF gets the secondary tint, ONE_TRACK and
	 * ALL_TRACKS the primary tint set at the end.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			case OFF: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.secondaryColor;
				break;
			}
			case ONE_TRACK: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.primaryColor;
				break;
			}
			case ALL_TRACKS: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = this.primaryColor;
				break;
			}
			default: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, updates the icon and stores
	 * it under "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = this.getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button value it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist; exactly one of
	 * the two buttons is visible. Both views are looked up lazily and then cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when no cache service is bound or the path is null or empty; otherwise it checks the
	 * cache service's full path for that file name.
	 */
	private boolean cachedFileExists(String path) {
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
	}

	/**
	 * True for a non-null url that differs from the last failed one; a null url is never treated
	 * as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Opens the system screen that grants this package the right to change system settings, with
	 * request code 50; onActivityResult resumes the pending action if the right was granted.
	 */
	private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case -2: {
					Audio481990.this.pendingRequestType = -1;
					Audio481990.this.pendingTrackIndex = -1;
					return;
				}
				case -1: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
					Audio481990.this.startActivityForResult(intent, 50);
					return;
				}
				default: {
					Audio481990.this.pendingRequestType = -1;
					Audio481990.this.pendingTrackIndex = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio481990.this.pendingRequestType = -1;
				Audio481990.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected
	private void syncPlaylistToService(Playlist newPlaylist) {
		// When the service holds a different instance of the same playlist, the new playlist takes
		// over the service's current track. Example: service index 3 no longer points at the
		// service's current item, so the item is searched in the new list, found at 5, and index 5
		// becomes current. A different playlist in the service ends the method without any
		// handover.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it still points at the service's
					// current item; otherwise the item is looked up by identity and then by url.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the live player state so the list rows can show it.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}
			// Reached also when the service has no playlist yet, in which case the new one is
			// handed over unchanged.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * One toast object is reused, so quick messages replace each other instead of queueing; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means derive the primary tint from the toolbar theme's primary text color;
	 * without a toolbar theme the previous primaryColor stays. The secondary tint is derived from
	 * the theme or else equals the primary. Play, pause, previous, next, title and times get the
	 * primary tint, the shuffle and repeat indicators the secondary one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeStyle != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeStyle));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		int themeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeStyle != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeStyle), this.primaryColor);
		}
		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
			textView.setTextColor(this.primaryColor);
		}
		if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for type 1, that the device has telephony; each failure
	 * shows a long toast. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone(int playlistIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem selectedAudio;
				if (this.playlist.isValidIndex(playlistIndex)) {
					selectedAudio = this.playlist.getItem(playlistIndex);
				} else {
					selectedAudio = null;
				}
				if (selectedAudio != null) {
					if (selectedAudio.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is the ringtone in getRingtoneTypeName; devices without phone
					// capability cannot use it.
					if (!this.hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", selectedAudio);
					intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist cursor first, then plays only when the adapter has an item at that index
	 * and a service exists, passing the index as the TRACK_INDEX extra. If the service is not
	 * bound yet it binds (flag 1 is BIND_AUTO_CREATE) and the UI update waits for the connection
	 * callback.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes updatePlaybackUi rewrite the title, since its
			// condition treats a null view as not yet set.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, 1);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps ringtone type 4 to alarm, 2 to notification and 1 to ringtone; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		case 4: {
			nameId = R.string.alarm_sound;
			break;
		}
		case 2: {
			nameId = R.string.notification_sound;
			break;
		}
		case 1: {
			nameId = R.string.ringtone;
			break;
		}
		}
		return this.getString(nameId);
	}

	/**
	 * statusText is kept even when the view is missing, so later checks against the no_track
	 * string still see the last title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist template with the fixed id and current modes, publishes it through
	 * setCurrentPlaylist, then asks the manager to expand it from the four resource arrays and
	 * save the result to JSON; the answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio481990_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio481990/playlist_913554_781143_481990";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio481990_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481990_track_files);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481990_track_titles);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481990_track_descriptions);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481990_track_types);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481990_playlist.json");
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved under "listIndex". Auto-play is decided here only when both a playlist and
	 * a service exist; otherwise the flags stay for the service connection.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio481990));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences sharedPreferences = this.getPreferences(0);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Starts playback only when the service is stopped, or paused on some other
				// playlist, so a paused track of this playlist is not restarted.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Nothing pending, so the method returns before clearing needsAutoPlay.
				if (!this.needsAutoPlay) {
					return;
				}
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}
			}
			this.needsAutoPlay = false;
		}
	}

	/**
	 * Shared preferences for shuffle and repeat modes, separate from the activity-private
	 * getPreferences(0) file that holds list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.evvimex.ojokolokolo.AudioActivity", 0);
	}

	/**
	 * Reads the stored mode with OFF as default; Enum.valueOf throws for a stored name that is not
	 * a RepeatMode. The fallback to playlist, service and finally OFF runs only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedPreferences = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as default and
	 * "PLAYLIST_MODE" as key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sharedPreferences = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (-1, when none is fully visible, becomes 0), the
	 * playlist's player state name and current index, and does nothing without a layout manager.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences sharedPreferences = this.getPreferences(0);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares with isSamePlaylist rather than identity, so an equal playlist held by the service
	 * counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Only API 23 and later need the explicit right to change system settings; older versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * With the refresh item available the action view is expanded at once and the flag cleared;
	 * otherwise the flag is set so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean waitingForMenu;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			waitingForMenu = false;
		} else {
			waitingForMenu = true;
		}
		this.progressRunning = waitingForMenu;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}

	/**
	 * Looks the seek bar up on every call. When the service plays this playlist it enables the
	 * bar, fills duration, position and times, starts progressUpdater while playing and attaches
	 * the seek listener; otherwise it resets everything to the no_track state, stops blinking and
	 * redraws the rows.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasActiveTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when unset or still the no_track placeholder, so
					// text from a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					String currentTime;
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					this.setCurrentTime(currentTime);
					int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// label follows the thumb in both cases.
						if (fromUser && Audio481990.this.audioService != null) {
							if (Audio481990.this.isPlayingCurrentPlaylist()) {
								Audio481990.this.audioService.seekTo(progress);
							}
							Audio481990.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist through setCurrentPlaylist before starting the save, because
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.action.SAVE", null, this, Audio481990_PlaylistManager.class);
		intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481990_playlist.json");
		Audio481990_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Puts the label back to visible because a blink tick may have left it hidden; it needs the
	 * label view to have been looked up.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}
		this.playTrackAt(index);
		Audio481990.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Group ids link each entry to onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share; the item id carries the track index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setAsRingtone.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio481990_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write settings screen opened by requestWriteSettingsThenSet; if the
	 * right is now held the pending action continues with the storage permission check, otherwise
	 * it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					this.ensureWritePermissionThenSet(this.pendingRequestType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and its current index (0 without a playlist); pause and
	 * stop send the service's actions; previous and next go to the service only when it plays this
	 * playlist, otherwise they just move the local cursor and redraw.
	 */
	@Override
	public void onClick(View viewSender) {
		if (viewSender != null) {
			int viewId = viewSender.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Player type 0 is sent together with the index.
					intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio481990.getEventName();
					this.getActivityTitleForAnalytics();
					return;
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return;
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return;
				}
			} else {
				if (viewId == R.id.prev) {
					if (this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (viewId == R.id.next) {
					if (this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (viewId == R.id.indicator_shuffle) {
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
						return;
					}
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (viewId == R.id.indicator_repeat) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						return;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						return;
					}
					default: {
						return;
					}
					}
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group picks the action; -1 goes to the superclass.
	 * Entries in group 6 store the track and show the progress dialog, whose onPrepareDialog
	 * starts the info fetch. The label lets inner cases jump past both switches to the final
	 * return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				boolean positionReset = false;
				groups: switch (groupId) {
				case 1: {
					if (this.ringtoneEnabled) {
						// The right to change system settings is checked before storage
						// permission, so both can be granted in sequence; either path returns true
						// while the answer arrives asynchronously.
						if (this.canWriteSettings()) {
							this.ensureWritePermissionThenSet(1, itemId);
							return true;
						}
						this.requestWriteSettingsThenSet(1, itemId);
						return true;
					}
					break;
				}
				case 2: {
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.ensureWritePermissionThenSet(2, itemId);
							return true;
						}
						this.requestWriteSettingsThenSet(2, itemId);
						return true;
					}
					break;
				}
				case 3: {
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.ensureWritePermissionThenSet(3, itemId);
							return true;
						}
						this.requestWriteSettingsThenSet(3, itemId);
						return true;
					}
					break;
				}
				case 4: {
					if (this.shareEnabled) {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								String description = this.buildTrackDescription(audioItem);
								// Falls back to the app label inside listening_to when the
								// description text is empty.
								String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor)) : description;
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				}
				default: {
					switch (groupId) {
					// Download then play: a PendingIntent that plays this index in AudioService,
					// carrying the playlist id, the manager's action prefix, the title and a
					// pending load intent, is handed to the cache service or sent in a DOWNLOAD
					// intent with AUTOPLAY true.
					case 11: {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Separate request codes from IdGenerator keep the two
								// PendingIntents distinct, so the system does not reuse one for
								// the other.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX", Audio481990_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", title);
								}
								Intent loadIntent = Audio481990_PlaylistManager.createLoadIntent(this, "Audio481990_playlist.json");
								playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									if (this.cacheService != null) {
										this.cacheService.startDownload(audioItem.url, false, true, pendingIntent);
										break;
									}
									Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break groups;
					}
					// Download only: the same source check, but no play intent and AUTOPLAY false.
					case 12: {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (this.cacheService != null) {
									this.cacheService.download(audioItem.url);
									return true;
								}
								Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
								return true;
							}
						}
						break groups;
					}
					// Cancelling needs a bound cache service; without one the action does nothing.
					case 13: {
						if (this.playlist != null && this.cacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								this.cacheService.cancelDownload(audioItem.url);
								return true;
							}
						}
						break groups;
					}
					case 14:
					case 15: {
						this.playTrackAt(itemId);
						break;
					}
					// Pause acts only when the item is the current track of the playlist the
					// service plays.
					case 16: {
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break groups;
					}
					case 17: {
						if (this.audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break groups;
					}
					// Resets the saved position: the current track of the playing playlist is also
					// sought to 0, while other tracks only get their cached progress set to 0;
					// rows are redrawn when something was reset.
					case 18: {
						if (this.audioService != null && this.playlist != null) {
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								this.audioService.seekTo(0);
								if (this.cacheService != null) {
									this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
								}
								positionReset = true;
							} else if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
								positionReset = true;
							}
							if (positionReset) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;
					}
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent to AudioCacheService when none is bound.
					case 19: {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (this.cacheService != null) {
									this.cacheService.deleteCached(audioItem.url);
									return true;
								}
								Intent deleteIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
								this.startService(deleteIntent);
								return true;
							}
						}
						break groups;
					}
					default: {
						return super.onContextItemSelected(menuItem);
					}
					}
					Audio481990.getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingTrack = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the control bar, wires its buttons and the list, restores the saved dialog and
	 * title state, reads the launch extras and then chooses the playlist source, before setting
	 * the volume stream, loading the content ad and applying theme colors.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio481990_activity_title);
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated view with the id from its own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton = (ImageButton) this.findViewById(R.id.next)) != null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
			imageButton.setOnClickListener(this);
		}
		if ((imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
			imageButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppLabels.getLabelId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as track info being shown for the load
			// below.
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			// Read only on a fresh creation; after recreation the request was already handled.
			this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Launches from a notification never auto-play.
		this.needsAutoPlay = bundle == null && !fromNotification;
		// If the manager is idle, an expandable playlist is loaded from JSON with a maximum age of
		// 86400000 ms, one day, or 0 while track info is up, and any other playlist is built
		// directly. If it is busy, this instance just waits for its broadcast and shows the
		// refresh animation while expanding.
		if (!Audio481990_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio481990_track_types, R.array.Audio481990_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio481990/playlist_913554_781143_481990";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio481990_track_files, R.array.Audio481990_track_titles, R.array.Audio481990_track_descriptions, R.array.Audio481990_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio481990_track_types, R.array.Audio481990_track_files);
			}
			if (Audio481990_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change the music volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotationIndex = display.getRotation();
		}
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress dialog shown
	 * while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Audio481990.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio481990.this.showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling aborts the running task and removes the dialog, so the next
					// showDialog(3) builds it again.
					if (Audio481990.this.loadTask != null) {
						Audio481990.this.loadTask.cancel(true);
						Audio481990.this.loadTask = null;
						Audio481990.this.pendingTrack = null;
						Audio481990.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuShown) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the action bar.
				menuItem.setShowAsAction(2);
				if (menuItem != null) {
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; an animation requested earlier
		// starts now that the item exists.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so its callback cannot show a dialog on a destroyed
		// activity.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// Saves the list position and player state, then expands the playlist again from its
		// resources.
		case R.id.refresh: {
			this.savePlaylistState();
			this.startPlaylistExpand();
			Audio481990.getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.share: {
			String shareText = "";
			// While the service has an active track the text comes from its now-playing text, plus
			// the url for remote items, separated by a space; otherwise from this playlist's
			// current item; with neither, the app label is used.
			if (this.audioService != null && this.audioService.hasActiveTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + audioItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
			}
			String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor)) : shareText;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.configChanging = false;
	}

	/**
	 * Dialog 2 is refilled from the fields: each section (heading, divider line, text) shows only
	 * when its text is non-empty. Dialog 3 starts the fetch: live streams use RemoteInfoTask
	 * unless the url failed before, assets use AssetInfoTask, other tracks FileMetadataTask.
	 * Without a pending track the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title string.
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll is applied after the dialog has been laid
							// out.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio481990.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingTrack;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (this.isNewHtml(audioItem.url)) {
						this.pendingTrack = audioItem;
						RemoteInfoTask.TaskHandler remoteHandler = new RemoteInfoTask.TaskHandler() {

							@Override
							public final void taskComplete(boolean success, String title, String artist, String album, String year, String genre, String comment, TrackMetadata trackMetadata) {
								Audio481990.this.removeDialog(3);
								Audio481990.this.loadTask = null;
								// A failed fetch stores the url in lastBadHtml so reopening skips
								// the request, and the dialog still opens with the title alone.
								if (success && audioItem.url != null && audioItem.url.length() > 0) {
									Audio481990.this.showTrackInfo(audioItem, trackMetadata);
								} else {
									Audio481990.this.lastBadHtml = audioItem.url;
									Audio481990.this.showTrackInfo(audioItem, null);
								}
							}
						};
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteHandler);
						this.loadTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.url});
						return;
					}
					// A url that failed before goes straight to the dialog with empty metadata,
					// without the network request.
					this.showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}
				this.pendingTrack = audioItem;
				TrackInfoTask.TaskHandler infoHandler = new TrackInfoTask.TaskHandler() {

					@Override
					public final void taskComplete(boolean success, String title, String artist, String album, String year, String genre, String comment, byte[] artwork) {
						Audio481990.this.removeDialog(3);
						Audio481990.this.loadTask = null;
						// On failure the progress dialog is already removed, so only the pending
						// track is cleared and no info dialog appears.
						if (success) {
							Audio481990.this.showTrackInfo(audioItem, TrackMetadata.empty());
						} else {
							Audio481990.this.pendingTrack = null;
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
					this.loadTask = assetInfoTask;
					try {
						String uri = audioItem.url;
						String audioFolder = this.playlist != null ? this.playlist.folder : null;
						// Asset paths are prefixed with the playlist folder: folder "audio" and
						// url "a.mp3" give "audio/a.mp3".
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.loadTask = null;
						this.pendingTrack = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {

								@Override
								public final void run() {
									Audio481990.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				FileMetadataTask fileMetadataTask = new FileMetadataTask(infoHandler);
				this.loadTask = fileMetadataTask;
				fileMetadataTask.execute(new String[]{audioItem.url});
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Runnable() {

					@Override
					public final void run() {
						Audio481990.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: {
					checkedId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					checkedId = R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending request types from ensureWritePermissionThenSet; the
	 * action runs only when the first result is 0, PERMISSION_GRANTED. The pending fields are
	 * cleared in every case, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtone(this.pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtone(this.pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtone(this.pendingTrackIndex, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, an EXPANDED status triggers a fresh expansion and SAVED a load
	 * with a one day maximum age; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio481990_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.startPlaylistExpand();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the stop as part of a configuration change; onPause clears the flag again.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll position is read from the live view only while the info dialog is showing;
	 * otherwise the stored field value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the service once (flag 1 is BIND_AUTO_CREATE) and registers each of the three local
	 * receivers once, then refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps a bind still in progress from being issued a second time.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, 1);
		}
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so two writes of the JSON file do not
		// overlap.
		if (this.playlistExpandable && !Audio481990_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds when bound or a bind is still pending, since a pending bind also holds the
		// connection.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		this.stopBlinking();
	}

	/**
	 * A background of -1 leaves the control bar color unchanged; the foreground is passed on, and
	 * applyThemeColors treats -1 there as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist, reapply the stored modes
	 * over those in the file, sync it to the service and redraw; loaded playlists are also saved.
	 * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR with
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean attachToService = true;
			if ("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the playlist held before the swap: no service, or a service
				// holding a different playlist, means the new list is not attached.
				if (Audio481990.this.audioService == null
						|| Audio481990.this.audioService.getPlaylist() != null && !Audio481990.this.audioService.getPlaylist().isSamePlaylist(Audio481990.this.playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio481990.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio481990.this.getShuffleMode();
				Playlist loadedPlaylist = Audio481990_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio481990.this.playlist = loadedPlaylist;
					Audio481990.this.playlist.repeatMode = repeatMode;
					Audio481990.this.playlist.shuffleMode = shuffleMode;
					Audio481990.this.syncPlaylistToService(Audio481990.this.playlist);
					Audio481990.this.refreshPlaylistView();
					Audio481990.this.updateModeIcons();
					Audio481990.this.savePlaylist();
					if (attachToService) {
						Audio481990.this.audioService.setPlaylist(Audio481990.this.playlist);
						Audio481990.this.audioService.startPosition = 0;
					}
					Audio481990.this.updatePlaybackUi();
					if (Audio481990.this.audioService != null && Audio481990.this.isPlayingCurrentPlaylist()
							&& Audio481990.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						Audio481990.this.startBlinking();
					}
				}
				return;
			}
			if ("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio481990.this.startPlaylistExpand();
				return;
			}
			if ("com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio481990.this.audioService == null
						|| Audio481990.this.audioService.getPlaylist() != null && !Audio481990.this.audioService.getPlaylist().isSamePlaylist(Audio481990.this.playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio481990.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio481990.this.getShuffleMode();
				Playlist expandedPlaylist = Audio481990_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio481990.this.playlist = expandedPlaylist;
					Audio481990.this.playlist.repeatMode = repeatMode;
					Audio481990.this.playlist.shuffleMode = shuffleMode;
					Audio481990.this.syncPlaylistToService(Audio481990.this.playlist);
					Audio481990.this.refreshPlaylistView();
					Audio481990.this.updateModeIcons();
					if (attachToService) {
						Audio481990.this.audioService.setPlaylist(Audio481990.this.playlist);
						Audio481990.this.audioService.startPosition = 0;
					}
				}
				Audio481990.this.stopRefreshAnimation();
				return;
			}
			if (!"com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evvimex.ojokolokolo.Audio481990.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws for a status name that is not in the enum.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio481990.this.stopRefreshAnimation();
							return;
						}
						default: {
							return;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes update title,
	 * buttons, blinking and seek bar and redraw the rows; position changes move the bar, text
	 * changes set the title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio481990.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
				intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(state)) {
				case Preparing: {
					if (Audio481990.this.audioService != null) {
						Audio481990.this.setTrackTitle(Audio481990.this.audioService.getNowPlayingText());
					}
					Audio481990.this.updatePlayPauseButtons(true);
					Audio481990.this.stopBlinking();
					if (Audio481990.this.seekBar != null) {
						Audio481990.this.seekBar.setProgress(0);
					}
					Audio481990.this.setCurrentTime("0:00");
					break;
				}
				case Stopped: {
					Audio481990.this.resetSeekBar();
					Audio481990.this.updatePlayPauseButtons(false);
					Audio481990.this.stopBlinking();
					// Stopping clears the title unless it already shows the no_track placeholder.
					if (Audio481990.this.statusText != null
							&& !Audio481990.this.statusText.equals(Audio481990.this.getString(R.string.no_track))) {
						Audio481990.this.setTrackTitle("");
					}
					break;
				}
				case Playing: {
					Audio481990.this.updatePlaybackUi();
					Audio481990.this.updatePlayPauseButtons(true);
					Audio481990.this.stopBlinking();
					break;
				}
				case Paused: {
					Audio481990.this.updatePlayPauseButtons(false);
					Audio481990.this.startBlinking();
					break;
				}
				default: {
					break;
				}
				}
				RecyclerView.Adapter adapter = Audio481990.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio481990.this.seekBar != null) {
					int position = intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
					Audio481990.this.seekBar.setProgress(position);
					Audio481990.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Text that arrives while stopped is blanked unless the placeholder is shown;
					// empty or missing text becomes the no_track placeholder.
					if (Audio481990.this.audioService != null && Audio481990.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& Audio481990.this.statusText != null
							&& !Audio481990.this.statusText.equals(Audio481990.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio481990.this.getString(R.string.no_track);
				}
				Audio481990.this.setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evvimex.ojokolokolo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio481990.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player's state
	final class CacheSyncTask
	extends AsyncTask {
		Audio481990 activity;

		/**
		 * Walks the playlist off the main thread and brings each tracked item's cache state in
		 * line with the files on disk. With a service, queued items download when allowed, items
		 * still marked playing or streaming but no longer current become STOPPED, and the current
		 * item gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				boolean storageReady = NetworkUtils.isWifiConnected();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another playlist plays, each item is compared with AudioItem.empty()
					// instead of a real current item.
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop also checks isCancelled, so onStop's cancel ends it between items.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag stays only when
									// NetworkUtils.isWifiConnected() is true and the file exists;
									// otherwise the item is marked not downloaded.
									if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setDownloaded(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.download(audioItem.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										// A stopped service leaves the current item's state
										// untouched and does not count as a change.
										continue;
									}
									service = this.activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags and states are reconciled;
					// playback states are left alone.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setDownloaded(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
