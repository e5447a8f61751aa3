/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, whose local
 * broadcasts update the seek bar, times, title and play/pause buttons. The list is built at once
 * from resource arrays, or, when those arrays describe an expandable playlist, it is loaded,
 * expanded and saved by the Audio481948_PlaylistManager service, which reports back by local
 * broadcasts. onStart binds the player and registers three receivers, and onStop unbinds and
 * unregisters them, so service events reach the screen only between those calls. Shuffle and
 * repeat modes are kept in shared preferences and applied to both this screen's playlist and the
 * service's. Context menu actions set a track as a system sound after the needed permissions,
 * share it, show its info dialog, or manage its download.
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
 * Serves as the adapter's track-click and context-menu listener and as the click listener of every
 * control button, so onTrackSelected, onCreateTrackContextMenu and onClick all land in this class.
 */
public class Audio481948 extends com.evvimex.ojokolokolo.AndromoActivity implements
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener,
        View.OnClickListener {

    /**
     * Preferences file for the shuffle and repeat modes, read and written through
     * getAudioPreferences; the scroll position and current track go to the activity's own
     * getPreferences file instead.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.evvimex.ojokolokolo.AudioActivity";
    /**
     * Both keys hold enum constant names, written with name() and read back with valueOf, so
     * renaming a ShuffleMode or RepeatMode constant makes a stored value fail to parse with
     * IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE", PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences, written together by savePlaylistPosition;
     * refreshList reads the list index back to restore the scroll position.
     */
    private static final String SAVED_LIST_INDEX = "listIndex", SAVED_CURRENT_TRACK = "currentTrack", SAVED_PLAYER_STATE = "playerState";

    /**
     * One file name ties together saving, loading and expanding through the playlist manager, and
     * the load intent built for download-and-play, so all of them work on the same stored
     * playlist.
     */
    private static final String SAVED_PLAYER_FILENAME = "Audio481948_playlist.json";
    /**
     * The three sound request codes double as permission request codes and as pendingRequestCode
     * values; setSoundWithStoragePermission and onRequestPermissionsResult map each to its
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog once and fills
     * them in onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // one day in milliseconds
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In the context menu the group id picks the action and the item id carries the track index,
     * which onContextItemSelected reads back with getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * onCreateTrackContextMenu adds only the info, ringtone, notification, alarm and share groups;
     * these further groups are acted on in onContextItemSelected whenever a menu item carrying
     * them arrives.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final int MENU_GROUP_REMOVE_DOWNLOADED_TRACK = 19;

    // Intents handled by the Playlist Manager
    private static final String ACTION_EXPAND_PLAYLIST = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.action.EXPAND";
    /**
     * Actions sent to the playlist manager service by loadPlaylist, savePlaylist and
     * expandPlaylist; the results come back as the PLAYLIST_* broadcasts below.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.action.SAVE";
    // Intents broadcast by the Playlist Manager
    private static final String
            BROADCAST_PLAYLIST_LOADED = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_MANAGER_ERROR = "com.evvimex.ojokolokolo.Audio481948.PlaylistManager.broadcast.ERROR";
    // Intents broadcast by the audio service
    private static final String
            BROADCAST_STATE_CHANGED = "com.evvimex.ojokolokolo.broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.evvimex.ojokolokolo.broadcast.ERROR";
    // Intents broadcast by the ringtone service
    private static final String
            BROADCAST_RINGTONE_SET = "com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET",
            BROADCAST_RINGTONE_ERROR = "com.evvimex.ojokolokolo.SetRingtoneService.ERROR";

    private static boolean enabledFlag = true;
    /**
     * One static helper shared by every instance; isParentReachable asks it whether the "material"
     * theme applies.
     */
    private static AndromoActivity.ThemeHelper themeResolver = new AndromoActivity.ThemeHelper();

    /**
     * Toolbar background colour last passed to onToolbarSwatchReady, also painted behind the
     * bottom music controls.
     */
    private int swatchColor;
    /**
     * Text last handed to setTrackTitle, kept even when the title view is missing; several checks
     * compare it with the "no track" string to decide whether a newer title may replace it, and it
     * is saved across recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it still refers to the earlier service; nearly every command checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection; download, cancel, delete and restart actions use it directly when
     * present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved with the instance state and reapplied by
     * onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the info dialog; fillTrackInfo sets them, onPrepareDialog displays them, and
     * each is saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is under way. It is saved as a
     * Parcelable, and a restored value makes onCreate treat the info dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream url with this value; a live stream whose url equals it skips the
     * remote lookup and shows empty metadata. It is volatile, so a write from another thread is
     * seen here, and it is saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays; it picks the load
     * path in onCreate, keeps the refresh action, and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; cleared after the first chance
     * to start track 0, whether in onServiceConnected or in refreshList.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is there. It is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; true only for expandable playlists.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog should show; both dialog buttons and cancelling clear it,
     * and it is saved so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; after onServiceConnected it may be the very object the service
     * plays, so index and mode changes then reach the service too.
     */
    private Playlist playlist;
    private CacheStateListener cacheStatusListener;
    /**
     * View references found lazily by their setters; onStop clears seekBar and trackTitleView so
     * they are looked up again in the next start's layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the id of the app name string from AppLabels once onCreate runs; the share text uses
     * it when no track text can be built.
     */
    int themeResId = -1;
    /**
     * Pending sound request: the request code and, despite its name, the track index. -1 in both
     * means nothing pending; every dialog cancel and every permission result resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    // translucent white until the toolbar colors are known
    private int iconColor = 0xDFFFFFFF;
    /**
     * Dimmer tint for the inactive shuffle and repeat states; starts equal to iconColor and is
     * recomputed by applyToolbarColors.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set on connection, serviceBindRequested as soon as bindService is called;
     * onStart binds only when both are false, and onStop unbinds when either is set, so an
     * unanswered bind is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Option switches for the track context menu and share action, all on here; each gates its
     * menu entry and the matching handler.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase of the current time, flipped by blinkTimer on every tick.
     */
    private boolean titleVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it run there; the info
     * lookup uses it to move dialog work onto the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh creation; -1
     * means none. It is cleared once the service or list has had a chance to play it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connection the screen and the service settle on one playlist and the first auto-play is
     * decided; on disconnection only the bound flag is cleared.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binderService) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the result may
            // be null, which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binderService).serviceRef.get();
            serviceBound = true;
            // Called at once so the seek bar, times, title and buttons show the service's current
            // state.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // If the service already holds a non-empty playlist equal to ours, the service's
            // instance is adopted, so both share one current index and state. If it holds nothing
            // or an empty list, ours is handed over. A different non-empty list is left playing.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        // As before every hand-over here, the start position is reset to 0 and
                        // auto-play turned off, so the service does not start on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted instance so highlighted rows
                        // follow the service's index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index from the launch intent wins over plain
                // auto-start. Both are cleared so a later rebind cannot replay.
                // As in the list refresh, auto-play never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a launch with AutoPlayTrack 3 while the service is stopped plays
                // track 3; if the service is playing, nothing plays, but both flags are cleared
                // either way.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Set shuffle and repeat from previously used values
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference; only the bound flag drops.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binderService) {
            // The cache service is taken from the binder the same way as the player, then told to
            // switch to and preload its data files by the names given here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binderService).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.preload("Audio481948_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The status listener is dropped with the connection.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; stopTitleBlink stops
     * the timer and forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service is playing; the loop ends when playback
     * stops or seekBar becomes null, as onStop makes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service knows none, so the time text shows "0:00"
                    // instead of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Request progress update
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "Audio" lowercased gives "audio", so the name returned is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481948_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class sends Up to the first class name in this array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The Up arrow appears only when the theme resolves colorPrimary and the parent array is
     * non-empty, as the base onCreate requires both.
     */
    @Override
    protected boolean isParentReachable() {
        return themeResolver.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The base onCreate calls this before it looks for the toolbar, so the layout must contain the
     * toolbar id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base call sets the layout and toolbar first, so every findViewById below runs
        // against the inflated content.
        super.onCreate(savedInstanceState);
        // All three receivers are registered with this local manager, so only broadcasts sent
        // inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481948_activity_title);
        // inflate stub for bottom toolbar
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with the controls layout; NO_ID keeps the id that layout's root
        // declares, so later lookups find it and its children by their own ids.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if ((stub.inflate()) == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached; each present one routes its clicks
        // to onClick.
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A set value is kept across calls; -1 is replaced by the app name string id.
        if (themeResId == -1) {themeResId = AppLabels.getLabelId(this);}
        boolean initShowTrackInfo = false;
        // Restores the info dialog and refresh state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            initShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = initShowTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as showing info, which makes the load below pass a
            // max age of 0 instead of one day.
            if (trackInfoItem != null) {initShowTrackInfo = true;}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the title view.
            if (statusText != null) {setTrackTitle(statusText);}
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean openedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a rotation or other recreation cannot start the
            // launch track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets it true; a launch carrying
        // fromNotification=true, or any recreation, sets it false.
        autoPlayOnStart = (savedInstanceState == null && !openedFromNotification);

        // When the manager is already loading, no second request is sent; the flags are recomputed
        // on a fresh creation and the spinner resumes if an expansion is under way, and the result
        // arrives by broadcast.
        boolean initialPlaylistManagerAction = Audio481948_PlaylistManager.isLoading(this);
        if (!initialPlaylistManagerAction) {
            // Expandable playlists are loaded from the saved file by the manager; others are built
            // right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481948_track_types,
                    R.array.Audio481948_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // load previously expanded playlist file
                // if it is old enough, we will want to refresh the list of tracks in it
                long maxAge = (!showingTrackInfo && !initShowTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
                // The result arrives later as a LOADED or NOT_LOADED broadcast to
                // PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays, with the stored modes and this class name as owner; refreshList then
                // installs the adapter and may auto-play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio481948/playlist_913554_781143_481948";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio481948_track_files,
                        R.array.Audio481948_track_titles,
                        R.array.Audio481948_track_descriptions, R.array.Audio481948_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // On recreation the restored playlistExpandable and needsRefreshAction are kept; only
            // a fresh creation recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481948_track_types,
                        R.array.Audio481948_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio481948_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme now; the base onPostCreate later calls
        // onToolbarSwatchReady, which applies the colours again.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        // The info lookup is cancelled and its item and the service reference dropped; unbinding
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The base onPostCreate calls this, and the content ad is requested again into the same
     * container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind happens once per start; serviceBindRequested stops a second bind while the
        // first connection is still pending. The intent carries the START action and player type
        // 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playerIntent = new Intent("com.evvimex.ojokolokolo.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null; onStop unregisters and nulls
        // them, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioServiceFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioServiceFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioServiceFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioServiceFilter.addAction(BROADCAST_ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistManagerFilter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Because audioService survives onStop, a restart first shows the last known service
        // state; on a first start it shows the empty state until the connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act here: a manager status of EXPANDED asks for a new
        // expansion, and SAVED reloads the file with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio481948_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved each time the screen leaves the
        // foreground, so refreshList can restore them.
        savePlaylistPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup's item is saved so the progress dialog and lookup can resume after
        // recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows; otherwise onCreate restores
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner still waiting for its menu item is saved so onCreateOptionsMenu can start it
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when expandable and the manager is neither saving nor
        // expanding, so a running save or expansion is not overlapped.
        if (playlistExpandable && !Audio481948_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when either flag is set releases a bind that has not connected yet; both flags
        // are then cleared so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Do not reset the playlist here because this
        // Activity may be temporarily shutdown for config change
        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself on its next run.
        seekBar = null;
        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the write-settings screen returns, a granted permission continues with the stored
        // request code and track index into the storage step; a refusal clears the pending
        // request.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * From API 23 the app needs an explicit WRITE_SETTINGS grant; below that the permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means no calls, so the
     * ringtone option is hidden and refused.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException, and callers pass only the three types.
     */
    private String getSoundTypeName(final int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * The request code and track index are recorded first, so a permission result arriving later
     * can still find which track and sound type were meant.
     */
    private void setSoundWithStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = trackIndex;
        // If we need to get WRITE_EXTERNAL_STORAGE, ask permission first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains it first; OK then requests the
            // permission under the pending request code, while Cancel, back or any other button
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio481948.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                return;
            }
            // The request code is one of the three sound codes, so onRequestPermissionsResult can
            // map the result back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Reached only when storage permission is already granted: the sound is set at once and
        // the pending values cleared.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // If permission was gotten earlier, reset these
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Example: Alarm chosen for track 5 without storage permission leaves pending values 3 and
        // 5; a grant under request code 3 calls setTrackAsSound with 5 and TYPE_ALARM.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // retry the pending set sound request
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes other than the three sound codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset these regardless of cancelled or not
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Needs mounted external storage and a playlist; live streams are refused, and so is a
     * ringtone on a device without a phone. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type, and reports by the RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // we can read and write the media
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null, which shows the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start setting ringtone in a background service
                            final Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on a background thread to reconcile the cache records of every track with the files on
     * disk and with the player's state, returning whether anything changed; onPostExecute then
     * redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio481948 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist playlist = activity.playlist;
            boolean playlistChanged = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean storageAllowed = NetworkUtils.isStorageAllowed();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    final boolean playingSinglePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playingSinglePlaylist) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.url;
                            final boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            // Update the cached state in the database
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A track marked downloaded loses the mark when storage is not
                                // allowed or its file no longer exists.
                                if (cacheItem.downloaded) {
                                    // check if file exists if user has allowed external storage
                                    if (!(storageAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when downloads are allowed and
                                // the track is downloadable and not a live stream. A PLAYING or
                                // STREAMING state left on any track that is not the one now played
                                // becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingSinglePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The track now played takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingSinglePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded state is reconciled; the continue
                    // statements skip tracks that need no change, so playlistChanged is set only
                    // by an actual update.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.url;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (storageAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean playlistChanged = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView still exists.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                // Force the RecyclerView to refresh
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs a cache service and a non-empty file name; the name is resolved through getCachePath
     * before checking that the file exists.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its player state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up again on every call. When the service is absent or holds another
     * list, the controls are reset to zero, "no track" and a stopped blink; otherwise they are
     * filled from the service and a seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // In case the current track title has been updated in the thread
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is applied only when the title view is
                    // missing, no title is set, or it still reads "no track", so a more specific
                    // message is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // Position and duration of -1 mean unknown and show "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Request progress update
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a fresh listener; only user drags act, and they seek only
                // when the service plays this list, though the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // required for SeekBar.OnSeekBarChangeListener
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // required for SeekBar.OnSeekBarChangeListener
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeroes the seek bar and current time, finding the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Lazy lookup and caching shared by both time setters; onStop does not clear these two views.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this list; for example, while
     * another playlist plays, this screen shows the play button.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPauseButtons = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is set even when no title view exists, so the text survives to be saved and
     * compared.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Blinks the current time while playback is paused
    private void startTitleBlink() {
        // Started when the service reports Paused; stopTitleBlink needs the current-time view so
        // it can make it visible again.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the modes stored in preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onTrackSelected(final int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex < 0) {return;}
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu,
            final int trackIndex) {
        // Entries are added only for a valid index; each entry's item id is the track index, so
        // onContextItemSelected can recover the track.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, as hasCellularPhone reports.
            if (ringtoneOptionEnabled && hasCellularPhone()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track index; -1 means none, and the item goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            final int groupId = menuItem.getGroupId();
            boolean processed = false;
            switch (groupId) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting trackInfoItem before showDialog matters: onPrepareDialog
                            // starts the lookup for whatever item this field holds.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    // System sounds need two grants: write-settings first, through a dialog and
                    // the settings screen, then storage; either step may stop and resume later.
                    // true is returned even when a dialog is still pending.
                    if (ringtoneOptionEnabled) {
                        // Permissions for setting System Settings must happen here
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(REQUEST_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_ALARM, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) { // share menu item
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The text names the track, its album, artist and year, and its
                                // url for remote tracks; an empty result falls back to the app
                                // name.
                                String text = buildListeningToText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two fresh ids keep the load and play pending intents apart, since
                            // getService returns an existing PendingIntent for an equal intent
                            // with the same request code.
                            int startServiceId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // The PLAY intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix and, when present, the title.
                            Intent playIntent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio481948_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", trackTitle);
                            }
                            // A pending load intent for the saved playlist file is sent along, so
                            // the service can restore the playlist when the download ends.
                            Intent loadIntent = Audio481948_PlaylistManager.createLoadIntent(this,
                                    SAVED_PLAYER_FILENAME);
                            playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Wrapped as a pending intent so the download can start playback once
                            // it finishes: directly through the bound cache service, or by a
                            // DOWNLOAD intent with autoplay set.
                            PendingIntent pendingIntent = PendingIntent.getService(this, startServiceId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same checks as download-and-play but with autoplay off, so the track is
                        // only stored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
                    // Cancelling needs the bound cache service; without it the item still ends as
                    // handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    // play the selected track
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_GROUP_PAUSE_TRACK:
                    // if a different playlist is playing, pause will do nothing
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                case MENU_GROUP_RESTART_TRACK:
                    // The current track seeks to 0 and its stored progress resets; any other track
                    // only has its stored progress reset, which needs the cache service. The list
                    // is then redrawn.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            processed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            processed = true;
                        }
                        if (processed) {
                            // Force the RecyclerView to refresh
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_REMOVE_DOWNLOADED_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group ends here as handled, even when its conditions failed.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the pending request, then asks whether to open the system write-settings screen; OK
     * opens it with REQUEST_MANAGE_WRITE_SETTINGS, and onActivityResult resumes from there.
     * Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = trackIndex;
        final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) { // called when user selects one option
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send user to this app's Write Settings Activity
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names the app's package, so the settings screen opens on
                        // this app's own toggle.
                        intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        // If we need to get WRITE_SETTINGS, ask permission first
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonClickListener, dialogCancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * The mode goes to the service, the playlist and the indicator, and is committed synchronously
     * to preferences so getRepeatMode reads it back at once; the toast is optional.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            final SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share one icon, so the tint tells them apart: accent for OFF, icon colour
     * when repeating.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is set on this playlist, which is reshuffled when turning shuffle on. The service's
     * playlist gets the mode too, but is shuffled only when its order differs from ours: when
     * onServiceConnected made both the same object, it is not shuffled twice.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleListsSame = (playlist != null) && audioPlaylist.hasSameOrder(playlist);
                if (!shuffleListsSame) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            final SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on takes the full icon colour; sequential and any other mode take the dimmer accent.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service before the PLAY intent, so the service
            // starts at this list's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int playerType = 0; // local player
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", playerType);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to it; otherwise only this
                // playlist's current index moves and the list is redrawn, so the highlighted track
                // changes without playing.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Force the RecyclerView to refresh
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Force the RecyclerView to refresh
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    // -1 means the text color should be taken from the toolbar theme
    private void applyToolbarColors(int toolbarTextColor) {
        // With -1 the text colour comes from the toolbar_theme attribute's primary text colour;
        // when that attribute is missing, iconColor keeps its last value, first the translucent
        // white. The accent is the same theme's secondary text colour with iconColor as default.
        // Every control then takes iconColor except shuffle and repeat, which take the accent
        // until their mode updates retint them.
        if (toolbarTextColor == -1) {
            final int themedToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themedToolbarId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themedToolbarId));
                iconColor = toolbarTextColor;
            }
        } else {
            iconColor = toolbarTextColor;
        }
        accentColor = iconColor;
        final int themedToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themedToolbarId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themedToolbarId), iconColor);
        }
        // add drawable tint based on toolbar text color
        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Text fields
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        final ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * The playlist's current index is set first, so the service starts at the chosen track, then
     * the PLAY intent carries the index too. The item comes from the adapter, so the index must be
     * valid there.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex); // Update playlist
        }
        // get the AudioItem that was tapped
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // dispatch the event in a Service so it isn't tied to the Activity life cycle
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent nextIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            nextIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", trackIndex);
            startService(nextIntent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind and the method returns; the
            // UI is then refreshed by onServiceConnected instead.
            if (!serviceBound) {
                // Bind to the local playback service
                serviceBindRequested = true;
                bindService(nextIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is built once around its inflated view; OK and cancel both clear
                // showingTrackInfo so the dialog does not come back after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                // prepare a ProgressDialog and return it so
                // it can be later updated in onPrepareDialog()
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every show, so the dialog always reflects the current fields; nothing is filled
        // unless showingTrackInfo is set and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleLine = (TextView)trackInfoView.
                        findViewById(R.id.title_text);
                if (titleLine != null) {
                    // A null or empty title shows the "no title" string.
                    titleLine.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, line and text only when its field is non-empty;
                // otherwise all three are GONE. fillTrackInfo sets artist, album and year to "",
                // so those sections stay hidden for tracks it fills.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out, when the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here, because showDialog calls onPrepareDialog each time the
            // progress dialog appears.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream with a url other than lastBadHtml is queried remotely; a
                    // matching url shows empty metadata at once.
                    if (isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        RemoteInfoTask streamTask = new RemoteInfoTask(new Audio481948MetadataCallback(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showNewTrackMetadata(audioItem, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = audioItem;
                Audio481948TrackInfoCallback listener = new Audio481948TrackInfoCallback(this, audioItem);
                // Assets are opened through their file descriptor and read by AssetInfoTask; an
                // IOException posts the fallback runnable instead.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        final String fileName = audioItem.url;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        final String assetPath = (folder != null && !"".equals(folder))
                                ? folder + "/" + fileName : fileName;
                        // openFd works only for assets stored uncompressed; otherwise the dialog
                        // shows the title and description alone.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        if (handler != null) {
                            handler.post(new Audio481948FallbackRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other track is read by FileMetadataTask using its url.
                FileMetadataTask fileInfoTask = new FileMetadataTask(listener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.url});
                return;
            }
            // Without an item the error runnable is posted.
            if (handler != null) {
                handler.post(new Audio481948ErrorRunnable(this));
            }
        }
    }

    /**
     * Example: title "Song", album "Live", artist "Band" and no year give "Song (Live, Band)"; a
     * remote track adds a space and its url. With no title the text is the url alone, and the
     * result is wrapped in the listening_to string.
     */
    private String buildListeningToText(final AudioItem audioItem) {
        // if the album name, artist name or year are empty, skip them
        String intentText = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = audioTitle + " (";
                    if (hasAlbum) {
                        details += trackAlbum;
                        if (hasArtist) {
                            details += ", " + trackArtist;
                        }
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        details += trackArtist;
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        details += trackYear;
                    }
                    audioTitle = details + ")";
                }
                intentText = audioTitle;
                if (audioItem.isRemote()) {
                    if (intentText.length() > 0) {
                        intentText += " ";
                    }
                    intentText += audioItem.url;
                }
            } else {
                final String path = audioItem.url;
                if (path != null && path.length() > 0) {
                    intentText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, intentText);
    }

    private void fillTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        String shoutcastInfo;
        // Metadata counts as present only when it is not the very TrackMetadata.empty() object.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // stream metadata is available
            if (trackMetadata.getStreamName().length() > 0) {
                // With a stream name the title becomes the track title, a blank line and the
                // stream name.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }
            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            shoutcastInfo = ((trackMetadata.online != 0) ?
                    getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners),
                            Integer.valueOf(trackMetadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
        } else {
            // no stream metadata available
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always emptied here, so only the title, status block and
        // description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Clears the lookup that has just ended. */
    void cancelTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew, so it shows the fields just set. */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The task fields are cleared at once; the dialog work then runs through the main-thread
     * handler: close the progress dialog, fill the fields, reset the scroll and show the info
     * dialog.
     */
    void showNewTrackMetadata(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * A null url is never new; one equal to lastBadHtml is not new either.
     */
    private boolean isNewHtml(final String currentHtml) {
        return (currentHtml != null && !currentHtml.equals(lastBadHtml));
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Marks the submenu entries that match the stored shuffle and repeat modes as checked.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null) {
                MenuItem locatedItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (locatedItem != null) {
                    locatedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is the default, so OFF and any other mode check that entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem locatedItem = sub.findItem(menuItemId);
                if (locatedItem != null) {
                    locatedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is always put in the bar when enabled and removed otherwise; refresh is kept only
        // for expandable playlists, and a spinner waiting for it starts now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base variant finishes the menu through AppCompatActivity's own onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view; with no item yet the request is remembered and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // start once the refresh action is available
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledMenuItem = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledMenuItem = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the re-expansion replaces the list, so
                // refreshList can restore it.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handledMenuItem = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries apply only when a playlist exists, and show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledMenuItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledMenuItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledMenuItem = true;
                }
                break;
            case R.id.share:
                String listeningToText = "";
                // The share text prefers the service's now-playing text, skipping "no track" and
                // adding the url of remote tracks; without an active track it is built from this
                // playlist's current item, and if still empty it names the app.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningToText.length() > 0) {listeningToText += " ";}
                        listeningToText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // build "Listening to ..." string from playlist track
                    listeningToText = buildListeningToText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handledMenuItem = true;
                break;
            // Shuffle entries are applied without being marked handled, so they also reach the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledMenuItem = true;
                break;
            default:
                break;
        }
        if (!handledMenuItem) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int bgndColor, final int txtColor) {
        // The base passes the resolved colorPrimary, or -1 when none, and the bottom controls take
        // that colour; the text colour it passes is -1, so the tint comes from the toolbar theme.
        if (bgndColor != -1) {
            // match the bottom toolbar with the same background color
            swatchColor = bgndColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(txtColor);
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the playlist's state name
     * and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored mode name is read with OFF as default and parsed with valueOf; playlist, service
     * and OFF are used only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = null;
        final SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            String repeatModeName = audioPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            currentRepeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (currentRepeatMode == null) {
            if (playlist != null) {
                currentRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentRepeatMode = audioService.getRepeatMode();
            } else {
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentRepeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = null;
        final SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            String playlistModeName = audioPrefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            currentShuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    // Hands the given playlist to the audio service, keeping the position of the track being played
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service holds a different list, nothing is handed over and it keeps playing.
        // For the same list, the new one takes the service's current index if that index still
        // matches the played item; otherwise the item is searched in the new list, first as an
        // item and then by url. Example: an index of -1 with a hit at 5 makes 5 current; a miss
        // leaves the index unchanged. The player state is copied in either case.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's list with the new one itself.
                if (!playingPlaylist.isSameInstance(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = playingPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(savedItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(savedItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service without a playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist.
            if (!isCurrentPlaylistPlaying()) {return;}
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the now-playing text and the pause button and zeroes the
                    // progress; Stopped resets progress, shows play and clears the title unless it
                    // reads "no track"; Playing runs a full refresh, which also restarts the
                    // progress loop; Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default: // other states are ignored
                        break;
                }
                // In case the current track title has been updated in the thread
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The position arrives in milliseconds as an extra, defaulting to 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    // Report the current playback position to the playback activity
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; while stopped, stream text is replaced by ""
                // unless the title already reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // We can never display the empty string for this TextView
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // When playback is stopped, hide stream text in track title view
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                // An error message replaces the track title.
                String errorMsg = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // init is false when there is no service or the service holds a different non-null
            // list; example: service playing another playlist gives false, so the loaded list is
            // not pushed to it.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean init = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    init = false;
                }
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio481948_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist becomes this screen's, takes the stored modes, is
                // synced to the service, shown, and saved again.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // the saved playlist doesn't remember the modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (init) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // No saved file could be used, so the list is built anew from the resource arrays.
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like LOADED but without saving, since the expansion already asked the
            // manager to save, and the spinner stops.
            if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean init = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    init = false;
                }
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio481948_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // the expanded playlist doesn't remember the modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (init) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Of the error statuses only ERROR_EXPANDING acts, stopping the spinner; saving and
            // loading errors change nothing.
            if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
     * The playlist reaches the manager through setCurrentPlaylist, so it is set before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        final Intent playlistManagerIntent = new Intent(ACTION_SAVE_PLAYLIST, null,
                this, Audio481948_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", SAVED_PLAYER_FILENAME);
        Audio481948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * The file name and max age go as extras; the answer arrives as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(final long maxAgeInMs) {
        final Intent playlistManagerIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
                this, Audio481948_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", SAVED_PLAYER_FILENAME);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(playlistManagerIntent);
    }

    /**
     * The expander set as current carries only the id, modes and owner; the resource arrays travel
     * as extras, with the file name and a flag to save once expanded. The spinner starts right
     * away and stops on the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent playlistManagerIntent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Audio481948_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio481948/playlist_913554_781143_481948";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio481948_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio481948_track_files);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio481948_track_titles);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio481948_track_descriptions);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio481948_track_types);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", SAVED_PLAYER_FILENAME);
        playlistManagerIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once with this activity as click and context-menu listener; later
     * calls only swap its playlist. The list then scrolls to the saved row index.
     */
    private void refreshList() {
        if (recyclerView == null) {return;}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio481948));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {adapter.setPlaylist(playlist);}
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs a connected service; until then the flags wait for onServiceConnected,
        // which decides the same way. An explicit launch index comes first, then track 0 on a
        // fresh start, and either plays only when the service is stopped, or paused on another
        // list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Cleared after a decision, so a later refresh cannot auto-play again.
            autoPlayOnStart = false;
        }
    }
}
