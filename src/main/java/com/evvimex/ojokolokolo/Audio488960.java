/*
 * Runs a playlist screen whose list, player bar and track info dialogs stay in step with the
 * playback service and a playlist manager service. onCreate either builds the playlist straight
 * from resource arrays or asks the manager to load a saved JSON file; the manager's broadcasts
 * later deliver a finished list to refreshList and to the service. onStart binds playback and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so the
 * receivers only live between those two calls. Track info goes through dialog 3: onPrepareDialog
 * starts a lookup task for pendingTrack, and its callbacks fill the trackInfo fields and open
 * dialog 2, which onPrepareDialog fills from those fields. Shuffle and repeat modes are kept in
 * shared preferences and copied to both the local list and the service's list.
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
 * Playlist screen with player controls. Playback goes through the bound AudioService, downloads
 * through AudioCacheService, and loading, expanding and saving the list through
 * Audio488960_PlaylistManager, whose replies arrive as local broadcasts. Rows report clicks and
 * context menus through the PlaylistAdapter callbacks.
 */
public class Audio488960 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Managed dialog ids. Dialog 2 shows the gathered track info; dialog 3 is the progress dialog
     * whose preparation starts the lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes for the storage permission. The same values later choose between ringtone,
     * notification and alarm in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_RING = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Request code for the system write settings screen; onActivityResult checks it before
     * continuing a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * Context menu group ids. Each entry's item id carries the list position, so
     * onContextItemSelected takes the action from the group and the row from the id.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int STOP_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_NOW_MENU_GROUP_ID = 14;
    private static final int PLAY_NEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int START_OVER_MENU_GROUP_ID = 18;
    private static final int FORGET_CACHED_MENU_GROUP_ID = 19;

    private static boolean useDefaults = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Last text written to the title bar by setTrackTitle. It is compared with the no_track string
     * to decide whether a new title may replace it, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Filled when the playback connection binds and cleared in onDestroy. Clicks and broadcasts
     * can arrive before the bind, so most callers check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's contents. It is saved when the dialog is showing at save time
     * and set back to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2's sections; a null or empty value hides that section, with its heading
     * and line, in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before dialog 3 opens and saved in
     * onSaveInstanceState, so a recreated dialog 3 can look it up again.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task. Cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Url checked by hasNewHtml: a live stream whose url equals it skips the network lookup and
     * shows empty metadata. It is restored from the saved state key LastBad7Html.
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource arrays describe a list the manager can expand. It decides whether the
     * list is loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification. It is consumed once, by
     * refreshList or by the playback connection, whichever first finds both a list and the
     * service.
     */
    private boolean autoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, present only while refreshNeeded holds. progressPending remembers an
     * animation requested before the menu existed.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and it is
     * saved across recreation so the dialog's contents can be restored.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own list. It can be a different object from the service's list even when
     * isSamePlaylist says the two match.
     */
    private Playlist playlist;
    private CacheStateListener cacheObserver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolved once in onCreate; used in the fallback share text when no track description exists.
     */
    int appLabelIndex = -1;
    /**
     * Ringtone request waiting for a permission or settings result; -1 in both fields means none
     * is pending. pendingRingtoneType holds the list position of the row, not a RingtoneManager
     * type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated mode changes update the same toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Colors used until applyTheme runs at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;    // The color of the player indicators when they're off

    /**
     * bindRequested is set as soon as bindService is called, while serviceBound is set only once
     * the service connects. onStop unbinds when either is set, so a bind still in progress is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Never changed from true in this class; each flag gates a context menu entry and its handler,
     * and showShareButton gates the toolbar share item.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    /**
     * Phase of the blink: the next tick shows the current time when this is true and hides it when
     * false, then flips.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row from the AutoPlayTrack extra, or -1. It is read only on a fresh start and reset to -1
     * once used.
     */
    private int autoPlayIndex = -1;

    /**
     * Playback service connection. On connect it redraws the bar, reconciles the two lists and
     * performs any pending auto-play, then refreshes the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's serviceRef; the checks below still allow it
            // to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused track from this list makes the current time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            // If the service already holds the same list, the service's object replaces the local
            // one and the adapter is pointed at it, so both show one current index and state. If
            // the service has nothing, it gets the local list. If it holds a different list, it is
            // left alone, so binding never replaces other playback.
            if ((playlist != null) && (audioService != null)) {
                Playlist workingPlaylist = audioService.getPlaylist();

                if ((workingPlaylist != null) && (workingPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(workingPlaylist)) {
                        playlist = workingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(workingPlaylist);
                        }
                    }
                } else {
                    // If there's nothing in the service, then set the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the "AutoPlayTrack" extra wins over the general autoPlay
                // flag. Both are cleared once used, so a later reconnect does not start playback
                // again.
                // As in the list refresh, auto-play never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example of the mayAutoPlay test: a stopped service gives true; a service paused
                // on another list gives true; a service paused on this list, or playing anything,
                // gives false.
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlay = false;
                }
            }
            // Runs even without a list, since getShuffleMode and getRepeatMode read the saved
            // preferences first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it fills cacheService and cacheBound and tells the
     * service which data files to use. On disconnect it clears cacheBound and cacheObserver but
     * leaves cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audio488960_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked up currentTimeView.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Moves the seek bar once a second while the service plays. It reposts itself only while
     * isPlaying holds, so a pause or stop ends the loop, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A non-empty title gets any of artist, album and year in
     * parentheses, comma-separated in that order, and a remote item adds its url after a space.
     * Example: title Song, artist A, no album, year 1999, remote url u gives listening_to applied
     * to "Song (A, 1999) u". Without a title only the url is used, and a null item gives
     * listening_to of an empty string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // The url is added only for remote items, after the title and any parentheses.
                if (item.isRemote()) {
                    String address = item.url;
                    if (title.length() > 0) {
                        title = title + " " + address;
                    } else {
                        title = title + address;
                    }
                }
            } else {
                // Without a title, the url becomes the whole text if it is non-empty; otherwise
                // the text stays empty.
                String address = item.url;
                if ((address != null) && (address.length() > 0)) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets the list row in ringtoneType as a ringtone, notification or alarm sound once the
     * storage write permission is held. Without the permission, it shows a rationale dialog whose
     * OK asks for it, or asks directly. The answer arrives in onRequestPermissionsResult, which
     * reads the pending fields stored here. Cancelling or pressing Cancel drops the request.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is passed as the request code so
                                    // onRequestPermissionsResult knows which sound kind was asked
                                    // for.
                                    ActivityCompat.requestPermissions(Audio488960.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RING:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct run, so a later onActivityResult cannot repeat the request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio488960_playlist.json, passing maxAgeInMillis
     * as the max-age extra. onCreate and onRestart pass 86400000 ms, one day, or 0.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * follows.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.action.LOAD", null, this,
                Audio488960_PlaylistManager.class);
        loadIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio488960_playlist.json");
        loadIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * Sets the dialog 2 fields for a live stream. With metadata, the title gains the stream name,
     * and the stream text lists status, current and unique listeners, peak, max and bitrate on
     * separate lines. Otherwise only the item's title is kept and the stream text is empty.
     * Artist, album and year are always emptied, and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String description;
        // The != test compares object identity, so only the very object returned by
        // TrackMetadata.empty() counts as empty.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String sep = System.getProperty("line.separator");
            // Example: title Radio and stream name Jazz give Radio, two line separators, then
            // Jazz; an empty stream name leaves just Radio.
            if (metadata.getStreamName().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }
            String statusDescription = getString(
                    (metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            description = statusDescription + sep;
            String currentListenersDescription = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            description = description + currentListenersDescription + sep;
            String peakListenersDescription = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            description = description + peakListenersDescription + sep;
            String maxListenersDescription = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            description = description + maxListenersDescription + sep;
            String bitrateDescription = getString(R.string.metadata_bitrate, metadata.bitrate);
            description = description + bitrateDescription;
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Clears the lookup that has just ended. */
    void unregisterListContextMenu() {
        currentTask = null;
        pendingTrack = null;
    }

    /** The info dialog opens at its top. */
    void syncTrackInfoMetadata() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew, so it shows the fields just set. */
    void refreshOptionsMenu() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Ends a live stream lookup: the task fields are cleared at once, while the switch from dialog
     * 3 to dialog 2 is posted to the handler. Posting means that a call made from inside
     * onPrepareDialog for dialog 3 does not remove that dialog while it is still being prepared.
     */
    void onTrackMetadataFetched(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    // Reset so the new info starts at the top rather than at an older saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * For SHUFFLE the icon is only recolored with the accent, keeping its current drawable.
     * SEQUENTIAL and any other mode reset the drawable and use the off color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the local list and the service's list, then updates the indicator. It
     * saves the mode under PLAYLIST_MODE, the key getShuffleMode reads first, and shows
     * toastMessage if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist workingPlaylist;
        if (audioService != null) {
            workingPlaylist = audioService.getPlaylist();
        } else {
            workingPlaylist = null;
        }
        if (workingPlaylist != null) {
            workingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list already has the same order as the local one, for example
                // when both are one object adopted on connect, it is not shuffled a second time,
                // so the two orders stay equal.
                if ((playlist != null) && workingPlaylist.hasSameOrder(playlist)) {
                    // Already shuffled, do nothing
                } else {
                    workingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on its next
                // call.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the accent color. ALL_TRACKS keeps the
     * plain repeat drawable in the accent color. OFF and any other mode use the plain drawable in
     * the off color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the indicator and saves the mode
     * under REPEAT_MODE, the key getRepeatMode reads first; a non-empty toastMessage is then
     * shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing a track from this
     * list, so playback of another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks whether a file exists at the service's cache path for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when the url is non-null and differs from lastFailedUrl, so a null lastFailedUrl treats every
     * non-null url as new.
     */
    private boolean hasNewHtml(String newItemUrl) {
        return (newItemUrl != null) && (!newItemUrl.equals(lastFailedUrl));
    }

    /**
     * Stores the pending request and, on OK, opens the system screen where write settings can be
     * granted to this package. onActivityResult then checks the grant and continues or drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The result comes back to onActivityResult under
                            // REQUEST_WRITE_SETTINGS_CODE.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.evvimex.ojokolokolo"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /** Hands the loaded playlist to the service, keeping the service's current track if it is the same list. */
    private void setupPlaylistFromLoaded(Playlist target) {
        if (audioService != null && target != null) {
            Playlist workingPlaylist = audioService.getPlaylist();
            if (workingPlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object than the local list, the loaded list
                // only replaces it if it is the same playlist; for any other playlist the method
                // returns and the service keeps its list.
                if (!workingPlaylist.isSameInstance(playlist)) {
                    if (!workingPlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The entry point is the service's current index while that index still holds
                    // the service's current item. Otherwise the current item is searched in
                    // target, first as an item and then by url. Example: the service is on index
                    // 4, but index 4 now holds another item and the current item sits at 7 in
                    // target, so target's current index becomes 7.
                    int entryPoint = workingPlaylist.getCurrentIndex();
                    if ((entryPoint == -1)
                            || (!AudioItem.areSame(workingPlaylist.getItem(entryPoint), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            entryPoint = target.indexOf(currentItem);
                            if (entryPoint == -1) {
                                entryPoint = target.indexOf(currentItem.url);
                            }
                        } else {
                            entryPoint = -1;
                        }
                    }
                    // -1 or any index outside target leaves target's own current index as it was.
                    if (target.isValidIndex(entryPoint)) {
                        target.setCurrentIndex(entryPoint);
                    }
                }
                // Copied also when the service already holds this very list object.
                target.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no list, in which case it simply receives target.
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the accent for the player bar. -1 means use the toolbar theme's primary text color, or
     * keep the previous accent when there is no toolbar theme; any other value is used as it is.
     * The off color for the shuffle and repeat indicators is the toolbar theme's secondary text
     * color, computed with the accent, or the accent itself without a toolbar theme. onCreate
     * calls this with -1, and onToolbarSwatchReady calls it with the body swatch.
     */
    private void applyTheme(int defaultSwatch) {
        if (defaultSwatch == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = defaultSwatch;
        }

        indicatorColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    /**
     * Sends the list item at index ringtoneType to SetRingtoneService as a sound of the
     * RingtoneManager type in buttonType. It checks in order: external storage mounted, a
     * playlist, a valid index, not a live stream, and telephony for a ringtone. Each failed check
     * shows its own long toast instead of sending.
     */
    private void setRingtone(int ringtoneType, int buttonType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(ringtoneType)) {
                    item = playlist.getItem(ringtoneType);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio488960.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(buttonType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = null;
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs hasTelephony.
                        if (hasTelephony() || (buttonType != RingtoneManager.TYPE_RINGTONE)) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", buttonType);
                        }
                        if (intent != null) {
                            startService(intent);
                        } else {
                            Toast.makeText(Audio488960.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio488960.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio488960.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio488960.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(buttonType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily and cached; unlike titleView and seekBar, onStop does not reset this view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of a row. It marks the row current in the local list, hands the list to the
     * service and sends the play action with the index. The item comes from the adapter, so
     * nothing plays when the adapter or the service is missing, although the local index still
     * moves.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item only gates the call; the service is sent the index, not the item.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;   // causes song name to get re-set
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent starts the connection that onStop later unbinds;
                // setting bindRequested stops onStart from binding a second time.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                // Any other value throws, so callers must pass one of the three types and never a
                // list position.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState can
     * save it and onCreate can restore it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and then save it to the
     * JSON file. The playlist built here without the arrays is registered with the manager first;
     * it carries the id, the saved modes and the owner class name. The refresh animation runs
     * until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent listIntent = new Intent("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488960_PlaylistManager.class);
        // The id must match the one onCreate uses, so isSamePlaylist can treat the expanded list
        // as the same playlist.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio488960/playlist_913554_781143_488960";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio488960_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        listIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488960_track_files);
        listIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488960_track_titles);
        listIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488960_track_descriptions);
        listIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488960_track_types);
        listIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio488960_playlist.json");
        listIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(listIntent);
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, creating the adapter on first use. It then scrolls to the
     * position savePlaylistState stored under listIndex and performs any pending auto-play once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as context and as both row listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488960)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity class, so the list position does not mix with
        // the mode preferences in getPrefs.
        SharedPreferences listState = this.getPreferences(Context.MODE_PRIVATE);
        if (listState != null) {
            int listIndex = listState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // The AutoPlayTrack row wins over the general flag. Playback starts only when the
            // service is stopped, or paused on another list, so a running track is never cut off.
            if (autoPlayIndex >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && (!isCurrent)))
                    ) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlay) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && (!isCurrent)))
                    ) {
                    playTrack(0);
                }
            }
            // Cleared after any refresh made while the service is connected, whether or not
            // playback started. Without the service it survives until the connection callback.
            autoPlay = false;
        }
    }

    /**
     * A fixed name, unlike getPreferences, which is tied to the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evvimex.ojokolokolo.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Gets the repeat mode from the prefs or, if not there, the playlist or the service
     * or the default, whichever seems to be the most relevant. */
    private Playlist.RepeatMode getRepeatMode() {
        String modeName = null;
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default OFF means a missing key still gives a mode, so the fallbacks below run
            // only if getPrefs returns null. A saved name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /** Gets the shuffle mode from the prefs or, if not there, the playlist or the service
     * or the default, whichever seems to be the most relevant. */
    private Playlist.ShuffleMode getShuffleMode() {
        String modeName = null;
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As in getRepeatMode, a missing key gives SEQUENTIAL, and an unknown saved name makes
            // valueOf throw IllegalArgumentException.
            modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /** Saves the list view position into the activity preferences using the key "listIndex",
     * together with the playlist's player state and current track. */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead, so
            // refreshList scrolls to the top.
            if (firstCompletelyVisible == -1) firstCompletelyVisible = 0;
            SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor listPrefsEditor = listPrefs.edit();
                if (listPrefsEditor != null) {
                    listPrefsEditor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        listPrefsEditor.putString("playerState", playlist.playerState.name());
                        listPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a list that matches the local one by isSamePlaylist;
     * AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing settings, so writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise it sets
     * progressPending, so onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears progressPending, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up again on every call
     * because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service holding another list, the bar is disabled and shows
            // 0:00, no_track and the play button, and all rows are redrawn.
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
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
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already set, for example an error message from a broadcast, is kept;
                    // playTrack clears titleView to force this branch, and a bar still showing
                    // no_track is replaced.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each call. User drags seek the service only
                // while this list is playing; otherwise only the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the local list to the manager and asks it to write the JSON file; onStop and a
     * completed load call this.
     */
    private void savePlaylist() {
        Intent listIntent = new Intent("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.action.SAVE", null, this,
                Audio488960_PlaylistManager.class);
        listIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio488960_playlist.json");
        Audio488960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(listIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also makes the time visible again, since the blink may have stopped on its hidden
     * phase. Nothing happens until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row, and only when the position is valid. Every entry carries the
     * row position as its item id, which onContextItemSelected reads back. The track info entry
     * needs an item at that row.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488960_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen. The result code is not used, only whether
     * the permission is now held. If it is, the pending request continues into the storage
     * permission check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons. Play, pause and stop go to the service as intents. Prev
     * and next go to the service only while it plays this list; otherwise they move the local
     * list's current index. Shuffle toggles between its two modes, and repeat cycles through OFF,
     * ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first makes the service take this list, so it switches away from any
                    // other list. It starts at the local current index, or at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without service playback of this list, the arrows only move the highlighted
                    // row and nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio488960.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio488960.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next press turns shuffle
                // off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example: OFF becomes ONE_TRACK, then ALL_TRACKS, then OFF again, each time with
                // a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the action from the group id and the row from the item id. Items with id -1, or in a
     * group not listed, go to the superclass. Every listed group returns true even when its checks
     * stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        // -1 marks an item not built by onCreateTrackContextMenu, which always uses a row position
        // as the id.
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm first make sure write settings are allowed,
                // then the storage permission is checked, and finally setRingtone runs.
                case RINGTONE_MENU_GROUP_ID:
                {
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RING, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RING, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case NOTIFICATION_MENU_GROUP_ID:
                {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case ALARM_MENU_GROUP_ID:
                {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                }

                // Shares the row's description as plain text; with a missing list or row a toast
                // is shown instead and nothing is sent.
                case SHARE_MENU_GROUP_ID:
                {
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appLabelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case TRACK_INFO_MENU_GROUP_ID:
                {
                    // Only records the row and opens dialog 3; the lookup itself starts in
                    // onPrepareDialog for that dialog.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingTrack = item1;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                }

                // Downloads the row and plays it once the download completes. The play intent
                // names the row, the playlist id and the manager's action prefix, and it carries a
                // pending intent that reloads the saved list. The download goes through the
                // connected cache service or, without it, through a DOWNLOAD intent to the same
                // service.
                case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // A fresh request code per pending intent keeps Android from matching
                            // an earlier PendingIntent that differs only in extras, whose old
                            // extras would otherwise be delivered.
                            int autoPlayRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent autoPlayIntent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoPlayIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio488960_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                autoPlayIntent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", title);
                            }
                            // Loading the JSON file through the manager gives the service the list
                            // without this screen.
                            Intent playlistIntent = Audio488960_PlaylistManager.createLoadIntent(this,
                                    "Audio488960_playlist.json");
                            autoPlayIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode,
                                    autoPlayIntent, 0);

                            if (pendingIntent != null) {
                                // With the cache service connected the call is direct; otherwise
                                // the same request travels as intent extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Downloads the row without playing it, for downloadable items that are not live
                // streams.
                case DOWNLOAD_MENU_GROUP_ID:
                {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.url);
                            } else {
                                Intent intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item1.url);
                                intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Needs the connected cache service; without it nothing is cancelled.
                case STOP_DOWNLOAD_MENU_GROUP_ID:
                {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.url);
                        }
                    }
                    handled = true;
                    break;
                }

                // Play now and play next both start the row at once through playTrack.
                case PLAY_NOW_MENU_GROUP_ID:
                case PLAY_NEXT_MENU_GROUP_ID:
                {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Pause and stop act only on the row the service is currently playing from this
                // list; any other row is ignored.
                case PAUSE_MENU_GROUP_ID:
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                case STOP_MENU_GROUP_ID:
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                // Start over rewinds the live track when the row is current in this list and
                // clears the row's saved progress in the cache. For any other row only the cache
                // progress is cleared, which needs the cache service. Rows are redrawn only if
                // something changed.
                case START_OVER_MENU_GROUP_ID:
                {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case FORGET_CACHED_MENU_GROUP_ID:
                {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item1.url);
                            } else {
                                Intent intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item1.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Group ids this screen does not handle are passed to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen, restores the track info state and decides how the list is obtained. The
     * list comes through the manager when the resource arrays allow expansion and no load is
     * running; otherwise it is built directly from the arrays. Binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488960_activity_title);

        // The controls layout is inflated into the stub before any of its buttons are looked up,
        // so the lookups below can find them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play and pause are looked up once and cached for updatePlayPauseButtons; onStop does not
        // clear them.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // findViewById is used without a null check here; the layout from setContentView must
        // contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelIndex == -1) appLabelIndex = AppLabels.getLabelId(this);

        // restoringTrackInfo is true when dialog 2 was open or a lookup was in progress; either
        // way the load below passes 0 instead of 86400000.
        boolean restoringTrackInfo;
        if (savedInstance != null) {
            restoringTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstance.getString("LastBad7Html");
            // A pending track is restored so the recreated dialog 3 can look it up again in
            // onPrepareDialog.
            pendingTrack = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstance.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The AutoPlayTrack extra and the autoPlay flag apply only to a fresh start. Recreation
        // keeps the current playback, and a launch from a notification never auto-plays.
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = (savedInstance == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlay = (savedInstance == null) && !fromNotification;

        // While a load is already running, its broadcast will deliver the list, so no new load
        // starts. The expandable flags are recomputed only on a fresh start; otherwise they come
        // from the saved state.
        boolean playlistIsLoading = Audio488960_PlaylistManager.isLoading(this);
        if (!playlistIsLoading) {
            // No playlist is loading, so determine whether we can load one
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488960_track_types,
                    R.array.Audio488960_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start passes 86400000 ms, one day, while restoring the info
                // dialog passes 0.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with the saved modes applied.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio488960/playlist_913554_781143_488960";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.withResources(this, R.array.Audio488960_track_files,
                        R.array.Audio488960_track_titles,
                        R.array.Audio488960_track_descriptions,
                        R.array.Audio488960_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Without saved state the flags are unknown, so they are recomputed here for the menu
            // and onStop.
            if (savedInstance == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio488960_track_types,
                        R.array.Audio488960_track_files);
            }

            // An expansion already in progress keeps its animation running on the new instance.
            if (Audio488960_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors are applied after all controls exist; onToolbarSwatchReady may apply them again
        // with the toolbar's swatch.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Their contents are filled in onPrepareDialog, which runs
     * before each showDialog displays them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the track.
                // With no task running, the dialog just closes and stays cached.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Keeps the share item as a toolbar icon when showShareButton holds, and keeps the refresh
     * item only while refreshNeeded holds. A refresh requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can reach it
        // later.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Unhandled items fall through to the superclass, and the method
     * returns false only when neither handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always just shows the no_current_track toast here.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so refreshList can scroll back to it when
                // PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items count as handled only when a list exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share prefers the service's now-playing text plus the url of a remote current item,
            // even when the service plays another list. Without an active track it describes the
            // local current row. When everything is empty it shares listening_to with the app
            // label.
            case R.id.share: {
                String trackDescription = "";
                if ((audioService != null) && audioService.hasActiveTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && (!itemTitle.equals(getString(R.string.no_track)))) {
                        trackDescription = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + item1.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // getCurrentIndex is checked first, so only a list with a current row is
                    // described.
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        // A false result from the superclass is returned as false; anything handled here returns
        // true.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) return false;
        }
        return true;
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG: {
                // Nothing is filled while showingTrackInfo is false. Each of artist, album, year,
                // stream and description shows with its heading and divider only when non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Sections are shown or hidden on every preparation, so a reused dialog never
                    // keeps a section from earlier info.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied from a posted runnable, so it
                            // runs after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Chooses how to read the track info for pendingTrack. A live stream whose url differs
            // from lastFailedUrl is queried over the network. One matching lastFailedUrl goes straight to an
            // empty result. Assets and files each use their own task. Every path ends in
            // showTrackInfo, which removes this progress dialog.
            case GET_TRACK_INFO_DIALOG: {
                // A local copy is used for the whole lookup, so later changes to pendingTrack do
                // not affect which track is read.
                final AudioItem trackToLookUp = pendingTrack;
                if (trackToLookUp != null) {
                    if (trackToLookUp.type.isLiveStream()) {
                        if (hasNewHtml(trackToLookUp.url)) {
                            pendingTrack = trackToLookUp;
                            RemoteInfoTask task = new RemoteInfoTask(new Audio488960MetadataCallback(this, trackToLookUp));
                            // Stored so that cancelling dialog 3 or onDestroy can stop this fetch.
                            currentTask = task;
                            task.execute(new String[] { trackToLookUp.url });
                        } else {
                            onTrackMetadataFetched(trackToLookUp, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingTrack = trackToLookUp;
                    Audio488960TrackInfoCallback listener = new Audio488960TrackInfoCallback(this, trackToLookUp);
                    if (trackToLookUp.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String fileName = trackToLookUp.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is folder/name when the list has a non-empty folder,
                            // else the name alone; for example, folder audio and name a.mp3 give
                            // audio/a.mp3.
                            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException for a missing asset. In that case the
                            // lookup is cleared and Audio488960FallbackRunnable is posted instead
                            // of starting a task.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                // Posted rather than run directly, so dialog 3 finishes preparing
                                // before the fallback handles it.
                                handler.post(new Audio488960FallbackRunnable(this, trackToLookUp));
                            }
                        }
                        break;
                    }
                    // Items that are neither live streams nor assets are read from their url by
                    // FileMetadataTask.
                    FileMetadataTask task = new FileMetadataTask(listener);
                    currentTask = task;
                    task.execute(new String[] { trackToLookUp.url });
                } else {
                    // The pending track has disappeared
                    if (handler != null) {
                        handler.post(new Audio488960ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is prepared. Any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int index =
                    (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int index;
                // ONE_TRACK maps to the single entry and ALL_TRACKS to the all entry.
                switch (mode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        index = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request: a grant runs setRingtone for the stored row, with
     * the sound type named by the request code. A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RING:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the answer, including for codes passed to the superclass, so a later
        // settings result cannot replay the request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return from the background an expandable list is refreshed. If the manager's last status
     * was EXPANDED, it expands again; if SAVED, it reloads with a one-day max age; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio488960_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from dialog 2 only while it is showing; otherwise the
        // key is left out, and onCreate reads its default of 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start and registers the three local receivers, each only
     * when not already registered; onStop undoes all of this. The player bar is redrawn at the end
     * from whatever audioService currently holds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind when playTrack has already bound the service during
        // this start.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are local broadcasts, so they only see intents sent through
        // LocalBroadcastManager in this app.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // onServiceConnected redraws the bar again once the bind completes.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is still saving, cancels the cache task, unbinds
     * and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping while a save runs keeps two saves of the same file from overlapping.
        if (playlistExpandable && (!Audio488960_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so updatePlayerUi and setTrackTitle look them up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The body swatch, even -1, goes to
     * applyTheme, where -1 selects the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodySwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(bodySwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current list,
     * apply the saved modes, hand it to the service and refresh the screen; LOADED also saves it
     * back and redraws the player bar. NOT_LOADED triggers a full expansion, and ERROR only stops
     * the animation after an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided against the old list, before it is replaced. It is false when the
                // service is missing or holds a different list, and true when it holds the same
                // list or none.
                boolean currentPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylist = false;
                }

                // The saved modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio488960_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setupPlaylistFromLoaded may already hand the list to the service; the step
                    // below also covers the case where it returned early.
                    setupPlaylistFromLoaded(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // Only a service that was on this list, or on no list, receives the loaded
                    // object.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean currentPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio488960_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setupPlaylistFromLoaded(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even if the manager had no list to deliver.
                stopRefreshAnimation();
            } else if ("com.evvimex.ojokolokolo.Audio488960.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the player bar and ignores every one of them while the
     * service holds another list. State changes set the buttons, blinking and title, then redraw
     * the rows. Position, now-playing text and error broadcasts update only the bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // audioService is also null-checked inside isPlayingCurrentPlaylist, so broadcasts
            // before the bind are dropped here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears a real title but leaves no_track as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String newTitle = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    // A non-empty text arriving while the player is stopped is blanked, so the
                    // last track's name does not reappear. This does not happen while the bar
                    // still shows no_track.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.evvimex.ojokolokolo.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the network settings and the player. */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Object> {
        Audio488960 activity;

        /**
         * Goes through every item the cache service tracks. A downloaded flag whose file is
         * missing, or may not be kept, is cleared. A DOWNLOADED state without the flag is either
         * confirmed or reset to NONE. Queued items download when auto download is allowed, and
         * PLAYING or STREAMING states on rows other than the service's current one become STOPPED.
         * The loop stops early when cancelled, and the method returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object... objects) {
            boolean cacheItemChanged = false;

            Playlist list = activity.playlist;
            if ((list != null) && (activity.cacheService != null)) {
                boolean keepCachedFiles = NetworkUtils.isStorageAllowed();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list, so no row
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            // Untracked items are skipped by the cache checks, but the current row
                            // still gets its player state below.
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        cacheItemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheItemChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Only live streams and non-downloadable items are skipped when
                                // starting queued downloads.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !itemIsCurrent)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    cacheItemChanged = true;
                                }
                            }

                            // Mark the current track with the player's state
                            if (isCurrentPlaylist && itemIsCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped current item keeps its cache state; continue skips
                                    // setStatus and the change flag.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(key, state);
                                cacheItemChanged = true;
                            }
                        }
                    }
                } else {
                    // Playlist but no audio service, so only the cached files can be checked
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheItemChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return Boolean.valueOf(cacheItemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheItemChanged = (Boolean) result;
            // The redraw is skipped after a cancel and when nothing changed.
            if (!isCancelled() && cacheItemChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
