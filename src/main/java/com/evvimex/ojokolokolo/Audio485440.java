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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as click listener for its own control buttons and as track-tap and context-menu listener
 * for the list rows; refreshPlaylistView passes this instance to PlaylistAdapter for both roles.
 */
public class Audio485440 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * Shared by every instance; only isParentReachable reads it, to ask whether the "material"
     * theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) waiting on a settings screen or
     * permission answer; -1 means none. Every outcome of that flow puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; both are set together and cleared together, so a
     * value of -1 in either means no sound request is in progress.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so tapping shuffle or repeat quickly replaces the message
     * text instead of queueing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and time texts; applyThemeColors replaces it from the toolbar theme
     * or the toolbar swatch when one resolves.
     */
    private int primaryColor = -0x20000001;
    /**
     * Tint for shuffle and repeat while they are off; applyThemeColors derives it from
     * primaryColor.
     */
    private int secondaryColor = -0x20000001;
    /**
     * Last text passed to setTrackTitle. It survives recreation through instance state and is
     * compared with the no_track string to decide whether incoming now-playing text may overwrite
     * the title.
     */
    private String statusText;

    /**
     * Each receiver is registered with localBroadcastManager in onStart and unregistered and
     * nulled in onStop; a null field means not registered, which keeps onStart from registering a
     * second copy.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels and clears it.
     */
    private CacheSyncTask currentTask;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called, before the connection arrives. onStart checks
     * both flags so it binds once, and onStop unbinds when either is set because the binding
     * exists as soon as bindService returns.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set by cacheConnection; while cacheService is null the cache menu actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private boolean cacheBound = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStateListener cacheObserver;

    /**
     * These flags gate both the adding of context-menu entries in onCreateTrackContextMenu and the
     * handling of those entries in onContextItemSelected; shareActionEnabled decides whether the
     * toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The activity's playlist. It may be swapped for the service's own instance on connection when
     * both are the same playlist, and for the playlist manager's instance whenever a load or
     * expansion broadcast arrives.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays need expansion through the playlist manager; only then
     * does the activity load, expand and save the playlist through that service.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not coming from a notification; whichever of onServiceConnected
     * or refreshPlaylistView consumes it first sets it to false.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity is being recreated with retained state and reset at every onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Blink phase for the elapsed-time view: flipped on every tick of blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to move info-task results and dialog changes back onto the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Null until onCreateOptionsMenu runs and also when the refresh item is removed;
     * startRefreshAnimation then records the request in refreshAnimating instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Request to show the refresh spinner that could not be honoured yet because the menu item did
     * not exist; onCreateOptionsMenu starts the spinner when it sees it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog should be on screen; saved in instance state and cleared by
     * its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable so a progress dialog
     * interrupted by recreation starts its fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the description in the info dialog, saved on recreation and restored by a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text of the info dialog; they are filled before
     * showDialog(DIALOG_TRACK_INFO_ID) and read in onPrepareDialog, and an empty or null value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream for which no metadata came back. isNewUrl compares against it so
     * the same stream is not queried again; showTrackInfo writes it from a posted runnable.
     */
    volatile String lastBad7Html;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on fresh creation;
     * -1 means none. The first of onServiceConnected and refreshPlaylistView to see it plays it
     * and resets it.
     */
    private int pendingAutoPlayTrack = -1;

    // Toggles the elapsed time view on each tick, used while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after the visibility is applied, so each tick shows the opposite of the
                // previous one.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Resolved once in onCreate and used to build the fallback share text.
     */
    int appLabelId = -1;
    /**
     * Time and title views are looked up lazily on first use; trackTitleView is nulled in onStop
     * and playTrack so it is found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last toolbar swatch given to onToolbarSwatchReady, also used as the control bar background.
     */
    private int toolbarColor;

    /**
     * Posted on the seek bar's queue; each run copies the service position into the bar and time
     * text and reposts itself one second later only while the service reports playing, so pausing
     * or stopping ends the cycle until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position;
                position = audioService.getPosition();
                // The service reports -1 when it has no position; the elapsed text then shows
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Gives the activity its AudioService reference and reconciles playlists and pending autoplay
     * as soon as the service is bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service obtained with get(); it can be null,
            // which is why later steps check audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Brings the control bar in line with the service before any playlist handoff below.
            updateSeekBar();

            if (audioService != null) {
                // A connection made while this playlist is paused starts the blinking elapsed time
                // at once, without waiting for a state broadcast.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Three cases: the service holds the same non-empty playlist, so the activity
                // adopts the service's instance and shares its current index and states; the
                // service holds a different non-empty playlist, which is left alone; or the
                // service has none or an empty one, which is replaced with the activity's.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, before onStart binds, so it exists
                        // here; the adapter may not yet.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over plain autoplay. Both are
                // cleared, so a later reconnect does not start playback again.
                // As in the list refresh, auto-play never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, so index 3
                // plays, both triggers are cleared, and a later refreshPlaylistView does not also
                // start track 0. With the service playing anything, nothing plays but the triggers
                // are still cleared.
                if (pendingAutoPlayTrack >= 0) {
                    int trackIndex = pendingAutoPlayTrack;
                    pendingAutoPlayTrack = -1;
                    if (mayAutoPlay)
                        playTrack(trackIndex);
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    autoPlayOnStart = false;
                    if (mayAutoPlay)
                        playTrack(0);
                }
            }

            // Icons are set from the persisted modes, since the service may arrive after onCreate
            // first drew them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // From here the cache menu actions call cacheService directly instead of sending
            // intents.
            cacheBound = true;

            // The cache service is pointed at one data file and asked to preload another before
            // any download call uses it.
            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audio485440_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache observer only lives as long as the connection.
            cacheObserver = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            // Hands the activity's playlist to the service and sends its play action with the
            // playlist's current index, or 0 without a playlist; nothing happens until the service
            // is connected.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // The action string and class come from the service object itself, and
                    // startService keeps the service running beyond the binding.
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio485440.this,
                            audioService.getClass());

                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio485440.this, audioService.getClass()));
                break;
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio485440.this, audioService.getClass()));
                break;
            }
            case R.id.prev: {
                // When the service holds this playlist, the service steps back. Otherwise only the
                // local cursor moves and the list is redrawn to show it, without starting
                // playback.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio485440.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.next: {
                // Same rule as previous: the service advances only while it holds this playlist;
                // otherwise the local cursor advances as a manual step.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio485440.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.indicator_shuffle: {
                // SEQUENTIAL goes to SHUFFLE; any other mode goes back to SEQUENTIAL, each with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, showing a toast for each new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Below API 23, or with system settings already writable, this goes straight
                    // to the storage permission check; otherwise the system settings screen comes
                    // first and onActivityResult resumes the flow with the stored code and index.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Builds text from the track's title, album, artist, year and, for
                                // remote items, its URL; the app-label text is used only when that
                                // comes out empty.
                                String s = buildNowPlayingText(audioItem);

                                if (s.length() == 0)
                                    s = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        // intent stays null when there is no playlist or item; the toast has been
                        // shown and the switch still ends with true.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // Download then play: a PendingIntent that starts AudioService with PLAY for
                    // this index is handed to the cache as its autoplay intent, carrying the
                    // playlist id, the manager's action prefix, the title and a second
                    // PendingIntent that asks the manager to load the saved playlist file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            // Live streams return at once without any download.
                            if (audioItem.type.isLiveStream())
                                return true;

                            // Each PendingIntent gets its own request code because Android matches
                            // PendingIntents by request code and intent without comparing extras;
                            // with flags 0 a match would reuse an earlier one and keep its old
                            // track index.
                            int requestCode = IdGenerator.next();

                            Playlist nextPlaylist = playlist;
                            String nextTitle = audioItem.title;

                            Intent localIntent2 = new Intent(
                                    "com.evvimex.ojokolokolo.audio.action.PLAY",
                                    null, this, AudioService.class);
                            localIntent2.putExtra(
                                    "com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);
                            localIntent2.putExtra(
                                    "com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                            if (nextPlaylist != null)
                                localIntent2.putExtra(
                                        "com.evvimex.ojokolokolo.extra.PLAYLIST_ID", nextPlaylist.id);
                            localIntent2.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio485440_PlaylistManager.getActionPrefix());
                            if (nextTitle != null && !nextTitle.isEmpty())
                                localIntent2.putExtra("com.evvimex.ojokolokolo.extra.TITLE", nextTitle);
                            Intent loadIntent = Audio485440_PlaylistManager.createLoadIntent(this, PREFS_SAVED_PLAYLIST_FILENAME);
                            localIntent2.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this, requestCode,
                                            localIntent2, 0);
                            // With the cache service bound, the download starts through it;
                            // otherwise the same URL and autoplay intent go in a DOWNLOAD intent
                            // that starts the service.
                            if (pendingIntent != null) {
                                if (cacheService != null)
                                    cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                else {
                                    Intent download = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                    download.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                                    download.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(download);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Plain download of a non-live track, with autoplay off; either through the
                    // bound cache service or through a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (audioItem.type.isLiveStream())
                                return true;

                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                                return true;
                            } else {
                                Intent download = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                                startService(download);
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the item falls through
                    // to break and still returns true.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                }
                case 19: {
                    // Removes the cached copy of the track, directly or through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                                return true;
                            } else {
                                Intent delete = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                startService(delete);
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 14:
                // Both groups start the track with playTrack, which also binds the service if it
                // is not bound yet.
                case 15: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pauses only when the service holds this playlist and this row is its current
                    // track; any other row does nothing.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean thisOne =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index);

                            if (thisOne) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        Audio485440.this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Same test as pause, but sends the stop action.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean thisOne =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index);

                            if (thisOne) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        Audio485440.this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewinds to zero. For the current track of the service's playlist the player
                    // seeks to 0 and the stored cache progress is reset; for other rows only the
                    // stored progress is reset, which needs the cache service. The list is redrawn
                    // so progress shown in rows updates.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean thisOne =
                                    playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index);

                            boolean ok = false;
                            if (thisOne) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getItemUri(index), 0);
                                ok = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                ok = true;
                            }

                            if (ok) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    // Stores the track and opens the progress dialog; onPrepareDialog for that
                    // dialog is what starts the metadata fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean live = audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485440_activity_title);

        // The stub is replaced by music_controls; NO_ID lets the inflated layout keep its own id.
        // A null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already cached, then gets this activity as click
        // listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler; fixed size skips re-measuring the list when item
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId(this);

        // True when a track-info fetch was running at save time; the playlist load below then
        // passes 0 instead of the 24-hour max age.
        boolean savedInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_ONLINE_INFO);
            if (pendingItem != null)
                savedInfoDialog = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_DESCRIPTION_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored title is shown before the service connects and replaces it.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_TO_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE_PLAYLIST);
        }

        boolean launchedFromLiveBanner = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on fresh creation, so a rotation does not replay the requested track.
            pendingAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromLiveBanner = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the app list gives true; a launch carrying
        // fromNotification=true or any recreation gives false.
        autoPlayOnStart = (savedInstanceState == null && !launchedFromLiveBanner);

        // If the manager is not already loading or expanding, an expandable playlist is requested
        // from the saved file and a plain one is built here at once. If it is busy, flags are only
        // recomputed on fresh creation and the spinner shows during expansion.
        if (!Audio485440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485440_track_types, R.array.Audio485440_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // MAX_TIME_TO_CHECK_FOR_UPDATES is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                loadPlaylist(!showingTrackInfo && !savedInfoDialog ? MAX_TIME_TO_CHECK_FOR_UPDATES : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio485440/playlist_913554_781143_485440";
                // Titles, descriptions and types are read alongside the file names, one entry per
                // track at the same array index.
                expander = expander.withResources(this, R.array.Audio485440_track_files,
                        R.array.Audio485440_track_titles,
                        R.array.Audio485440_track_descriptions,
                        R.array.Audio485440_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences so a rebuilt playlist keeps the user's shuffle and
                // repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio485440_track_types, R.array.Audio485440_track_files);
                playlistExpandable = refreshNeeded;
            }
            // The result of the running expansion arrives as PLAYLIST_EXPANDED, which stops this
            // spinner.
            if (Audio485440_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(Audio485440.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next showDialog builds and prepares a fresh one; with no task
                        // running, the dialog just closes.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO_ID: {
                // A fresh view per dialog creation; onPrepareDialog fills it each time the dialog
                // is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Either closing path clears the flag, so the dialog is not
                                // brought back after recreation.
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
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before this menu existed.
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout as onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // No jump-to-track is made here; only a toast is shown.
                Toast.makeText(Audio485440.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, then asks the manager to rebuild the playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String text = "";
                // With an active track, the text comes from the service's now-playing text, plus a
                // space and the URL for remote items. Without one, it comes from the playlist's
                // current track; with neither, from the app label.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                        text += (text.length() > 0 ? " " : "") + audioItem.url;
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio485440.this, audioService.getClass()));
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    ok = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    ok = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    ok = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ok = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ok = false;
                break;
            }
            default:
                ok = false;
        }

        if (!ok) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // After recreation the dialog may be prepared before the flag is restored or the
                // view exists; nothing is filled then.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section below follows the same rule: heading, divider and text are shown
                // together when the value is non-empty and all hidden with GONE otherwise.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                View textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text; a
                        // scroll applied earlier has no content height to move into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_PROGRESS_ID: {
                // Copied into a final local because the callbacks below run later, after
                // pendingItem may have changed.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    boolean live = audioItem.type.isLiveStream();
                    if (live) {
                        // A live stream is queried over the network only if its URL is not the
                        // last one that returned nothing; otherwise the dialog opens at once with
                        // empty metadata.
                        if (isNewUrl(audioItem.url)) {
                            pendingItem = audioItem;
                            RemoteInfoTask.Callback callback = new RemoteInfoTask.Callback() {
                                @Override
                                public void run(Exception error, TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            currentInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        FileMetadataTask.Callback fileinfoCallback = new FileMetadataTask.Callback() {
                            @Override
                            public void run(final Exception error, final AudioFileInfo audioFileInfo) {
                                // Runs when the file task finishes; task state is cleared first,
                                // then dialog work is posted to the main thread.
                                currentInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_ID);
                                            if (audioFileInfo != null) {
                                                // Title from the file's tags when non-empty, else
                                                // the playlist title; the stream statistics section
                                                // stays empty for files.
                                                trackInfoTitle = audioFileInfo.title.length() > 0
                                                        ? audioFileInfo.title : audioItem.title;
                                                trackInfoAlbum = audioFileInfo.album;
                                                trackInfoArtist = audioFileInfo.artist;
                                                trackInfoYear = audioFileInfo.year;
                                            } else {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are opened through the asset manager; any other track goes
                        // to FileMetadataTask by URL.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileinfoCallback);
                            currentInfoTask = assetTask;
                            try {
                                String trackFilename = audioItem.url;
                                // Example: folder "audio" and URL "song.mp3" open
                                // "audio/song.mp3"; a null or empty folder opens "song.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    trackFilename = audioFolder + "/" + trackFilename;

                                AssetFileDescriptor afd = getAssets().openFd(trackFilename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An unreadable asset clears the fetch state and closes the
                                // progress dialog; no info dialog follows.
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileinfoTask = new FileMetadataTask(fileinfoCallback);
                            currentInfoTask = fileinfoTask;
                            fileinfoTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // A progress dialog prepared with no pending item, such as one restored after
                    // its fetch ended, is just removed.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_ID);
                            }
                        });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks "on".
                int shuffleActiveId = R.id.shuffle_mode_on;
                switch (mode) {
                    case SEQUENTIAL:
                        shuffleActiveId = R.id.shuffle_mode_off;
                        break;
                    default:
                        break;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleActiveId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatActiveId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatActiveId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatActiveId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatActiveId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio485440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long timeSince = MAX_TIME_TO_CHECK_FOR_UPDATES;
                loadPlaylist(timeSince);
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable(STATE_GETTING_ONLINE_INFO, pendingItem);

        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBad7Html);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_DESCRIPTION_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        savedInstanceState.putBoolean(STATE_NEED_TO_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(STATE_IS_EXPANDABLE_PLAYLIST, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
            // audioConnection.onServiceConnected.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs before the service connects as well, so the bar first shows its disabled no-track
        // state.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio485440_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        // Unbinds even when only requested, since bindService has registered the connection by
        // then.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textTitleSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicBarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBarLayout != null) {
                musicBarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textTitleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackSelected(int index) {
        if (index < 0)
            return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485440_activity_title);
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
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so the answer is true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        // True when the phone type is anything but NONE, and also when no TelephonyManager is
        // returned.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the file at the cache path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void setAsSound(int index, int type) {
        // Checks, in order, that external storage is mounted, that there is a playlist and a valid
        // item, that it is not a live stream, and that a ringtone is requested only with
        // telephony; each failure shows a toast. Otherwise SetRingtoneService receives the item,
        // the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void applyThemeColors(int swatch) {
        // With -1 the primary colour comes from the toolbar theme's primary text colour; any other
        // value is taken as the colour itself. The secondary colour is then derived from the
        // primary one, and controls are tinted: shuffle and repeat with the secondary colour,
        // everything else with the primary.
        if (swatch == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = swatch;
            }
        } else
            primaryColor = swatch;
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    private boolean isNewUrl(String url) {
        // False for a null URL or for the URL that last returned no metadata.
        return url != null && !url.equals(lastBad7Html);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file, passing the allowed age in
        // milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter triggers an expansion.
        Intent playlistManager = new Intent("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.LOAD",
                null, this, Audio485440_PlaylistManager.class);
        playlistManager.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME",
                PREFS_SAVED_PLAYLIST_FILENAME);
        playlistManager.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManager);
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when none is fully visible, in this activity's
        // private preferences; refreshPlaylistView scrolls back to it. The player state and
        // current track are added when a playlist exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_SAVED_PLAYLIST_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_SAVED_PLAYLIST_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_SAVED_PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        // The local cursor moves even when the service is not connected and nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);

        // The item is taken from the adapter, so a track index with no row, or a missing service,
        // stops here.
        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                Audio485440.this,
                audioService.getClass());
        intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        // If the service was not bound yet, the same play intent is used to bind;
        // onServiceConnected then updates the bar.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use or swaps in the current playlist, scrolls to the saved
        // row, then settles a pending autoplay if the service is connected; otherwise
        // onServiceConnected does that.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485440));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        int index = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            index = settings.getInt(PREFS_SAVED_PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            boolean thisPlaylistPlaying;

            if (pendingAutoPlayTrack >= 0) {
                thisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // The same rule as on connection: playback starts only if the service is stopped
                // or paused on a different playlist. Example: paused on this playlist gives no
                // autoplay, though the request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistPlaying))
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                thisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistPlaying))
                    playTrack(0);
            } else
                return;

            autoPlayOnStart = false;
        }
    }

    private void expandPlaylist() {
        // Publishes a bare playlist with id and modes as the manager's current playlist, then
        // sends EXPAND with the resource array ids and file name so the manager fills it and saves
        // the result; the spinner runs until PLAYLIST_EXPANDED or an expansion error.
        Intent expander = new Intent("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio485440_PlaylistManager.class);
        Playlist.PlaylistExpander expanderArgs = new Playlist.PlaylistExpander(this);
        expanderArgs.id = "Audio485440/playlist_913554_781143_485440";
        expanderArgs.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderArgs.shuffleMode = getShuffleMode();
        expanderArgs.repeatMode = getRepeatMode();
        expanderArgs.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expanderArgs.build();
        Audio485440_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expander.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485440_track_files);
        expander.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485440_track_titles);
        expander.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485440_track_descriptions);
        expander.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485440_track_types);
        expander.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME",
                PREFS_SAVED_PLAYLIST_FILENAME);
        expander.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expander);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is kept in refreshAnimating for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    private void savePlaylist() {
        // The manager takes the playlist from its static current slot, so that slot is set before
        // the SAVE intent starts it.
        Intent playlistManager = new Intent("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.action.SAVE",
                null, this, Audio485440_PlaylistManager.class);
        playlistManager.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME",
                PREFS_SAVED_PLAYLIST_FILENAME);
        Audio485440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManager);
    }

    private void setCurrentTimeText(String time) {
        // Views are looked up on first use and cached; a layout without them just skips the text.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so it still drives the no_track
        // comparisons.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void stopBlinking() {
        // Leaves the elapsed time visible after stopping, since the blink may have stopped on its
        // hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        // The local playlist reshuffles on entering SHUFFLE. The service's playlist is reshuffled
        // only when its order differs from the local one, so an instance shared by both is not
        // shuffled twice. The mode is then saved by name in app preferences.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if (playlist != null)
                    same = audioPlaylist.hasSameOrder(playlist);
                if (!same)
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_SAVED_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        // Sets the mode in the service, in the local playlist and in app preferences, then updates
        // the icon.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_SAVED_PLAYLIST_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons; callers switch on the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service holds this playlist; in every other case
        // play shows.
        boolean myPlaylistActive = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null && myPlaylistActive)
            playButton.setVisibility(View.GONE);
        else if (playButton != null)
            playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null && myPlaylistActive)
            pauseButton.setVisibility(View.VISIBLE);
        else if (pauseButton != null)
            pauseButton.setVisibility(View.GONE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only re-tints the current image with the primary colour; every other mode resets
        // the plain shuffle image and tints it with the secondary colour.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one image; ALL_TRACKS keeps the plain image tinted with
        // the primary colour; OFF and anything else use the plain image with the secondary colour.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the mode name from app preferences, defaulting to OFF; the stored text must be a
        // RepeatMode constant name, as setRepeatMode writes it. The playlist and service fallbacks
        // only apply when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null)
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREFS_SAVED_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null)
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREFS_SAVED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getAppPreferences() {
        // A preferences file shared by name, separate from the activity-private preferences that
        // hold the list position.
        return getSharedPreferences(PREFS_SOURCE, Context.MODE_PRIVATE);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Blue", album "Sky", no artist, year "1999" gives "Blue (Sky, 1999)"; a
        // remote item adds a space and its URL; an item without a title uses its URL alone. The
        // result is always wrapped in the listening_to string.
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String albumArtist = "";
                    albumArtist += trackTitle + " (";
                    if (hasAlbum)
                        albumArtist += trackAlbum;
                    if (hasArtist)
                        albumArtist += (hasAlbum ? ", " : "") + trackArtist;
                    if (hasYear)
                        albumArtist += (hasAlbum || hasArtist ? ", " : "") + trackYear;
                    albumArtist += ")";
                    trackTitle = albumArtist;
                }
                if (audioItem.isRemote())
                    nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle)
                            + audioItem.url;
                else
                    nowPlayingText = trackTitle;
            } else {
                // use filename
                String trackFilename = audioItem.url;
                if (trackFilename != null && trackFilename.length() > 0)
                    nowPlayingText = audioItem.url;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stores the request, then asks before opening the system write-settings screen for this
        // package; the answer comes back to onActivityResult under request code 50. Any other
        // button or a cancel clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        request.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
                        startActivityForResult(request, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void requestSoundPermission(int requestCode, int trackIndex) {
        // Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the request goes
        // through a rationale dialog when Android suggests one, or straight to the system prompt,
        // with the sound-type code as request code. With it, the sound is set at once.
        String permissionNeeded = null;

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        permissionNeeded = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionNeeded) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionNeeded)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used because it is the code
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio485440.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{
                                permissionNeeded},
                        requestCode);
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + EVENT_SUFFIX;
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException.
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service is connected and holds the same playlist, whatever its player
        // state.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // When the service holds a different instance of the same playlist, its current track
            // is located in the new playlist: the index is reused if the service playlist's item
            // there is the service's current item, otherwise the current item is searched for by
            // item, then by URL. The service's player state is copied over and the new playlist
            // handed to it.
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isSameInstance(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = audioPlaylist.getCurrentIndex();
                    // Example: the service playlist points at index 4 but the service plays a
                    // track that now sits at 7 in the new playlist; the search finds 7 and sets it
                    // as current.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata fileInfo) {
        currentInfoTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);

                    String nl = System.getProperty("line.separator");

                    // Metadata is compared by reference with TrackMetadata.empty(), the value
                    // passed when the lookup is skipped. Real metadata adds the stream name below
                    // the title after a blank line and fills the online, listener, peak, maximum
                    // and bitrate lines.
                    if (fileInfo != null && fileInfo != TrackMetadata.empty()) {
                        trackInfoTitle = fileInfo.getStreamName().length() > 0
                                ? audioItem.title + nl + nl + fileInfo.getStreamName() : audioItem.title;
                        trackInfoShoutcast = getString(fileInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, fileInfo.currentListeners, fileInfo.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, fileInfo.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, fileInfo.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, fileInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);

                    // A live stream that returned no metadata is remembered, so the next info
                    // request for the same URL skips the network task.
                    if ((fileInfo == null || fileInfo == TrackMetadata.empty()) && audioItem.type.isLiveStream() && isNewUrl(audioItem.url)) {
                        lastBad7Html = audioItem.url;
                    }
                }
            });
    }

    private static final String EVENT_SUFFIX = "_event";
    /**
     * File the playlist manager loads from and saves to.
     */
    private static final String PREFS_SAVED_PLAYLIST_FILENAME = "Audio485440_playlist.json";
    private static final String PREFS_SOURCE = "com.evvimex.ojokolokolo.AudioActivity";
    private static final String PREFS_SAVED_PLAYLIST_LIST_INDEX = "listIndex";
    private static final String PREFS_SAVED_PLAYLIST_PLAYER_STATE = "playerState";
    private static final String PREFS_SAVED_PLAYLIST_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_SAVED_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * 86,400,000 ms; fits easily in an int.
     */
    private static final int MAX_TIME_TO_CHECK_FOR_UPDATES = 1000 * 60 * 60 * 24;
    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_PROGRESS_ID = 3;
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_DESCRIPTION_SCROLLY = "TrackInfoScrollY";
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    static final String STATE_GETTING_ONLINE_INFO = "GettingTrackInfo";
    static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String STATE_NEED_TO_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_IS_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Reconciles the cache records of every track with the files on disk and with the service's
     * current track, returning a Boolean that says whether anything changed; onPostExecute then
     * redraws the list. host must be set before execute, and its fields are read from the
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio485440 host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist hostPlaylist = host.playlist;
            boolean changes = false;
            // Works only with a playlist and a bound cache service.
            if (hostPlaylist != null && host.cacheService != null) {
                boolean storageReady = NetworkUtils.isStorageAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (host.audioService != null) {
                    // When the service holds another playlist, thisItem is never used, because
                    // every use below also requires playingThisPlaylist.
                    boolean playingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = host.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean thisItem = audioItem.isSameAs(nowPlayingItem);
                            if (host.cacheService.isTracked(url)) {
                                CacheItem item = host.cacheService.getCacheItem(url);
                                // A record marked downloaded loses the mark when storage is not
                                // allowed or its file is gone. A DOWNLOADED state without the mark
                                // gains it if the file is there, else falls back to NONE.
                                if (item.downloaded) {
                                    if (!(storageReady && host.isCachedFilePresent(item.fileName))) {
                                        host.cacheService.setDownloaded(url, false);
                                        changes = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && host.isCachedFilePresent(item.fileName))
                                        host.cacheService.setDownloaded(url, true);
                                    else
                                        host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changes = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued tracks start downloading when downloads are allowed,
                                // skipping live streams; PLAYING or STREAMING marks on any track
                                // other than the service's current one become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        host.cacheService.download(audioItem.url);
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !thisItem)) {
                                    host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service, whether or not the cache tracks it yet.
                            if (playingThisPlaylist && thisItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming())
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run; tracks whose downloaded file
                    // is present, or whose state is neither downloaded nor DOWNLOADED, are skipped
                    // without counting as a change.
                    int n = host.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (host.cacheService.isTracked(url)) {
                                CacheItem item = host.cacheService.getCacheItem(url);
                                boolean isLoaded;
                                if (item.downloaded) {
                                    isLoaded = storageReady && host.isCachedFilePresent(item.fileName);
                                    if (isLoaded)
                                        continue;
                                    host.cacheService.setDownloaded(url, false);
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    isLoaded = storageReady && host.isCachedFilePresent(item.fileName);
                                    if (isLoaded)
                                        host.cacheService.setDownloaded(url, true);
                                    else
                                        host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                } else
                                    continue;

                                changes = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            return new Boolean(changes);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Results of a cancelled pass are dropped.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateSeekBar() {
        // Re-finds the seek bar each time, since onStop clears it. Without a service holding this
        // playlist the bar is disabled and reset to a no-track state; otherwise it takes the
        // service's duration, position, title and play state and restarts the one-second poller
        // while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasActiveTrack()) {
                    int totalDuration = audioService.getDuration();
                    // The bar's range is the duration, so progress is the position itself:
                    // duration 180000 and position 60000 put the thumb a third of the way.
                    seekBar.setMax(totalDuration);

                    // The service's title replaces the current one only when the view is not yet
                    // found, no title is set, or the title is the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Follows service broadcasts, but only while the service holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                int pt = intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                // The state name must be a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Paused starts the blink, Playing redraws the bar and restarts the poller,
                    // Preparing shows the new title with the pause button and zeroed time, and
                    // Stopped zeroes the bar and blanks any title except no_track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped and a real title is shown blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean ok = true;
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && (statusText != null
                            && !statusText.equals(getString(R.string.no_track))))
                        ok = false;
                    if (!ok)
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evvimex.ojokolokolo.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes playlists loaded or expanded by the manager, re-applies the saved modes, hands
         * them to the service and redraws; a failed load triggers an expansion, and an expansion
         * error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is connected and holds either no playlist or the same
                // playlist; false when it is missing or holds a different one.
                boolean switchPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio485440_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist; no save follows, since the expand request
                // asked the manager to save after expanding.
                boolean switchPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio485440_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evvimex.ojokolokolo.Audio485440.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must be a PlaylistStatus constant; only an expansion error
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
