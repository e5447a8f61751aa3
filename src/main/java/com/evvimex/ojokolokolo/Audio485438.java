/*
 * Shows an audio playlist in a RecyclerView with transport controls (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through a bound AudioService. The playlist is
 * either built directly from resource arrays or obtained from Audio485438_PlaylistManager, which
 * loads, expands and saves it and answers through local broadcasts caught by
 * PlaylistManagerReceiver; each received playlist is reconciled with the one the service already
 * holds. The service reports playback changes back through AudioServiceReceiver, which updates the
 * seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes persist in a named
 * preferences file, while scroll position and player state go to the activity's own preferences.
 * Binding and receiver registration happen in onStart and are undone in onStop, so most
 * service-dependent paths check audioService for null.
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

public class Audio485438 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO shows the
     * assembled track details, and DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * preparation starts the metadata task.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it is
     * kept apart from the values 1 to 3 that are used as runtime-permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * File name handed to the playlist manager for load, save and expand requests, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio485438_playlist.json";
    /**
     * Id given to every playlist built here through Playlist.PlaylistExpander, in both
     * expandPlaylist and the direct resource build in onCreate.
     */
    private static final String PLAYLIST_ID = "Audio485438/playlist_913554_781143_485438";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; list index and
     * player state go to getPreferences instead, which is a different file.
     */
    private static final String SHARED_PREFERENCES_ACTIVITY_NAME = "com.evvimex.ojokolokolo.AudioActivity";
    /**
     * Shuffle and repeat modes are stored as enum name() strings and read back with valueOf, so
     * renaming an enum constant makes valueOf throw on a value saved earlier.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in the activity's private getPreferences file: the first fully visible list row, the
     * player state name and the current track index, written by savePlaybackState.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
     * so the track info dialog, status text and refresh state survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Stores progressWhenReady, so a refresh animation requested before a recreation is replayed
     * once the new options menu exists.
     */
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Launch intent extras read in onCreate: a track index to start playing, and a flag that
     * suppresses automatic playback when the screen is opened from a notification.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    private static boolean featureEnabled = true;
    /**
     * Shared helper consulted by isParentReachable to test whether this activity uses the material
     * theme.
     */
    private static AndromoActivity.ThemeHelper reachability = new AndromoActivity.ThemeHelper();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Accent value; -1 means unset, and onCreate then fills it from AppLabels.getLabelId. It is
     * later passed to AppLabels.getLabel to build the fallback share text.
     */
    int accentColor = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmEnabled = true;
    /**
     * Visibility phase for the blinker; each tick shows or hides the current-time label and flips
     * this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Cache state kept while the cache service is connected; cacheConnection clears it on
     * disconnect.
     */
    private CacheStateListener cacheSession;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Mirror of the text last put into the title view. Several paths compare it with the no_track
     * string to decide whether the title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    private boolean playlistIsExpandable;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog; showTrackInfo fills them and
     * onPrepareDialog copies them into the dialog's views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata request failed. isNewBadHtml compares against it
     * so that reopening the dialog for the same stream skips the network request, and it is
     * carried across recreation.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist can be expanded
     * from its resource arrays.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Pending ringtone request waiting on a permission grant: the sound type code (1 to 3) and the
     * row position, with -1 meaning nothing is pending. Both are cleared together on every exit
     * path.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private Playlist playlist;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Created on the thread that builds the activity, which is the main thread, so work posted
     * here from task callbacks runs where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent to start once both the playlist and the service are
     * ready; -1 means none. It takes priority over autoPlayOnStart.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Requests playing the first track after a fresh launch; it is cleared once an auto-play
     * decision has been made so a later reconnect does not start playback again.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the control icons and labels, replaced by applyColorTheme. Primary marks active
     * controls and secondary marks inactive shuffle or repeat indicators.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    /**
     * serviceBindRequested becomes true as soon as bindService is called, while serviceBound waits
     * for onServiceConnected. onStop unbinds when either one is set.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean shareMenuEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TrackInfoTask trackInfoTask;
    AudioItem gettingTrackInfoItem;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, restores the blinking pause indicator and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the null checks that follow
            // cover a null result from get().
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // When this playlist is paused in the service, the blinking current-time label is
            // restarted so the paused state is visible right after binding.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused
                    ) {
                if (null != blinker)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // Reconciling the two playlists: if the service holds the same non-empty playlist,
                // the activity adopts the service's object so both share one current index and
                // player state. If the service holds none or an empty one, the activity's playlist
                // is handed over. A different non-empty playlist in the service is left untouched.
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSamePlaylist(svcList)) {
                        playlist = svcList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must show the adopted service instance, or row highlighting
                        // would follow the activity's now-discarded object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index passed in the launch intent wins over plain auto-play. Both flags
                // are cleared afterwards so a later reconnect does not start playback a second
                // time.
                // As in refreshPlaylistView, auto-play never interrupts playback.
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play is allowed when the service is stopped, or when it is paused on
                // another playlist. For example, a service paused on this same list keeps its
                // pause, and a playing service is never interrupted.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playingThisList;
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Icons are refreshed from the stored preferences once the service is known, since the
            // service may have changed the playlist objects.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and most paths test
            // isPlayingThisPlaylist or audioService rather than this flag.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service; on connect it selects the cache data file and then
     * preloads this screen's own cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            // switchTo runs before preload, so the preloaded data goes to the cache the service
            // has just switched to.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.preload("Audio485438_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnecting drops the cache state together with the bound flag, so nothing stays
            // attached to a service that is gone.
            cacheSession = null;
        }
    };

    // toggles the current time view to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label and flips blinkVisible, alternating on
        // every call; stopBlinking restores visibility afterwards.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service's position, then reposts itself
     * after 1000 ms while the service is playing. The loop ends as soon as playback stops, or when
     * seekBar is cleared in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTime;
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share or now-playing text from a track's fields and wraps it in the listening_to
     * string. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
     * 1999)", and a remote item also gets " " plus its URL. A track with no title falls back to
     * its URL, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String date = item.year;
                boolean haveAuthor = (author != null && author.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveNum = (date != null && date.length() > 0);
                if (haveAuthor || haveAlbum || haveNum) {
                    title += " (";
                    // Parts are joined in the order artist, album, year, separated by ", ", and
                    // only the parts that are present appear inside the parentheses.
                    if (haveAuthor) {
                        title += author;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveNum) {
                            title += ", " + date;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveNum) {
                            title += ", " + date;
                        }
                    } else if (haveNum) {
                        title += date;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                result = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * First step for setting a track as a system sound: it records the request, then makes sure
     * external-storage write permission is granted. The type code is reused as the permission
     * request code, so onRequestPermissionsResult resumes with the same mapping. Declining the
     * rationale dialog or cancelling it clears the pending request.
     */
    private void setTrackAsSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that an explanation should be shown, the app's own dialog
            // comes first, and the permission request is made only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio485438.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The menu codes 1, 2 and 3 map to sound types 1, 2 and 4; 4 is the value
            // getSoundTypeName expects for an alarm. The pending request is cleared once it has
            // been carried out.
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the age limit in
     * milliseconds as given. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.LOAD", null, this,
                Audio485438_PlaylistManager.class
        );
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a metadata request: clears the task and item markers, then posts to the
     * handler to close the progress dialog and open the details dialog. The dialog's text is built
     * from the item and, when present, the stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // Null or empty metadata gives a plain title with no stream block. Otherwise a
                    // non-empty stream name is appended after two line separators, and the stream
                    // block lists status, current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        title = (metadata.getStreamName().length() > 0) ? item.title +
                                sep + sep + metadata.getStreamName() :
                                item.title;
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                sep + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                        ) +
                                sep + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners
                        ) +
                                sep + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners
                        ) +
                                sep + getString(R.string.metadata_bitrate,
                                metadata.bitrate
                        );
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // The scroll offset is reset so a newly shown dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, saves it
     * and optionally shows a toast. The service list is reshuffled only when its order differs
     * from the activity's, so when both share one object, or already share one order, it is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a value read back right away by getShuffleMode
                // already sees the new mode.
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the primary tint. Every other mode resets the
     * drawable and applies the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ALL_TRACKS shows the same icon in the
     * primary tint, and ONE_TRACK switches to the repeat-one icon in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, updates the icon,
     * saves the mode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-tap dismissal goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button is shown only when the argument is true and this playlist is the one the
     * service holds; otherwise play is shown. Button lookups are cached in fields after the first
     * successful find.
     */
    private void updatePlayPauseButtons(boolean optimize) {
        boolean showPause = optimize && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * path exists on disk.
     */
    boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A URL counts as new when it is non-null and differs from the last failing stream URL; with
     * no failure recorded, any non-null URL is new.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean result = badHtml != null && !badHtml.equals(lastBadHtml);
        return result;
    }

    /**
     * Records the pending request and explains the need for system-settings write access. The
     * positive button opens the system screen for this package, whose result comes back in
     * onActivityResult; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service
     * already holds another object for the same playlist, its current track is located in the new
     * list, first from the service's index and otherwise by item and then by URL. The player state
     * is copied over as well. If the service is playing a different playlist, it is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // By the time the receivers call this, playlist already points at newPlaylist, so
                // this test asks whether the service already holds that exact object; in that case
                // no index lookup is needed.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the
                    // service's current item. For example, if index 3 holds another track after a
                    // reload, the current item is searched for in the new list instead and might
                    // be found at 5.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())
                            ) {
                        // we haven't got the index, try to find a matching item
                        AudioItem remoteItem = audioService.getCurrentItem();
                        if (remoteItem != null) {
                            index = newPlaylist.indexOf(remoteItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(remoteItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, or is out of range, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused and only its text is replaced, so quick repeated taps update the message
     * shown instead of queueing new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 takes the primary tint from the toolbar theme's primary text color; any
     * other value is used directly. The secondary tint is derived from the theme and the primary
     * tint. If the theme has no toolbar theme, primaryTint keeps its earlier value, initially
     * 0xdfffffff.
     */
    private void applyColorTheme(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryTint = accentColor;
        }
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
                    primaryTint);
        }

        ImageView playBackButton = (ImageView) findViewById(R.id.play);
        if (playBackButton != null) {
            playBackButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        playBackButton = (ImageView) findViewById(R.id.pause);
        if (playBackButton != null) {
            playBackButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        playBackButton = (ImageView) findViewById(R.id.prev);
        if (playBackButton != null) {
            playBackButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        playBackButton = (ImageView) findViewById(R.id.next);
        if (playBackButton != null) {
            playBackButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary tint here; updateShuffleIcon and
        // updateRepeatIcon switch them to primary when their mode is active.
        playBackButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playBackButton != null) {
            playBackButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        playBackButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (playBackButton != null) {
            playBackButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type once the
     * checks pass: external storage mounted, a playlist present, a valid index, and not a live
     * stream. A ringtone (type 1) also needs telephony. Each failed check shows a toast instead.
     * getSoundTypeName accepts only types 1, 2 and 4.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();

            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The label is looked up lazily and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays the given row: it moves the playlist's current index, hands the playlist to the
     * service and sends the play action with the track index. The playlist index is moved first,
     * even when no adapter item or service is available and nothing plays.
     */
    private void playTrack(int adapterIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(adapterIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(adapterIndex);
        else
            item = null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass()
            );
            intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", adapterIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi's title test pass, so the title
            // is refreshed with the new now-playing text.
            trackTitleView = null;
            // If the service is not yet bound, the play intent also serves to bind. Otherwise the
            // UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event": the lower-cased activity type plus a fixed suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState and the no_track comparisons elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's playlist, takes on the stored shuffle and repeat modes, is synced into the
     * service and refreshes the list. NOT_LOADED triggers expansion from resources, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: it is true when the service exists
                // and holds either no playlist or the same one as before. When true, the new
                // playlist is handed to the service and its start position is reset; no playback
                // is started here.
                boolean startPlaying = (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio485438_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back through the manager straight away. The
                    // expanded branch below does not save here, because expandPlaylist already
                    // asked the manager to save after expanding.
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // The blinker restarts when this playlist is paused in the service, matching
                    // the behavior on service connect.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused
                            ) {
                        if (null != blinker)
                            blinker.start();
                    }
                }
            } else if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean startPlaying = (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio485438_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the manager sends a status name that PlaylistStatus does
                    // not declare.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. It first stores a fresh
     * playlist carrying the id, the stored modes and the owner class in the manager, then sends
     * the EXPAND request with the four array resource ids and asks for a save afterwards. The
     * result arrives as PLAYLIST_EXPANDED; the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio485438_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio485438_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485438_track_files);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485438_track_titles
        );
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485438_track_descriptions
        );
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485438_track_types
        );
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list and then settles any pending auto-play. The adapter is
     * created once and later only given the new playlist, and the list scrolls to the saved
     * first-visible row (default 0).
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio485438
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play follows the same rule as onServiceConnected: a pending launch track wins, then
        // the first track. Both flags are cleared once a decision is made. When neither is
        // pending, the early return leaves the flags as they are, and without a service the choice
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisList
                        ) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisList) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The shared preferences file named above, private to the app; it holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(SHARED_PREFERENCES_ACTIVITY_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when nothing is stored. The
     * fallbacks to the playlist, the service or OFF apply only if no preferences object is
     * returned. valueOf throws on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getActivityPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getActivityPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            String modeName = preferences
                    .getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, into the activity's own preferences. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackState() {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * True when the service is connected and holds the same playlist as the activity; most
     * playback UI and all incoming service broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the system-settings permission is granted at install, so no runtime check is
     * needed and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony being present; only a phone type of NONE
     * counts as a device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Without the menu item, the
     * request stays in progressWhenReady until onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred request, so a later menu creation
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When this playlist is the service's, the seek
     * bar range, position, times and title come from the service and the progress loop starts
     * while playing; otherwise everything is reset to no_track and 0:00. The seek bar is looked up
     * again on each call because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it holds nothing useful (no cached view, no
                    // status, or no_track), so an error message or the last title is not
                    // overwritten by a refresh.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))
                            ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the service's; the time
                // label follows the drag either way. The listener is set again on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps a now-playing highlight from a playlist that is
                // no longer active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the service's local broadcasts and ignores all of them unless this playlist is the
     * one the service holds. State changes update the buttons, blinker, seek bar and title, and
     * then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time; Playing
                    // stops the blinking and refreshes the full UI.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, but only when it does not already
                        // show no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title, and resets the
                    // position to 0:00 until playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A non-empty text is blanked while
                // the service is stopped and a real title was showing, which matches the clearing
                // done on Stopped.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                            ) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evvimex.ojokolokolo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stops the blinker and forces the label visible, so it is not left hidden in the middle of a
     * blink. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (null != blinker && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player: stale
     * download flags are cleared or set, queued downloads are started, and playing or streaming
     * marks move to the real current track. The activity field must be set before execute, since
     * doInBackground reads it. A true result means a record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio485438 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network policy checks are read once up front, so one pass uses a single
                // decision for every track.
                boolean cacheAvailable = NetworkUtils.isStorageAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                String url;
                AudioItem item;
                CacheItem cacheItem;
                if (activity.audioService != null) {
                    boolean currentTrackPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItem is the service's item only when this playlist is playing;
                    // otherwise AudioItem.empty() is compared, and the state block below is
                    // skipped anyway.
                    AudioItem currentItem = currentTrackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop checks isCancelled on every track, so onStop's cancel(true) ends
                    // the pass between tracks.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A track flagged as downloaded loses the flag when storage is
                                    // not allowed or its file is gone.
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!currentTrackPlaying || !isCurrentTrack)
                                        ) {
                                    activity.audioCacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    result = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the player is neither,
                            // continue leaves the status as it is.
                            if (currentTrackPlaying && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download-flag repair runs; untracked tracks and
                    // tracks whose flag already matches their file are skipped through continue.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, or a pass that changed nothing, leaves the list as it is.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the control buttons. Play and pause go to the service, previous and next go to the
     * service only when this playlist is playing and otherwise move the local index. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        int viewId;
        if (v != null) {
            viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the playlist to the service and plays its current index, or 0 without
                // a playlist. A null audioService means the tap does nothing until the service
                // binds.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass()
                    );
                    intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX",
                            (playlist == null ? 0 : playlist.getCurrentIndex())
                    );
                    intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId ==  R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId ==  R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
            } else if (viewId ==  R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485438_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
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
     * The parent is reachable only when the shared helper finds the material theme on this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed and a request is
     * pending, it continues to the storage-permission step. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            permissionTrackIndex != -1) {
                        setTrackAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context-menu actions for a row. The item id carries the row position and the group id the
     * action: 1 to 4 and 6 are the groups added by onCreateTrackContextMenu, and 11 to 19 are
     * handled in the nested switch. An item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // Setting a system sound takes two grants in turn: first system-settings write access,
            // through the settings screen if needed, and then the storage permission in
            // setTrackAsSoundWithPermission.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share sends plain text built by buildNowPlayingText through ACTION_SEND; a missing
            // playlist or item shows a toast and sends nothing.
            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String message = buildNowPlayingText(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, accentColor)
                                );
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info stores the row's item and opens the progress dialog; onPrepareDialog then
            // starts the metadata task that matches the item's type.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        gettingTrackInfoItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                Intent intent1;
                switch (groupId) {
                    // Row click and the play menu item both play the row; break leads to the
                    // shared analytics calls after the nested switch and then returns true.
                    case 14: // row click, play
                    case 15: // play menu item
                        playTrack(position);
                        break;
                    case 16: // pause
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; on any other row they do nothing but still
                        // consume the event.
                        if (audioService != null && playlist != null) {
                            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean playingThisFile =
                                    (playingThisList && playlist.isCurrentIndex(position)) ? true : false;
                            if (playingThisFile) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent1);
                            }
                        }
                        return true;
                    case 17: // stop
                        if (audioService != null && playlist != null) {
                            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean playingThisFile =
                                    (playingThisList && playlist.isCurrentIndex(position)) ? true : false;
                            if (playingThisFile) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent1);
                            }
                        }
                        return true;
                    // Rewind seeks the playing row to 0 and also resets its cached progress. For a
                    // row that is not playing, only the cached progress is reset, which needs the
                    // cache service.
                    case 18: // rewind to the start
                        if (audioService != null && playlist != null) {
                            boolean updateListView = false;
                            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean playingThisFile =
                                    (playingThisList && playlist.isCurrentIndex(position)) ? true : false;
                            if (playingThisFile) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                                updateListView = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                updateListView = true;
                            }
                            if (updateListView) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    // The cached file is deleted through the bound cache service when available;
                    // otherwise a DELETE intent is sent to start the service.
                    case 19: // delete cached file
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(item1.url);
                                } else {
                                    intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class
                                    );
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item1.url);
                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    // Download and play: a play intent for AudioService is built with the row
                    // index, playlist id, manager prefix, title and a pending reload of the
                    // playlist, then wrapped in a PendingIntent. The cache service is asked to
                    // download the track and fire that PendingIntent when done. Live streams and
                    // non-downloadable items are skipped.
                    case 11: // download and play
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps each one distinct;
                                // Android treats PendingIntents as the same when their request
                                // code and intent match, and extras do not count in that
                                // comparison.
                                int reqCode = IdGenerator.next();
                                Playlist plist = playlist;
                                String title = item1.title;
                                intent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX",
                                        position
                                );
                                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                                if (plist != null) {
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", plist.id);
                                }
                                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio485438_PlaylistManager.getPrefix()
                                );
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio485438_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0
                                        )
                                );

                                PendingIntent reqIntent = PendingIntent.getService(
                                        this,
                                        reqCode,
                                        intent,
                                        0
                                );
                                // When the cache service is bound, the download is handed to it
                                // directly; otherwise a DOWNLOAD intent with the autoplay
                                // PendingIntent starts it. A null PendingIntent shows an error
                                // toast instead.
                                if (reqIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item1.url,
                                                false,
                                                true,
                                                reqIntent
                                        );
                                        break;
                                    }
                                    intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI",
                                            item1.url);
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT",
                                            reqIntent);
                                    startService(intent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    // Plain download goes through the bound cache service or a DOWNLOAD intent
                    // with autoplay off; cancel needs the bound service and does nothing without
                    // it.
                    case 12: // download
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.url);
                                } else {
                                    intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI",
                                            item1.url);
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    case 13: // cancel download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.url);
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores dialog and
     * status state, reads launch extras, then chooses a playlist source. Playback binding is left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio485438_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the root id from their own
            // layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (null == inflatedView) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        Intent intent;
        boolean fromNotification = false;
        boolean trackInfoPending = false;
        // On recreation, a pending metadata item means the progress dialog was open;
        // trackInfoPending then forces a fresh playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(REFRESHING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        intent = getIntent();
        if (intent != null) {
            // The launch track is honored only on a fresh start, so rotation does not restart
            // playback; autoPlayOnStart follows the same rule and also stays off when opened from
            // a notification.
            pendingAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification) ? true : false;

        // While the manager is already loading, no second request is sent; the running one will
        // broadcast its result. The expandable flag is computed only on a fresh start, since
        // recreation restored it.
        if (Audio485438_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio485438_track_types,
                        R.array.Audio485438_track_files
                );
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio485438_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; it drops to 0 when track info is
            // showing or pending.
            long maxAge = 1000L * 60L * 60L * 24L;
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio485438_track_types,
                    R.array.Audio485438_track_files
            );
            if (playlistIsExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the stored modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio485438_track_files,
                        R.array.Audio485438_track_titles,
                        R.array.Audio485438_track_descriptions,
                        R.array.Audio485438_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The first theme pass uses theme colors; onToolbarSwatchReady applies the toolbar's text
        // color later.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The details dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog, and both OK and cancel clear showingTrackInfo so it is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null
                );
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running metadata task and forgets the
                // item, so no details dialog follows; with no task running, the dialog just
                // closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(i);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is forced into the action bar or removed, and the refresh
     * item is kept only when the playlist can be expanded, replaying a deferred refresh animation
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem moreMenuItem = menu.findItem(R.id.share);
            if (moreMenuItem != null) {
                moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (moreMenuItem != null) {
                    moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    moreMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // add refresh button
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContentLayout);
    }

    /**
     * Cancels the metadata task and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handling. The shuffle items set the mode but leave handled false, so the
     * superclass still receives them; the repeat items need a playlist. Refresh saves the scroll
     * and player state, then re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            // The share text prefers the service's now-playing text plus the URL of a remote
            // track, then the playlist's current item, and finally the app label in the
            // listening_to string.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))
                            ) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message = message + " ";
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildNowPlayingText(item2);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppLabels.getLabel(this, accentColor)
                    );
                }
                // create and start ACTION_SEND intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scroll position and player state are saved on every pause, so refreshPlaylistView can
     * restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. The details dialog copies the stored text into
     * five sections and hides any that are empty. The progress dialog starts the metadata task
     * that fits the item; its result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(
                            R.id.title_text
                    );
                    // An empty or missing title shows track_has_no_title instead of a blank
                    // header.
                    if (titleTextView != null)
                        titleTextView.setText(
                                (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                        getString(R.string.track_has_no_title) :
                                        trackInfoTitle
                        );

                    View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoArtist);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (titleTextView != null)
                            titleTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoAlbum);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (titleTextView != null)
                            titleTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoYear);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (titleTextView != null)
                            titleTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoShoutcast);
                            titleTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (titleTextView != null)
                            titleTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoDescription);
                            titleTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview
                            );
                            if (scroll != null) {
                                // The saved scroll offset is applied in a posted runnable, so it
                                // runs after the dialog has laid out its content.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (titleTextView != null)
                            titleTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem specifiedItem = gettingTrackInfoItem;
                if (specifiedItem != null) {
                    // Live streams are queried over the network, unless this URL failed last time;
                    // then empty metadata is shown directly. A failure records the URL in
                    // lastBadHtml before showing the plain details.
                    if (specifiedItem.type.isLiveStream()) {
                        if (isNewBadHtml(specifiedItem.url)) {
                            gettingTrackInfoItem = specifiedItem;
                            final AudioItem streamItem = specifiedItem;
                            TrackInfoTask.TrackInfoTaskListener streamListener = new TrackInfoTask.TrackInfoTaskListener() {
                                @Override
                                public void onMetadataRead(final TrackMetadata metadata) {
                                    showTrackInfo(streamItem, metadata);
                                }

                                @Override
                                public void onErrorGettingStreamInfo() {
                                    lastBadHtml = streamItem.url;
                                    showTrackInfo(streamItem, null);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(streamListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{specifiedItem.url});
                            return;
                        }
                        showTrackInfo(specifiedItem, TrackMetadata.empty());
                        return;
                    }
                    gettingTrackInfoItem = specifiedItem;
                    final AudioItem currentItem = specifiedItem;
                    TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                        @Override
                        public void onMetadataRead(final TrackMetadata metadata) {
                            showTrackInfo(currentItem, metadata);
                        }

                        @Override
                        public void onErrorGettingStreamInfo() {
                            showTrackInfo(currentItem, null);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor. If opening fails,
                    // the markers are cleared and plain details are posted, so the progress dialog
                    // still closes.
                    if (specifiedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = specifiedItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder + "/" + file when a folder is set; for
                            // example "audio" and "a.mp3" give "audio/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(currentItem, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Items that are neither live streams nor assets go to FileMetadataTask with
                    // their URL.
                    FileMetadataTask streamTask = new FileMetadataTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{specifiedItem.url});
                    return;
                }
                // With no item to query, for example a dialog restored without one, the progress
                // dialog is removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem moreMenuItem = menu.findItem(R.id.shuffle_mode);
        if (moreMenuItem != null) {
            SubMenu subMenu = moreMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        MenuItem moreMenuItem2 = menu.findItem(R.id.repeat_mode);
        if (moreMenuItem2 != null) {
            SubMenu subMenu2 = moreMenuItem2.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode m = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (m) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem item2 = subMenu2.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission results for request codes 1 to 3 resume setting the recorded track as ringtone,
     * notification or alarm (types 1, 2, 4) when granted. The pending request is cleared in every
     * case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, ads are refreshed and the manager's stored status
     * decides the next step: EXPANDED re-expands, SAVED reloads with a one-day limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio485438_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60 * 24);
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

    /**
     * Marks that a configuration-change instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the details dialog's content, the pending metadata item, the last failing stream URL,
     * the refresh state and the status text. The scroll offset is read from the live view only
     * while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY,
                    gettingTrackInfoItem
            );
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(REFRESHING_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to the service once per start, marking the request first so a second onStart does not
     * bind again. It registers the three local receivers only when their fields are null, so
     * onStop's unregistering and nulling keeps the pairs balanced. updatePlayerUi runs before
     * binding completes and shows the idle state until the connection callback refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The START action with player type 0 is used only to bind; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvimex.ojokolokolo.Audio485438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds and unregisters everything that onStart set up, and stops animations. Clearing
     * seekBar also ends the progress loop, which reposts itself only while seekBar is set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio485438_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also happens when a bind was requested but has not connected yet; both flags
        // are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * Places the current playlist in the manager's shared slot before sending SAVE, since the
     * intent carries only the file name; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evvimex.ojokolokolo.Audio485438.PlaylistManager.action.SAVE", null, this,
                Audio485438_PlaylistManager.class
        );
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio485438_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A background of -1 leaves the controls' background as it is; the text color is always passed
     * to applyColorTheme, which falls back to theme colors when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(txtColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other position plays through playTrack.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. The position is used as each item's id so
     * onContextItemSelected can read it back, and the group id selects the action. The track info
     * entry needs a non-null item, and the ringtone entry needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
