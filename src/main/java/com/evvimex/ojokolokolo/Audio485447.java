/*
 * Runs one audio-player screen: it gets a playlist, shows it in a RecyclerView, and drives a bound
 * AudioService mostly by starting it with action intents, with seeking done by direct calls.
 * Loading, expanding and saving the playlist happen in Audio485447_PlaylistManager. That manager
 * answers with local broadcasts, which PlaylistManagerReceiver turns into a new `playlist` and
 * pushes into the service through syncServicePlaylist. AudioServiceReceiver turns player
 * broadcasts into seek-bar, time-label, title and play/pause updates, plus a blinking time label
 * while paused. Shuffle and repeat modes live in SharedPreferences and are read back by
 * getShuffleMode and getRepeatMode for the indicators, the menus and new playlists. onStart binds
 * the service and registers three receivers and onStop undoes both, so service-dependent code has
 * to tolerate a null or stale audioService.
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

import com.evvimex.ojokolokolo.Playlist.RepeatMode;
import com.evvimex.ojokolokolo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons, which setupUi wires to it.
 * It is also the track-click and context-menu listener that refreshPlaylistView passes to
 * PlaylistAdapter.
 */
public class Audio485447 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * -1 means not yet resolved. onCreate replaces it with AppLabels.getLabelId, and both share
     * paths pass it to AppLabels.getLabel when building fallback text.
     */
    int themeColor = -1;
    /**
     * Shared by all instances. Only isParentReachable reads it, to test for the "material" theme.
     */
    private static ThemeHelper helper = new ThemeHelper();
    private static boolean firstRun = true;
    // Bundle keys
    private static final String SHOWING_TRACK_INFO00 = "ShowingTrackInfo";
    /**
     * These keys are written by onSaveInstanceState and read back in onCreate. Together they carry
     * the track-info dialog contents and the UI flags across recreation.
     */
    private static final String TRACK_INFO_TITLE00 = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM00 = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST00 = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR00 = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST00 = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION00 = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY00 = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO00 = "GettingTrackInfo";
    /**
     * This key stores lastBadUrl.
     */
    private static final String LAST_BAD7_HTML00 = "LastBad7Html";
    private static final String STATUS_TEXT00 = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY00 = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION00 = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE00 = "PlaylistIsExpandable";
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog/removeDialog API. onCreateDialog builds each dialog once and
     * onPrepareDialog fills or starts it before every display.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes serve as the requestCode for requestPermissions and as the switch keys choosing
     * the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Remembers which sound type and which track a permission flow is for. The later callbacks
     * (dialog buttons, onRequestPermissionsResult, onActivityResult with code 50) resume or clear
     * the flow from these. -1 in either field means no flow is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    // UI
    private Playlist playlist;
    /**
     * trackInfoView is inflated in onCreateDialog and filled in onPrepareDialog. showingTrackInfo
     * is true while the info dialog should be up; it is saved across recreation and cleared by the
     * dialog's OK or cancel.
     */
    private View trackInfoView; boolean showingTrackInfo;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Set from the dark swatch colour in onToolbarSwatchReady and used as the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * Set true when a non-configuration instance is handed out and reset to false in onPause.
     */
    private boolean retainingInstance;
    // Track info
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog, and each newly opened info dialog
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Kept so that cancelling the progress dialog or destroying the activity can cancel the
     * running fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track the info dialog is for. It is parcelled into saved state so onPrepareDialog can
     * restart the fetch after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last live stream that yielded no metadata. hasNewErrorUrl compares against it so
     * the same stream is not queried again.
     */
    volatile String lastBadUrl;
    // Service
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Filled from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * serviceBindRequested is set when bindService is called; serviceBound is set only once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast object is created lazily and reused by showToast. Each new message replaces the
     * text of the same toast.
     */
    private Toast toast = null;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStateListener cacheManager;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found, and the flag is
     * saved across recreation.
     */
    private boolean progressPending;
    // Colors
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    // Menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Feature switches for the ringtone, notification, alarm and share entries. They are consulted
     * both when building the menus and when handling their items, and all start enabled.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // Status
    private String statusText;
    /**
     * The visibility the blink runnable will apply next. It flips on every tick, so the time label
     * alternates between hidden and shown.
     */
    private boolean titleBlinkVisible = false;
    // Handler
    private final Handler uiHandler = new Handler();
    // Rotation
    private static final int ROTATION_UNDEFINED = -1;
    /**
     * ROTATION_UNDEFINED until onCreate reads the default display's rotation.
     */
    private int displayRotation = ROTATION_UNDEFINED;
    // Playlist
    private static final String EXTRA_TRACK_FILES = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These extras carry R.array resource ids, not arrays. expandPlaylist sends the four ids
     * defined below under these keys.
     */
    private static final String EXTRA_TRACK_TITLES = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_DESCRIPTIONS = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME";
    private static final int EXPANDED_PLAYLIST_FILES = R.array.Audio485447_track_files;
    private static final int EXPANDED_PLAYLIST_TITLES = R.array.Audio485447_track_titles;
    private static final int EXPANDED_PLAYLIST_DESCRIPTIONS = R.array.Audio485447_track_descriptions;
    private static final int EXPANDED_PLAYLIST_TYPES = R.array.Audio485447_track_types;
    /**
     * Every load, save and expand request, and the load intent given to the download-and-play
     * path, name this file. All of them therefore act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio485447_playlist.json";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Given as the expander id in expandPlaylist and in the non-expandable branch of onCreate.
     */
    private static final String CACHE_KEY = "Audio485447/playlist_913554_781143_485447";
    /**
     * The first factor is cast to long, so the product 24 × 60 × 60 × 1000 = 86,400,000 ms is
     * computed in long arithmetic. onCreate and onRestart pass it to loadPlaylist.
     */
    private static final long EXPANDED_PLAYLIST_MAX_AGE_MILLISECS = (long) 24 * 60 * 60 * 1000; // 1 day
    /**
     * Actions sent to Audio485447_PlaylistManager. The five broadcast names below are its replies,
     * and onStart registers PlaylistManagerReceiver for all five.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.evvimex.ojokolokolo.Audio485447.PlaylistManager.broadcast.ERROR";
    /**
     * playlistExpandable is true when Playlist.isExpandable says the resource arrays must be
     * expanded. In that case the list arrives from the manager, onStop saves it and onRestart
     * reloads or re-expands it. needRefreshAction keeps the refresh menu item in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    // RecyclerView
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayTrackIndex comes from the AutoPlayTrack extra, and autoStartPending is set, only on
     * a fresh launch. Whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service consumes them. playlistTask is cancelled in onStop.
     */
    private int autoPlayTrackIndex = -1; private boolean autoStartPending; private CacheSyncTask playlistTask;
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";

    // ServiceConnection callbacks
    // ----------------------------------------------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on each bind: stores the service, refreshes the controls, then reconciles
        // playlists. A null or empty service list is given the activity's list. A service list
        // with the same tracks is adopted, so the activity, adapter and service share the
        // service's object and its order. A different non-empty list is left alone. Auto-play is
        // switched off in both hand-over cases, so reconciling never starts playback by itself.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference holder. The null checks on audioService below cover
            // get() yielding nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // When this list is already paused in the service, the blinking current-time label is
            // resumed on reconnect.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startTitleBlink();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0; // Force start at first visible index
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist); // Replaces current tracks w/ service's
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // Force start at first visible index
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launching intent wins over auto-start. Both
                // flags are cleared so each fires at most once. If the playlist or service is
                // still missing here, refreshPlaylistView consumes them later instead.
                // As in the list refresh, auto-play never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // mayAutoPlay is computed after the adoption above, so a paused service whose list
                // was just adopted compares equal and stays paused. Example: launched with
                // AutoPlayTrack=3 while the service is stopped gives playTrack(3). If the service
                // is playing, nothing starts and the index is still cleared.
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoStartPending = false;
                }
            }
            // Redraws the shuffle and repeat icons from the stored modes now that the service is
            // known.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here. audioService keeps its reference until onDestroy
            // nulls it, and playTrack rebinds when it finds serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // On connect, switches the cache service to "audio_cache.dat" and preloads
            // "Audio485447_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audio485447_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheManager = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Applies the pending visibility and then flips the flag. With the flag starting
                // false, the first tick hides the label, the next shows it, and so on until
                // stopTitleBlink.
                int viz = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(viz);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // getPosition reports -1 when no position is known. The bar then gets -1, which
                // SeekBar clamps to 0, and the label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reposts itself only while playing, so polling ends by itself after a pause or
                // stop. updateControls posts it again when playback is running.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Access and modification
    // ----------------------------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() { return getSharedPreferences("com.evvimex.ojokolokolo.AudioActivity", MODE_PRIVATE); }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF. RepeatMode.valueOf
     * either returns a constant or throws IllegalArgumentException for an unknown stored name. So
     * the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
     * setShuffleMode writes this key.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    // Utils
    // ----------------------------------------------------------------------------------------------------------------
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // returns false, which hides the ringtone menu entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true. From M
     * on, Settings.System.canWrite decides, and a false result sends the context menu to
     * requestWriteSettingsPermission.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the key is non-empty, and the path the service
     * maps it to exists. A null or empty key returns false without calling the service.
     * CacheSyncTask passes cacheItem.fileName as the key.
     */
    private boolean isAudioCachedOnDisk(String cacheKey)
    {
        return cacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(cacheService.getCachePath(cacheKey)).exists();
    }

    /**
     * Selects index in the activity's playlist first, then hands that list to the service with
     * auto-play off and sends a play intent carrying the index. If the adapter has no item at
     * index, or no service reference exists yet, it returns with only the selection moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read through the adapter, which after onServiceConnected may hold the
        // service's playlist object rather than a separate copy.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track == null)
            return;

        // Without a service reference no play intent is sent, and the selection made above stays.
        if (audioService == null)
            return;

        // Set playlist
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // Start playing
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);
        startService(intent);
        // Clears the cached title view so the next setTrackTitle looks it up again.
        titleView = null;
        // Reached with a service reference but serviceBound false, as after onServiceDisconnected
        // or onStop. Binding again with the play intent makes onServiceConnected rerun its
        // playlist reconciliation.
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateControls();
    }

    /**
     * Stores the request code and track, then either asks for WRITE_EXTERNAL_STORAGE or, when
     * already granted, sets the sound at once and clears the stored pair. If a rationale is due, a
     * dialog comes first: OK requests the permission with the stored code, while Cancel or
     * dismissal clears the pair. A system grant arrives in onRequestPermissionsResult, which uses
     * permissionTrackIndex.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio485447.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // The result is handled in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code sets
        // nothing, but the pair is still cleared.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes and push it into the service. NOT_LOADED falls back to expanding from
     * the resource arrays. An ERROR whose status is ERROR_EXPANDING stops the refresh animation,
     * and SAVED triggers nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed against the old playlist, before it is replaced. It is true when the
                // service has no list or holds one with the same tracks as this screen's old list.
                // In that case the service is pointed at the new list after syncServicePlaylist,
                // even where that method returned early.
                boolean rebuildServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The broadcast carries no playlist. The list is read from the manager's static
                // current playlist, which savePlaylist and expandPlaylist also set before starting
                // the manager.
                Playlist newPlaylist = Audio485447_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // A loaded list is saved again through the manager right away. The EXPANDED
                    // branch does not save, because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (rebuildServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Force start at first visible index
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startTitleBlink();
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A failed load falls back to a full expansion from the resource arrays. That also
                // starts the refresh animation, which EXPANDED or ERROR_EXPANDING later stops.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean rebuildServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio485447_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (rebuildServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Force start at first visible index
                    }
                }
                // Stopped even when the manager returned no playlist, so the animation cannot stay
                // running after an expansion reply.
                stopRefreshAnimation();
            }
            else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action))
            {
                // The status travels as an enum name, and PlaylistStatus.valueOf throws on a name
                // that is not a constant. Only ERROR_EXPANDING has an effect here.
                String statusName = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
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

    // Receives messages from the broadcasts reporting the audio service
    // status.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Drops every broadcast unless the service is playing this screen's list, so playback of
         * another list never changes these controls. After a state change the adapter is redrawn
         * so the rows follow the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // While a track prepares, the title shows the service's now-playing text, the
                    // pause button appears, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // On stop, the title is blanked unless it currently shows the no-track text,
                    // which is then kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A pause swaps in the play button and starts the blink timer on the
                    // current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is used both as seek bar progress and as the formatted time.
                // It shares units with the bar's max, which updateControls sets from getDuration.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no-track string. Text that arrives while the service
                // is stopped blanks the title, unless the title currently reads no-track.
                String title = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTrackTitle(title);
            }
            else if (!"com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evvimex.ojokolokolo.broadcast.ERROR".equals(action))
            {
                // ERROR broadcasts replace the title with their message when one is present.
                String errorMessage = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Saves the dialog and UI state that onCreate restores. The pending item is parcelled only
     * while a fetch is in progress. The scroll offset is written only while the info dialog shows,
     * so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO00, pendingTrackInfoItem);
        outState.putString(LAST_BAD7_HTML00, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO00, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY00, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE00, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM00, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST00, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR00, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST00, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION00, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY00, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION00, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE00, playlistExpandable);
        outState.putString(STATUS_TEXT00, statusText);
    }

    /**
     * Records the text in statusText even when no view is found, because updateControls and the
     * Stopped handling compare statusText with the no-track string. The view is looked up lazily
     * and cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }

    /**
     * Same lazy lookup as setTrackTitle. currentTimeView is never reset, so it keeps the first
     * view found.
     */
    private void setCurrentTime(String message)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    /**
     * Same lazy lookup for the total-time label. totalTimeView is never reset after it is found.
     */
    private void setTotalTime(String message)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(message);
    }

    /**
     * Puts the bar and the current-time label back to the start. The bar is looked up if onStop
     * has cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Re-syncs the whole control strip from the service. With the service playing this list, it
     * enables seeking, sizes the bar to the duration, fills the title when it is missing or reads
     * no-track, shows both times, restarts the poller while playing and installs a seek listener.
     * Otherwise it disables the bar, shows 0:00 times and the no-track title, stops blinking and
     * redraws the list. The bar is looked up on every call because onStop clears it.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasActiveTrack())
            {
                // The bar's max and the total-time label both come from getDuration, so the
                // progress positions and the labels share units.
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                String curTimeStr = "0:00";
                int curTime = audioService.getPosition();
                if (curTime != -1)
                {
                    seekBar.setProgress(curTime);
                    curTimeStr = TimeFormatter.format(curTime);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTime(curTimeStr);
                // A duration of -1 means unknown and leaves the total label at 0:00.
                int totTime = audioService.getDuration();
                String totTimeStr = "0:00";
                if (totTime != -1)
                    totTimeStr = TimeFormatter.format(totTime);
                setTotalTime(totTimeStr);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only while the service plays this list,
                    // although the label follows the thumb in both cases. setProgress calls from
                    // the poller arrive with fromUser false and are ignored.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });
            // Button visibility follows the service's live playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until the time view has been looked up, because currentTimeView is filled
     * lazily by setCurrentTime. Forcing the label visible first means a restart never begins from
     * a hidden label.
     */
    private void startTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the label visible, when it exists, so stopping mid-blink cannot leave it hidden.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The requested state is combined with isPlayingCurrentPlaylist, so the play button shows
     * while another list plays. When both views exist, exactly one is visible: playing shows pause
     * and hides play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null URL that differs from lastBadUrl. Example: with lastBadUrl null, "x"
     * gives true. Once showTrackInfo records "x", the next request for "x" gives false, and the
     * dialog opens without a query.
     */
    private boolean hasNewErrorUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE tints the current icon with primaryColor. SEQUENTIAL resets the shuffle drawable and
     * tints it with secondaryColor, so the tint alone marks the mode.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView == null)
            return;
        switch (mode)
        {
            case SHUFFLE:
                shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon
     * and differ only in tint: primary for ALL_TRACKS, secondary for OFF.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null)
            return;
        switch (mode)
        {
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                // This filter replaces the theme-colour filter set on the line above, so
                // primaryColor is the tint that shows.
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's list, shuffling it for SHUFFLE, and to the service's
     * list. The service list is shuffled separately only when the activity list is missing or
     * their orders differ after the first shuffle. The mode is then stored under PLAYLIST_MODE.
     * commit() writes synchronously, so the next getShuffleMode sees the new value.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the service and the activity list, redraws the icon and stores REPEAT_MODE
     * synchronously. A toast appears only for a non-empty message; the options-menu path passes
     * null.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid track, not a live stream,
     * and telephony for ringtones. The first failure shows a long toast, and those about storage
     * and live streams name the sound type. The actual work goes to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display strings. Any other value throws
     * IllegalArgumentException, and the callers only pass those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Ignores null or empty text and otherwise reuses the single toast, replacing its text before
     * showing it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the task and pending item at once, so a cancel or a recreation does not restart a
     * finished fetch. The dialog work is posted to uiHandler. That work closes the progress
     * dialog, builds the title and a status block from stream metadata when any exists, blanks
     * artist, album and year, and opens DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata shoutcastMetadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // This is a reference comparison with TrackMetadata.empty(). Only that
                    // object counts as "no metadata".
                    boolean hasMetadata = shoutcastMetadata != null &&
                            shoutcastMetadata != TrackMetadata.empty();
                    String status = "";
                    if (hasMetadata)
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = shoutcastMetadata.getStreamName();
                        if (title.length() > 0)
                        {
                            // Example: item title "Morning" with stream name "Live One" gives
                            // "Morning", a blank line, then "Live One". An empty stream name
                            // leaves only the item title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    title;
                        }
                        else
                            trackInfoTitle = item.title;
                        // Status lines are joined by the platform line separator: online or
                        // offline (from online != 0), current and unique listeners, peak, max,
                        // then bitrate.
                        status = (getString(shoutcastMetadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                                + lineSeparator +
                                (getString(R.string.metadata_current_listeners,
                                        shoutcastMetadata.currentListeners,
                                        shoutcastMetadata.uniqueListeners))
                                + lineSeparator +
                                (getString(R.string.metadata_peak_listeners,
                                        shoutcastMetadata.peakListeners))
                                + lineSeparator +
                                (getString(R.string.metadata_max_listeners,
                                        shoutcastMetadata.maxListeners))
                                + lineSeparator +
                                (getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no metadata is remembered, so the next info request
                    // for it opens the dialog straight away.
                    if ((shoutcastMetadata == null || shoutcastMetadata == TrackMetadata.empty()) && item.type.isLiveStream() && hasNewErrorUrl(item.url))
                        lastBadUrl = item.url;
                }
            });
        }
    }

    /**
     * Builds share text wrapped in the listening_to string. With a title, non-empty artist, album
     * and year are appended in parentheses in that order, and remote items get their URL after a
     * space. Example: title "Song", artist "A", year "1999", remote url "u" gives "Song (A, 1999)
     * u". Without a title only the URL is used; with neither, listening_to receives an empty
     * argument.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String name = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String title = null;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
                title = item.title + " (";
                if (hasArtist)
                {
                    title += artist;
                    if (hasAlbum)
                        title += ", " + album;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasAlbum)
                {
                    title += album;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                    title += year;
                title += ")";
            }
            if (title == null)
                title = item.title;
            if (item.isRemote())
            {
                if (title.length() > 0)
                    title += " ";
                title += item.url;
            }
            name = title;
        }
        else if (item != null)
        {
            String url = item.url;
            if (url != null && url.length() > 0)
                name = item.url;
        }
        name = getString(R.string.listening_to, name);

        return name;
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cache service and audio service the background pass reads
         * and updates.
         */
        Audio485447 activity;

        /**
         * Walks the playlist and reconciles each track that the cache service tracks. Downloaded
         * entries whose file is gone, or where storage is not allowed, lose the downloaded flag.
         * DOWNLOADED entries become downloaded or NONE depending on the file. Queued entries start
         * downloading when allowed. Stale playing marks become STOPPED, and with a service the
         * current track is marked STREAMING, PLAYING or PAUSED. The result says whether anything
         * changed, and isCancelled is checked per track.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean autoDownload = NetworkUtils.isStorageAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no track here counts as playing.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        boolean itemPlaying = item.isSameAs(playingItem);
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // Files kept permanently must still be on disk
                                boolean cachedOnDisk = autoDownload &&
                                        activity.isAudioCachedOnDisk(cacheItem.fileName);
                                if (!cachedOnDisk)
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download is kept as downloaded when its file exists
                                // and storage is allowed. Otherwise its entry goes back to NONE,
                                // and either way the list needs redrawing.
                                boolean cachedOnDisk = autoDownload &&
                                        activity.isAudioCachedOnDisk(cacheItem.fileName);
                                if (cachedOnDisk)
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Only queued, downloadable, non-live tracks start downloading, and
                            // only when NetworkUtils allows downloads.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.url);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !itemPlaying))
                            {
                                // A row still marked playing or streaming that the service is not
                                // on is reset to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The playing track's state is set from the service whether or not the
                        // cache tracks that URL.
                        if (samePlaylist && itemPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service, only the downloaded flags are reconciled and play
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            boolean cachedOnDisk = autoDownload &&
                                    activity.isAudioCachedOnDisk(cacheItem.fileName);
                            if (cacheItem.downloaded)
                            {
                                if (cachedOnDisk)
                                    continue;
                                activity.cacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cachedOnDisk)
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService streamCache = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object isModified)
        {
            // The Boolean from doInBackground decides the redraw, and a cancelled task redraws
            // nothing.
            if (!isCancelled() && (Boolean) isModified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * The intent carries only the file name. The list itself is handed over through the manager's
     * static current playlist before the save starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio485447_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio485447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an expander-built playlist carrying the cache id, the current modes
     * and this class name. It then asks the manager to expand from the four R.array ids and save
     * the result to PLAYLIST_FILENAME. The refresh animation runs until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio485447_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = CACHE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio485447_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA_TRACK_FILES, EXPANDED_PLAYLIST_FILES);
        intent.putExtra(EXTRA_TRACK_TITLES, EXPANDED_PLAYLIST_TITLES);
        intent.putExtra(EXTRA_TRACK_DESCRIPTIONS, EXPANDED_PLAYLIST_DESCRIPTIONS);
        intent.putExtra(EXTRA_TRACK_TYPES, EXPANDED_PLAYLIST_TYPES);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * maxAge is passed in milliseconds. onCreate passes 0 when track info is showing or pending
     * and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio485447_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track and state where they match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Returns without touching the service when it holds another object with different tracks.
        // For the same tracks in another object, the service's current item is located in the new
        // list and selected. It is found by the service's index if that still points at the
        // current item, else by item, else by URL. The service's player state is then copied in.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Playlists have the same tracks, so select the item the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index 4 no longer holds getCurrentItem. The item
                    // is looked up in newPlaylist, say at 7, and 7 is selected. If neither the
                    // item nor its URL is found, the index stays -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied even when the service holds this very object, so the playerState saved by
                // savePlaybackState matches the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0; // Force start at first visible index
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener and
     * this screen's row layout, or swaps the playlist into the existing adapter. It scrolls to the
     * saved row and, when a service is present, consumes the pending auto-play index or
     * auto-start.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // Update UI playlist adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485447));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to remembered position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex lives in getPreferences, the activity's own file, which is separate from
            // the getPrefs file that holds the modes.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Handle auto-playing and auto-starting if playlist exists
        if (playlist != null && audioService != null)
        {
            // The condition groups as isStopped() || (isPaused() && newTrackList). A paused service
            // is taken over only when this list differs from the one it was paused on.
            // autoPlayTrackIndex is cleared whether or not the track was started.
            if (autoPlayTrackIndex >= 0)
            {
                boolean newTrackList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && newTrackList)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoStartPending)
                    return;
                boolean newTrackList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && newTrackList)
                    playTrack(0);
            }
            autoStartPending = false;
        }
    }

    // Called when the option to refresh is selected
    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view is the animation. Without a menu item yet,
        // progressPending defers it to onCreateOptionsMenu.
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        progressPending = pending;
    }

    // Called when we are done refreshing
    private void stopRefreshAnimation()
    {
        // Also clears progressPending, so a deferred start does not fire when the menu is created
        // later.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    // Handlers
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        // Dispatches the buttons by view id. Play, pause and stop reach the service through start
        // intents. Prev and next move only the activity's selection when the service is not
        // playing this list.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play re-points the service at this screen's list and starts from its current
                // index, or from 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0; // Force start at first visible index
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With this list playing, skipping goes to the service. Otherwise only the highlighted
            // row moves and nothing starts.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes and toasts the new state.
            ShuffleMode mode = getShuffleMode();
            String message = null;
            switch (mode)
            {
                case SHUFFLE:
                    mode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    break;
                case SEQUENTIAL:
                default:
                    message = getString(R.string.audio_shuffle_is_on);
                    mode = ShuffleMode.SHUFFLE;
            }
            setShuffleMode(mode, message);
        }
        else if (id == R.id.indicator_repeat)
        {
            String message = null;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    mode = RepeatMode.ONE_TRACK;
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    mode = RepeatMode.ALL_TRACKS;
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    mode = RepeatMode.OFF;
                    break;
            }
            setRepeatMode(mode, message);
        }
    }

    /**
     * Context items carry the track index as the item id and the action as the group id: 1–3 sound
     * types, 4 share, 6 info, 11 download and play, 12 download, 13 cancel download, 14/15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete cached file. An id of -1 or an unknown group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Setting a sound is a chain: write-settings first, through the system screen
                    // with its result in onActivityResult, then storage, then setRingtone.
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                }
                return true;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                }
                return true;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                }
                return true;
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null)
                        {
                            String track = formatTrackLabel(item1);
                            // formatTrackLabel wraps its text in listening_to, so this app-label
                            // fallback applies only when that result is empty.
                            if (track.length() == 0)
                                track = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;
            case 6:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        pendingTrackInfoItem = item1;
                        // showDialog triggers onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which
                        // starts the fetch for pendingTrackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() &&
                            !item1.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, getService would otherwise return an earlier matching
                        // PendingIntent and keep that one's extras.
                        int uniqueId = IdGenerator.next();
                        // Play the track once its download is completed
                        Playlist playbackList = playlist;
                        String curTitle = item1.title;
                        // The play intent names the track, playlist id, manager prefix, title and
                        // a load intent for the stored playlist. It is wrapped in a PendingIntent
                        // and handed to the cache service with the download request.
                        Intent serviceIntent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY", null, this,
                                AudioService.class);
                        serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                        if (playbackList != null)
                            serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", playbackList.id);
                        serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio485447_PlaylistManager.getActionPrefix());
                        if (curTitle != null && !curTitle.isEmpty())
                            serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", curTitle);
                        Intent loadIntent = Audio485447_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, uniqueId, serviceIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the call is direct. Otherwise the same
                        // request goes out as a DOWNLOAD intent carrying the autoplay
                        // PendingIntent.
                        if (cacheService != null)
                            cacheService.startDownload(item1.url, false, true, pendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item1.url);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() &&
                            !item1.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.download(item1.url);
                        else
                        {
                            Intent serviceIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item1.url);
                            serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null &&
                        cacheService != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                        cacheService.cancelDownload(item1.url);
                }
                return true;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause acts only when the row is the current track of the list the service is
                    // playing; other rows do nothing.
                    boolean selectedItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectedItemIsPlaying)
                    {
                        audioService.startPosition = 0; // Force start at first visible index
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null)
                {
                    // Stop follows the same rule as pause: it acts only on the current track of
                    // the list the service is playing.
                    boolean selectedItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectedItemIsPlaying)
                    {
                        audioService.startPosition = 0; // Force start at first visible index
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean selectedItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean needsProgressReset = false;
                    if (selectedItemIsPlaying)
                    {
                        audioService.startPosition = 0; // Force start at first visible index
                        audioService.setAutoPlay(false);
                        // For the current track, rewinding resets both the player position and the
                        // stored progress for its URI. For other rows only the stored progress is
                        // reset, which needs the cache service.
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        needsProgressReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        needsProgressReset = true;
                    }
                    if (needsProgressReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCached(item1.url);
                        else
                        {
                            Intent serviceIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item1.url);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Repeat items are handled only with a playlist. Shuffle items apply regardless but leave
     * handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.share)
        {
            String track = "";
            // Share prefers the service's now-playing text plus the URL of a remote current item.
            // Without an active track it formats the highlighted row, and with neither it uses the
            // app label.
            if (audioService != null && audioService.hasActiveTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    track = getString(R.string.listening_to, title);
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote())
                {
                    if (track.length() > 0)
                        track += " ";
                    track += item1.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                track = formatTrackLabel(playlist.getCurrentItem());
            if (track.length() == 0)
                track = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, track);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // The scroll position and player state are stored before the refresh replaces the
            // list, so refreshPlaylistView can scroll back to the same row.
            savePlaybackState();
            // User wants to check for updated playlist contents
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * The result carries only the request code, so the track comes from permissionTrackIndex; on
     * denial nothing is set. The stored pair is cleared after every result, including those passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Explains the need in a dialog. OK opens the system write-settings screen for this package
     * with request code 50, which onActivityResult handles by moving on to the storage step.
     * Cancel or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs before each display of a managed dialog. For DIALOG_TRACK_INFO it fills title, artist,
     * album, year, stream status and description, hiding each heading, rule and text whose value
     * is empty. For DIALOG_GETTING_TRACK_INFO it starts one fetch for pendingTrackInfoItem. That
     * is a stream-info task for live streams not known to fail, an asset-descriptor task for
     * bundled assets, or a file-metadata task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Posted so the scroll applies after layout, once the
                                        // description's height is known, restoring the saved
                                        // offset after recreation.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // A live stream whose URL already failed goes straight to the info dialog with
                    // empty metadata.
                    if (item.type.isLiveStream())
                    {
                        if (hasNewErrorUrl(item.url))
                        {
                            pendingTrackInfoItem = item;
                            RemoteInfoTask task = new RemoteInfoTask(new ShoutcastInfoListener(item));
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                        else
                            showTrackInfo(item, TrackMetadata.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String assetUrl = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder when one is
                                // set. Example: folder "audio" and url "a.mp3" give "audio/a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetUrl : assetUrl;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened still leads to the info dialog,
                                // with empty metadata, once the progress dialog is removed.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu items that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int itemId = mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubMenu.findItem(itemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        // Repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                // Starts at the off item, so any mode other than ONE_TRACK and ALL_TRACKS checks
                // it.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Compares by tracks through isSamePlaylist rather than by object. A separate list with the
     * same tracks therefore counts as the one the service is playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Request code 50 matches the startActivityForResult call in requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Permission granted, so attempt setting the sound again
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return helper.hasTheme(this, "material"); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio485447_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For an expandable list, acts on the manager's recorded status. EXPANDED starts a new
     * expansion, SAVED reloads with the one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio485447_PlaylistManager.readStatus(this);
            switch (playlistStatus)
            {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    // Reload the saved playlist if it is older than a day
                    loadPlaylist(EXPANDED_PLAYLIST_MAX_AGE_MILLISECS);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the scroll row and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Binds AudioService with a START intent and registers the three local receivers, each only if
     * not already registered, then refreshes the controls. broadcastManager is created in
     * onCreate, which runs first.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateControls();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
     * sync task, unbinds, unregisters the receivers and drops the cached title view and seek bar
     * so later calls look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio485447_PlaylistManager.isBusy(this))
            savePlaylist();
        if (playlistTask != null)
        {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        // Unbinds even when the bind was only requested, since bindService registered the
        // connection before onServiceConnected ran.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopTitleBlink();
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means no swatch colour was found. The dark colour tints the control bar, and the light
     * one goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int lightMutedColor)
    {
        if (darkMutedColor != -1)
        {
            toolbarColor = darkMutedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(lightMutedColor);
    }

    /**
     * With -1, the primary colour becomes the toolbar theme's primary text colour, or keeps its
     * current value when that attribute is missing. The secondary colour is derived from the
     * primary through the toolbar theme, or equals it. Play, pause, prev, next, title and times
     * get the primary tint; shuffle and repeat get the secondary.
     */
    private void applyThemeColors(int lightMutedColor)
    {
        if (lightMutedColor == -1)
        {
            int colorAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0)
            {
                Context themeId = ThemeUtils.getThemedContext(this, colorAttr);
                int color = ThemeUtils.getPrimaryTextColor(themeId);
                lightMutedColor = color;
                primaryColor = color;
            }
        }
        else
            primaryColor = lightMutedColor;
        secondaryColor = primaryColor;
        int colorAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorAttr != 0)
        {
            Context themeId = ThemeUtils.getThemedContext(this, colorAttr);
            int secondaryColor = ThemeUtils.getSecondaryTextColor(themeId, primaryColor);
            this.secondaryColor = secondaryColor;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * broadcastManager is created before onStart registers receivers with it, and the UI is
     * inflated before state restore so setTrackTitle finds its view. When the manager is not
     * already loading, an expandable list is requested from storage; otherwise a list is built
     * from the resource arrays and shown at once. While the manager is loading, the playlist
     * receiver installs the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio485447_activity_title);
        setupUi();
        if (themeColor == -1)
            themeColor = AppLabels.getLabelId(this);
        // True when track info is being shown or fetched
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO00);
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML00);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO00);
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE00);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM00);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST00);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR00);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST00);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION00);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY00, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT00);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY00);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION00);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE00);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Auto-play and auto-start apply only to a fresh launch. After recreation, nothing
            // starts by itself.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch with the fromNotification extra set does not auto-start.
        autoStartPending = savedInstanceState == null && !fromNotification;
        if (!Audio485447_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    EXPANDED_PLAYLIST_TYPES, EXPANDED_PLAYLIST_FILES);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload right away while track info is involved, otherwise only if older than a day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                        EXPANDED_PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = CACHE_KEY;
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        EXPANDED_PLAYLIST_FILES,
                        EXPANDED_PLAYLIST_TITLES,
                        EXPANDED_PLAYLIST_DESCRIPTIONS,
                        EXPANDED_PLAYLIST_TYPES);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; after recreation the saved values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        EXPANDED_PLAYLIST_TYPES, EXPANDED_PLAYLIST_FILES);
            }
            // Restarts the refresh animation when an expansion is already under way.
            if (Audio485447_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 selects the toolbar theme's text colours until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible.
     * Example: rows 3 to 9 fully shown gives 3. It also stores the playlist's player-state name
     * and current index. Nothing is written before setupUi has created the layout manager.
     */
    private void savePlaybackState()
    {
        // Save the list position and the playlist's state
        if (layoutManager != null)
        {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == -1)
                firstCompletelyVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the controls stub, wires each transport and indicator button to onClick, and gives
     * the RecyclerView the LinearLayoutManager that refreshPlaylistView and savePlaybackState use.
     */
    private void setupUi()
    {
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own declared id instead of being assigned
            // one by the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton skipBackButton = (ImageButton) findViewById(R.id.prev);
        if (skipBackButton != null)
            skipBackButton.setOnClickListener(this);
        ImageButton skipAheadButton = (ImageButton) findViewById(R.id.next);
        if (skipAheadButton != null)
            skipAheadButton.setOnClickListener(this);
        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null)
            indicatorShuffleButton.setOnClickListener(this);
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null)
            indicatorRepeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Shows share as an always-visible action with its icon when enabled, and removes it
     * otherwise. The refresh item is kept only for expandable lists, where any deferred refresh
     * animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative indices are ignored; any other row starts playing at once.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids match onContextItemSelected and the item id is the track index. Info (6) is added
     * when the item exists and ringtone (1) only with telephony. Notification (2), alarm (3) and
     * share (4) follow when enabled.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneMenuEnabled &&
                hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    // Receives the tags read from a local or streamed track
    private class TrackInfoListener implements TrackInfoTask.TrackInfoListener
    {
        private AudioItem item;

        public TrackInfoListener(AudioItem trackItem)
        {
            item = trackItem;
        }

        /**
         * Results are applied in a runnable posted to uiHandler. A null result falls back to
         * showTrackInfo with empty metadata. Otherwise the first value of each tag array becomes
         * the dialog field, or "" when the array is missing or empty. Example: artist {"A", "B"}
         * gives "A".
         */
        @Override
        public void onTrackInfo(final TrackInfo trackInfo)
        {
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (trackInfo == null)
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                            return;
                        }
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        trackInfoTitle = trackInfo.title != null && trackInfo.title.length > 0 ? trackInfo.title[0] : "";
                        trackInfoArtist = trackInfo.artist != null && trackInfo.artist.length > 0 ? trackInfo.artist[0] : "";
                        trackInfoAlbum = trackInfo.album != null && trackInfo.album.length > 0 ? trackInfo.album[0] : "";
                        trackInfoYear = trackInfo.year != null && trackInfo.year.length > 0 ? trackInfo.year[0] : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewErrorUrl(item.url);
                    }
                });
            }
        }
    }

    // Receives the metadata of a live stream
    private class ShoutcastInfoListener implements TrackInfoCallback
    {
        private AudioItem item;

        public ShoutcastInfoListener(AudioItem trackItem)
        {
            item = trackItem;
        }

        /**
         * Forwards the stream metadata to showTrackInfo, which posts to the UI thread and handles
         * empty metadata.
         */
        @Override
        public void setInfo(TrackMetadata metadata)
        {
            showTrackInfo(item, metadata);
        }
    }
}
