/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and keeps those controls in step with a bound AudioService through the local
 * broadcasts that AudioServiceReceiver handles. The playlist comes from one of two sources. It is
 * built straight from resource arrays, or, when those arrays make it expandable,
 * Audio485441_PlaylistManager loads, expands and saves it as JSON and answers through
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so the fields that hold the service and the receivers are only set
 * between those two calls. Long-pressing a row opens a context menu whose group id picks the
 * action and whose item id carries the track position: track info, setting a ringtone,
 * notification or alarm sound, sharing, or cache operations. Shuffle and repeat choices are stored
 * in shared preferences and are the values that later code reads back.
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
import android.content.pm.PackageManager;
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
 * Acts as the row-click and context-menu listener for its own PlaylistAdapter; refreshList passes
 * this activity twice when it builds the adapter, so onTrackSelected and onCreateTrackContextMenu
 * receive the adapter's callbacks.
 */
public class Audio485441
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /////////////////////////////////////////////////////////////////////////
    // Global resources
    /////////////////////////////////////////////////////////////////////////

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable uses it only to ask whether the "material" theme
     * is active.
     */
    private static AndromoActivity.ThemeHelper appHelper = new AndromoActivity.ThemeHelper();

    /**
     * Set only by onToolbarSwatchReady when it receives a primary color other than -1, and then
     * used as the background of the music controls layout.
     */
    private int toolbarColor;

    /////////////////////////////////////////////////////////////////////////
    // Instance variables
    /////////////////////////////////////////////////////////////////////////

    private String statusText;
    /**
     * Null until playerConnection.onServiceConnected stores the bound instance, and cleared again
     * in onDestroy. Callers check it for null, either directly or through isPlayingPlaylist, which
     * checks it.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while these fields are null,
     * and onStop unregisters them and sets the fields back to null, so each start registers them
     * exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When this is null, the download, queue and delete menu actions fall back to starting
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that a background cache pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * dialog's scroll view, and onPrepareDialog restores it with a posted scrollTo once the text
     * is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is set before the progress dialog is shown, read
     * by onPrepareDialog to start the lookup, and cleared by showTrackInfo or by a cancel. It is
     * also saved as a parcelable, so a recreated activity knows a lookup was running.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose lookup produced no metadata. isNewMetadata compares
     * against it, so asking again for the same stream skips the network fetch. It is volatile
     * because it is read and written from more than one callback.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it once, starting track 0 at most one time.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true while the activity is being retained across a configuration change and cleared
     * in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the menu has no refresh item, so expandRefreshAction and collapseRefreshAction
     * only animate it when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a pending request to animate the refresh item. If expandPlaylist runs before the
     * options menu exists, this flag lets onCreateOptionsMenu start the animation later.
     */
    private boolean refreshProgressShowing;
    /**
     * Whether the refresh item is kept in the options menu; onCreateOptionsMenu removes it when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Both dialog buttons and a cancel
     * clear it, and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own copy of the playlist. onServiceConnected may replace it with the
     * service's instance when both describe the same playlist, so the two then share one object.
     */
    private Playlist playlist;
    private CacheStateListener cacheCheckTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label id looked up once in onCreate and used for the fallback share text when no track text
     * is available.
     */
    int appId = -1;
    /**
     * The sound request in flight, coded 1 ringtone, 2 notification, 3 alarm, with -1 meaning
     * none. Together with pendingTrackIndex it survives the permission dialogs and the
     * write-settings screen, and both are reset to -1 whenever a request ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single toast is reused so that rapid mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint values that applyToolbarTheme replaces from the toolbar theme or from the
     * swatch accent color.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindingPending is set as soon as
     * bindService is called, so onStart does not bind twice while the connection is still on its
     * way; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;
    /**
     * Switches that gate both adding the context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareToolbar = true;
    /**
     * Flipped on each blink tick to alternate the current time view between visible and invisible.
     */
    private boolean titleVisible = false;

    /////////////////////////////////////////////////////////////////////////
    // Private helpers
    /////////////////////////////////////////////////////////////////////////

    private String describeTrack(AudioItem item) {

        // Builds the share text for a track. With title "Song", artist "A", no album and year
        // "1999" it produces "Song (A, 1999)", and a remote item then gets a space and its URL
        // appended. With no title the URL alone is used. The result is always passed through the
        // listening_to format string.
        String message = "";

        if (item != null) {
            String songTitle = item.title;

            if (songTitle != null && songTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only if at least one of artist, album or year is
                // non-empty, and its entries are joined with ", " in that fixed order.
                boolean hasAlbumInfo = hasArtist || hasAlbum || hasYear;

                if (hasAlbumInfo) {
                    songTitle += " (";

                    if (hasArtist) {
                        songTitle += artist;
                        if (hasAlbum) {
                            songTitle += ", " + album;
                        }

                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    }

                    else if (hasAlbum) {
                        songTitle += album;

                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    }

                    else if (hasYear) {
                        songTitle += year;
                    }

                    songTitle += ")";
                }

                // In this branch songTitle is never empty, so the separating space is always added
                // before the URL of a remote item.
                if (item.isRemote()) {
                    String url = item.url;
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    message = songTitle + url;
                }

                else {
                    message = songTitle;
                }
            }

            else {
                // No title: the URL becomes the message, and when that is also empty the message
                // stays "".
                String url = item.url;
                if (url != null && url.length() > 0) {
                    message = item.url;
                }
            }
        }

        // The format string is applied even when message is empty, so callers receive the
        // formatted template rather than an empty string.
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the request code and track before anything else, because the rationale dialog and
     * onRequestPermissionsResult read them back later. If storage writing is already granted, the
     * sound is set at once and the pending values are cleared. Otherwise it either explains the
     * need first or asks directly, passing requestCode so that the 1, 2 and 3 cases in
     * onRequestPermissionsResult match.
     */
    private void requestSoundPermission(int requestCode, final int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // A code other than 1, 2 or 3 sets nothing, but the pending values are still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // Explain why the permission is needed, then request it.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio485441.this,
                                        new String[] {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                            // The default label shares this branch, so any button other than OK is
                            // treated like Cancel and drops the pending request.
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, // onClickListener
                     new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             // Dismissing the dialog with back or an outside touch also abandons
                             // the pending request.
                             pendingRequestCode = -1;
                             pendingTrackIndex = -1;
                         }
                     } // onCancelListener
                ); // showPermissionDialog()
            } // shouldShowRequestPermissionRationale()

            else {
                // No explanation is needed, so the system prompt is shown directly and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                             },
                        requestCode);
            } // Does not need permission rationale.
        } // External storage permission is needed.
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 when the track info dialog was showing and 24
     * hours otherwise, and onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Start the service that loads the playlist.
        final String actionLoad = "com.evvimex.ojokolokolo.Audio485441.PlaylistManager.action.LOAD";
        Intent intent = new Intent(actionLoad, null,
                Audio485441.this, Audio485441_PlaylistManager.class);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio485441_playlist.json");
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio485441.this.startService(intent);
    }

    /**
     * Final step of every info lookup. It clears the task and pending item at once, so a save
     * during the handoff does not persist a finished lookup. It then posts the dialog work to the
     * UI thread through the handler. The posted code removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastTitle;

                    // Metadata counts as present only when it is non-null and not the object
                    // returned by TrackMetadata.empty(); the comparison is by reference.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // For a stream named "Radio X", an item titled "Live" gets the title
                        // "Live", two line separators, then "Radio X"; with no stream name the
                        // item title is used alone.
                        trackInfoTitle = metadata.getStreamName().length() > 0 ?
                                item.title + lineSep + lineSep + metadata.getStreamName() : item.title;

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, max listeners, and bitrate, each taken from a
                        // format string resource.
                        shoutcastTitle = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    else {
                        trackInfoTitle = item.title;
                        shoutcastTitle = "";
                    }

                    trackInfoShoutcast = shoutcastTitle;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream details and description can appear here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // Remembers a live stream URL whose lookup gave no metadata, so the next
                    // request for it goes straight to the empty result. When isNewMetadata is
                    // false the URL is already stored and nothing changes.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewMetadata(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Only SHUFFLE uses the accent tint, and it keeps whatever drawable the view has; every other
     * mode resets the shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, redraws the
     * indicator, saves the mode under PLAYLIST_MODE for getSavedShuffleMode, and finally shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields hold the same object, the shuffle above already reordered it
                // and hasSameOrder reports a match, which prevents a second shuffle. When there is
                // no activity playlist, the service's list is shuffled unconditionally.
                boolean shouldShuffle = (playlist != null) ? !playerPlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getSavedShuffleMode call that follows, such as
                // the menu check, sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the inactive tint. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update the repeat indicator
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This second call replaces the filter set on the line before, so the accent
                    // color is the tint that ends up shown.
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity playlist, so both agree. It
     * then saves the mode under REPEAT_MODE, which onClick and onPrepareOptionsMenu read back
     * through getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener is attached to both buttons, so it tells them apart by the which argument.
     * The cancel listener covers a dismissal that presses neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support
                .v7
                .app
                .AlertDialog
                .Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is visible only when playing is true and the service holds this activity's
     * playlist; in every other case the play button is shown instead. The local variable hides the
     * static field of the same name.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean enabled = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            }

            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewMetadata(String url) {
        boolean isNew = (url != null);
        if (isNew) {
            String lastHtml = lastBadHtml;
            if (lastHtml != null && url.equals(lastHtml)) {
                isNew = false;
            }
        }

        return isNew;
    }

    /** Returns true if the cached file for the given name exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // Resolves the name through the cache service's path and checks that the file exists. It
        // returns false when the service is not connected or the name is null or empty.
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sends the user to the system screen for modifying settings. The answer returns through
     * onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which replays the stored request through
     * requestSoundPermission. soundType here is the 1, 2 or 3 request code, not a RingtoneManager
     * type.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackNumber) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackNumber;
        String message = getString(R.string.write_settings_permission_request);

        // Ask the user to grant the write settings permission.
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, // onClickListener
             new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                 }
             } // onCancelListener
        ); // showPermissionDialog()
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then
     * retargeted, so a second mode change replaces the first message immediately.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {
            // Pop up this message informing the user of the new mode.
            if (toast == null) {
                toast = Toast.makeText(Audio485441.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no swatch color. The accent is then the primary text color of the
     * toolbar theme, and if the theme attribute resolves to 0 the previous accent is kept. The
     * inactive color starts as the accent and becomes the theme's secondary text color when a
     * theme exists. Controls and times get the accent. Shuffle and repeat start inactive until
     * their update methods retint them for the current mode.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = toolbarColor;
            }
        }

        else {
            this.accentColor = toolbarColor;
        }

        inactiveColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Update the tint color for the play/pause button.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the text color for the status and song title views.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the indicator tints to the inactive color.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. A live stream cannot be set
     * as any sound, and a ringtone is refused on a device without telephony. The actual work is
     * done by SetRingtoneService, which receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Launch the appropriate ringtone setter service.
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than ringtone, notification
                        // or alarm; every caller here passes one of those three RingtoneManager
                        // constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }

                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }

            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily looks up and caches the total time view, like setCurrentTimeText.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the currently playing
     * track selected when the service is already playing the same playlist.
     */
    private void transferPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // Playlist.prepare() runs before any comparison of playlists.
                Playlist.prepare();

                // If the service already holds the activity's playlist object, no index search is
                // done. Otherwise the handover happens only when the service's playlist is the
                // same playlist; a different one makes the method return without calling
                // setPlaylist, so the service keeps what it is playing.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the current track that's playing.
                    int index = currentPlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item at that index is the
                    // service's current item. Otherwise the new list is searched by item and then
                    // by URL. For example, if the current track moved from position 3 to 5 after a
                    // reload, the item search finds 5.
                    if (index == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {

                        // Try to find that track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }

                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, so the UI and
                // savePlaybackState see the state of the track that is actually playing.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Protected Methods
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485441_activity_title);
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
        return appHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here. If permission is now granted and a
        // request is still pending, it continues with the storage permission step; a refusal drops
        // the pending request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }

            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /////////////////////////////////////////////////////////////////////////
    // onClick
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Play hands the activity's playlist to the service and starts its play action with the
        // current index, or 0 without a playlist. The other transport buttons send the service's
        // pause, stop, previous or next actions.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio485441.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                    Audio485441.this.startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio485441.this, audioService.getClass());
                    Audio485441.this.startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio485441.this, audioService.getClass());
                    Audio485441.this.startService(intent);
                }
            } // R.id.stop

            else if (id == R.id.prev) {

                // When the service is playing this playlist, previous and next are sent to the
                // service. Otherwise only the local cursor moves and the list is redrawn, so the
                // highlighted row changes without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio485441.this, audioService.getClass());
                    Audio485441.this.startService(intent);
                }

                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(Audio485441.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } // R.id.prev

            else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio485441.this, audioService.getClass());
                    Audio485441.this.startService(intent);
                }

                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(Audio485441.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } // R.id.next

            else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved preference rather than from the playlist field, so the
                // button and the menu check agree even before a playlist exists.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } // R.id.indicator_shuffle

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                String msg;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that
                // names the new mode.
                switch (mode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;

                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;

                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                }
            } // R.id.indicator_repeat
        } // view != null
    }

    /////////////////////////////////////////////////////////////////////////
    // onContextItemSelected
    /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each menu entry's group id selects the action and its item id is the track position, as
        // set in onCreateTrackContextMenu. An id of -1 goes straight to the superclass.
        int id = item.getItemId();

        if (id != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 1: {
                    if (showRingtoneMenu) {

                        // For ringtone, notification and alarm, permission to modify system
                        // settings is checked first, because requestSoundPermission only handles
                        // the storage permission; without it the user is sent to the settings
                        // screen first.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, id);
                        }

                        else {
                            requestWriteSettingsPermission(1, id);
                        }

                        return true;
                    }
                    break;
                }

                case 2: {
                    if (showNotificationMenu) {

                        if (canWriteSettings()) {
                            requestSoundPermission(2, id);
                        }

                        else {
                            requestWriteSettingsPermission(2, id);
                        }

                        return true;
                    }
                    break;
                }

                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, id);
                        }

                        else {
                            requestWriteSettingsPermission(3, id);
                        }

                        return true;
                    }
                    break;
                }

                case 4: { // Share
                    if (showShareMenu) {
                        Intent sendIntent = null;

                        // Sharing from a row uses describeTrack for that row, falls back to the
                        // app label when the text is empty, and sends plain text through
                        // ACTION_SEND.
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);

                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(R.string.listening_to,
                                                    AppLabels.getLabel(this, appId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }

                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {

                            // Launch the share intent.
                            startActivity(sendIntent);
                            return true;
                        }
                    }

                    break;
                } // base share id.

                // Download and play. The play request is wrapped in a PendingIntent that the cache
                // service fires when the download finishes. A second PendingIntent for reloading
                // the playlist travels inside it, so the service can recover the playlist by id
                // and file name.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                            // Download the item, let the downloader start the playback service.
                            final String backFileName = "Audio485441_playlist.json";
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, Android returns an existing PendingIntent whose request
                            // code and intent match, so a fresh code keeps an earlier download's
                            // extras from being reused.
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;

                            // Building Play Intent.
                            Intent intent =
                                    new Intent("com.evvimex.ojokolokolo.audio.action.PLAY", null,
                                            Audio485441.this, AudioService.class);
                            intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", id);
                            intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", currentList.id);
                            }
                            intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio485441_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", title);
                            }

                            // Building load playlist intent
                            Intent loadIntent =
                                    Audio485441_PlaylistManager.createLoadIntent(
                                            Audio485441.this,
                                            backFileName);

                            // Add load playlist intent
                            intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(Audio485441.this,
                                            requestCode,
                                            intent,
                                            0);

                            if (autoPlayIntent != null) {
                                // A connected cache service is called directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent asks
                                // AudioCacheService to do the same.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url,
                                            false,
                                            true,
                                            autoPlayIntent);
                                }

                                else {
                                    intent = new Intent(
                                            "com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    Audio485441.this.startService(intent);
                                }
                            }

                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                } // base cache play id.

                // Queues a download without playback, using the same direct call or intent
                // fallback, with AUTOPLAY false.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            }

                            else {
                                Intent intent = new Intent(
                                        "com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                                Audio485441.this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                } // base cache queue id.

                // Cancel needs a connected cache service, and otherwise falls through to the
                // shared true return without doing anything.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                }

                case 14:
                case 15: { // Play
                    playTrackAt(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. Both reset startPosition to 0 and turn off auto-play before
                // sending the action.
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrent =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);

                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio485441.this, audioService.getClass());
                            Audio485441.this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);

                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio485441.this, audioService.getClass());
                            Audio485441.this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Reset progress. For the current track it also seeks the player to 0. For any
                // other row it only resets the stored cache progress, and then only when the cache
                // service is connected. The list is redrawn whenever something changed.
                case 18: { // Reset progress
                    boolean changed = false;

                    if (audioService != null && playlist != null) {
                                boolean isCurrent =
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(id);

                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                        }

                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return true;
                        }
                    }
                    break;
                }

                case 19: { // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                            }

                            else {
                                Intent intent = new Intent(
                                        "com.evvimex.ojokolokolo.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                Audio485441.this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                } // base delete file id.

                // Track info only records the item and shows the progress dialog. onPrepareDialog
                // then starts the lookup, and showTrackInfo ends it.
                case 6: {
                    // Track Info id.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                } // base track info id.

                default:
                    return super.onContextItemSelected(item);
            } // item group id switch.

            // A known group that breaks out without acting still reports the item as handled.
            return true;
        } // id != -1.

        return super.onContextItemSelected(item);
    }

    /////////////////////////////////////////////////////////////////////////
    // onCreate
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters. Controls are inflated and wired up first, then saved state is restored,
        // then the autoplay request is read from the intent, and only then is the playlist loaded
        // or built, because refreshList consumes the autoplay values.
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio485441_activity_title);

        // See if we have a music controls stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // Replace the music controls stub with the MusicControls layout, and
            // get a reference to the inflated layout.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                // There was an issue inflating the music controls view,
                // so just hide the stub altogether.
                stub.setVisibility(View.GONE);
            }
        }

        // Register for the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Register for the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Register for the previous button.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Register for the next button.
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Register for the shuffle indicator.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Register for the repeat indicator.
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create and initialize the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // improve performance
        layoutManager = new LinearLayoutManager(this); // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app id.
        if (appId == -1) {
            appId = AppLabels.getLabelId(this);
        }

        // Restore state
        boolean wasShowingTrackInfo = false;
        Bundle inState;

        // Restores dialog and menu state under the same keys that onSaveInstanceState writes. A
        // restored pendingItem counts as showing track info, which forces a fresh load below.
        if (savedInstanceState != null) {
            inState = savedInstanceState;
            wasShowingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml =
                inState.getString("LastBad7Html");

            pendingItem =
                    inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle =
                    inState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    inState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    inState.getString("TrackInfoArtist");
            trackInfoYear =
                    inState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    inState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    inState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    inState.getInt("TrackInfoScrollY", 0);

            statusText =
                    inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShowing =
                    inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    inState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;

        if (intent != null) {
            // An explicit track to play is read only on first creation; after a recreation it is
            // -1 so the track is not started again.
            autoPlayTrackIndex = (savedInstanceState == null) ?
                intent.getIntExtra("AutoPlayTrack", -1) : -1;

            startedFromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null) && !startedFromNotification;

        // Determine if the playlist manager is loading..
        if (!Audio485441_PlaylistManager.isLoading(this)) {

            // See if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio485441_track_types,
                    R.array.Audio485441_track_files);

            if (playlistExpandable) {

                // Yes, so we show the refresh action and we need to load it from
                // the playlist manager.
                needRefreshAction = true;

                // 1000 ms × 60 × 60 × 24 = 86,400,000 ms. A max age of 0 is passed instead while
                // the track info dialog is involved.
                final int EXPIRATION_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
                long maxAgeMillis =
                    (showingTrackInfo || wasShowingTrackInfo) ? 0 : EXPIRATION_MILLISECS;

                loadPlaylist(maxAgeMillis);
            }

            else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, using the saved shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio485441/playlist_913554_781143_485441";

                Playlist.PlaylistExpander resourceBuilder = builder
                    .withResources(this,
                            R.array.Audio485441_track_files,
                            R.array.Audio485441_track_titles,
                            R.array.Audio485441_track_descriptions,
                            R.array.Audio485441_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            } // playlist is not expandable.
        } // playlist manager is not loading..

        else {
            // Playlist manager is loading.
            if (savedInstanceState == null) {
                // Only on a fresh start; after a recreation these flags already came from the
                // saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio485441_track_types,
                        R.array.Audio485441_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio485441_PlaylistManager.isExpanding(this)) {

                // We were expanding the playlist, show the refresh action.
                expandRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadContentAd(Audio485441.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarTheme(-1);
    }

    /////////////////////////////////////////////////////////////////////////
    // onCreateDialog
    /////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Builds the two managed dialogs. The info view is kept in trackInfoView so that
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:{
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);

                dialog = dialogBuilder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Both OK and cancel clear the flag, so onSaveInstanceState does
                                // not restore a dialog the user closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(Audio485441.this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and forgets its item. If no task is
                        // running, the dialog is not removed here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /////////////////////////////////////////////////////////////////////////
    // onCreateOptionsMenu
    /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share item as an always-visible action when enabled. The refresh item is kept
        // only when needRefreshAction is set, and any refresh animation that was requested before
        // the menu existed is started now.
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item if it exists.
        if (showShareToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Finally, set the icon for the share menu item.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            // The playlist is expandable, so show the refresh action.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressShowing) {

                // Start animating the refresh action.
                expandRefreshAction();
            }
        }

        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /////////////////////////////////////////////////////////////////////////
    // onDelayedAdLoad
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onDelayedAdLoad() {
        // Call the super.
        super.onDelayedAdLoad();

        // Load contentAd.
        AdManager.loadContentAd(Audio485441.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /////////////////////////////////////////////////////////////////////////
    // onDestroy
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////
    // onOptionsItemSelected
    /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items marked unhandled, including the shuffle choices, are passed to the superclass, and
        // the method reports them handled if it does.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // Saves list position and player state before the expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();

                // Log.
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
                // Share the current song.
                String shareText = "";
                Intent sendIntent;

                // Get the currently playing song and send that as the shared text (if any),
                // otherwise send the current playlist item.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String songTitle = audioService.getNowPlayingText();

                    if (songTitle != null && songTitle.length() > 0) {
                        String title = songTitle;

                        if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    // Any current internet stream should be added.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appId));
                }

                // Launch the share intent.
                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                    null, Audio485441.this, audioService.getClass());
                    Audio485441.this.startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices change the mode without a toast, then still go to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise they are left to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /////////////////////////////////////////////////////////////////////////
    // onPause
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPause() {
        // Saves list position and player state each time the activity loses focus. configChanging
        // goes back to false here after being set during retention.
        super.onPause();

        // Save the playback state.
        savePlaybackState();

        // Clear the configChanging flag.
        configChanging = false;
    }

    /////////////////////////////////////////////////////////////////////////
    // onPrepareDialog
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For the info dialog, fills the title, falling back to track_has_no_title, and shows each
        // optional section only when its text is non-empty. A section's heading, separator line
        // and text always share one visibility.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo &&
                    trackInfoView != null) {

                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(title);
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);

                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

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
                    }

                    else {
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

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);

                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);

                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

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
                    }

                    else {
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

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);

                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);

                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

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
                    }

                    else {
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

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);

                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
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
                    }

                    else {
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

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);

                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description is laid
                                // out; called directly it would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    else {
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
                break;

            // The progress dialog is where the lookup starts. A stream whose uri equals
            // lastBadHtml skips the fetch and shows empty metadata; other streams use
            // RemoteInfoTask, assets use AssetInfoTask on an opened descriptor, and anything
            // else uses FileMetadataTask on the uri. Every path ends in showTrackInfo, which
            // removes this dialog. For files and assets the callback passes null, so only the
            // title and description are shown.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        // Show a stream dialog.
                        if (isNewMetadata(item.url)) {
                            // Keeps pendingItem set while the fetch runs so that a save during the
                            // lookup carries the item over.
                            pendingItem = item;

                            TrackInfoCallback callback = new TrackInfoCallback() {
                                @Override
                                public void setInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(item.url);
                        }

                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }

                    else {
                        pendingItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void setInfo(TrackMetadata metadata) {
                                showTrackInfo(item, null);
                            }
                        };

                        // Show a file or asset dialog.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;

                            try {
                                String fileName = item.url;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // An asset is opened under the playlist folder when there is one.
                                // Folder "music" with URL "a.mp3" opens "music/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String assetFilename =
                                        (playlistFolder == null || "".equals(playlistFolder)) ?
                                                fileName :
                                                playlistFolder + "/" + fileName;

                                task.execute(getAssets().openFd(assetFilename));
                            }

                            catch (IOException e) {
                                // If the asset cannot be opened, the dialog still resolves: it is
                                // posted to show title and description only and to remove the
                                // progress dialog.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }

                        else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                } // item != null.

                // Item is null, remove the dialog.
                else {
                    // Without an item there is nothing to look up. Removal is posted so that it
                    // runs after the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // onPrepareOptionsMenu
    /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle and repeat submenu choices that match the saved preferences; a repeat
        // value outside the three cases is shown as off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                int itemId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int itemId;

                switch (getSavedRepeatMode()) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /////////////////////////////////////////////////////////////////////////
    // onRequestPermissionsResult
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The permission result carries only the request code, so the track comes from
        // pendingTrackIndex. An empty result array means the prompt was dismissed, and nothing is
        // set.
        switch (requestCode) {
            case 1: { // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including ones handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /////////////////////////////////////////////////////////////////////////
    // onRestart
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestart() {
        // For an expandable playlist, a list previously left expanded is expanded again, and a
        // saved list is reloaded if it is older than 24 hours; any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the ads.
            AdManager.refresh();

            PlaylistStatus state = Audio485441_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {

                // Expand the playlist again.
                expandPlaylist();
            }

            else if (state == PlaylistStatus.SAVED) {

                // Reload the playlist if it's more than 24 hours old.
                final int EXPIRATION_MILLISECS =
                        1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(EXPIRATION_MILLISECS);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // onRestoreInstanceState
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /////////////////////////////////////////////////////////////////////////
    // onResume
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
    }

    /////////////////////////////////////////////////////////////////////////
    // onRetainCustomNonConfigurationInstance
    /////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /////////////////////////////////////////////////////////////////////////
    // onSaveInstanceState
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The "LastBad7Html" key must stay identical in
        // both places or the remembered stream is lost on rotation.
        super.onSaveInstanceState(outState);

            if (pendingItem != null) {
                outState.putParcelable("GettingTrackInfo",
                        pendingItem);
            }

            String lastHtml = lastBadHtml;
            outState.putString("LastBad7Html",
                    lastHtml);

            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            // The scroll offset is captured only while the info dialog is showing; otherwise no
            // offset is written and onCreate falls back to 0.
            if (showingTrackInfo && trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }

            outState.putString("TrackInfoTitle",
                    trackInfoTitle);
            outState.putString("TrackInfoAlbum",
                    trackInfoAlbum);
            outState.putString("TrackInfoArtist",
                    trackInfoArtist);
            outState.putString("TrackInfoYear",
                    trackInfoYear);
            outState.putString("TrackInfoShoutcast",
                    trackInfoShoutcast);
            outState.putString("TrackInfoDescription",
                    trackInfoDescription);
            outState.putBoolean("StartProgressWhenActionReady",
                    refreshProgressShowing);
            outState.putBoolean("NeedRefreshAction",
                    needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable",
                    playlistExpandable);
            outState.putString("StatusText",
                    statusText);
    }

    /////////////////////////////////////////////////////////////////////////
    // onStart
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStart() {

        // Binds AudioService and creates it if needed. The binding-pending flag stops a second
        // bind before onServiceConnected arrives. The UI refresh at the end runs before the
        // connection, so the controls show the reset state until the service connects and
        // refreshes them again.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Initialize audio controls.
        if (!serviceBound) {
            if (!serviceBindingPending) {
                serviceBindingPending = true;

                Intent intent =
                        new Intent("com.evvimex.ojokolokolo.audio.action.START", null,
                                Audio485441.this, AudioService.class);
                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                Audio485441.this.bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // Register for the state changed broadcast.
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts from AudioService, through the local broadcast manager.
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts.
            IntentFilter filter =
                    new IntentFilter("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /////////////////////////////////////////////////////////////////////////
    // onStop
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // pass, unbinds the service and unregisters all receivers. The cached title and seek bar
        // views are cleared so they are looked up again on the next start.
        super.onStop();

        // If the playlist is expandable and we are not currently saving it, then
        // save the current playlist now.
        if (playlistExpandable && !Audio485441_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache sync task if it's running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindingPending) {
            Audio485441.this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }

        // Unregister for broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
        stopStatusBlink();
    }

    /////////////////////////////////////////////////////////////////////////
    // onToolbarSwatchReady
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary color of -1 leaves the control background unchanged; the accent color, -1
        // included, is passed on to applyToolbarTheme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accent);
    }

    /////////////////////////////////////////////////////////////////////////
    // onUserLeaveHint
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint() {
    }

    /////////////////////////////////////////////////////////////////////////
    // Protected Constants
    /////////////////////////////////////////////////////////////////////////

    protected static final int DIALOG_TRACK_INFO = 2;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog; the two must stay distinct.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /////////////////////////////////////////////////////////////////////////
    // Public Helper Methods
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /////////////////////////////////////////////////////////////////////////
    // Private Constants
    /////////////////////////////////////////////////////////////////////////

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /////////////////////////////////////////////////////////////////////////
    // Members
    /////////////////////////////////////////////////////////////////////////

    /** Handler used to post track info updates to the UI thread. */
    private final Handler handler = new Handler();

    /**
     * autoPlayTrackIndex holds a track requested through the launching intent; -1 means none, and
     * whoever starts it resets it to -1.
     */
    private int rotation = -1;
    private int autoPlayTrackIndex = -1;

    /////////////////////////////////////////////////////////////////////////
    // Inner Classes
    /////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist, so another playlist's playback cannot change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state.
                String stateName = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);

                // The state name is turned back into the enum; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing resets the seek bar and time to 0:00 and already shows the pause
                    // button.
                    case Preparing:
                        // Update the track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Switch the image of the play/pause button.
                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing: {
                        // Playing does a full refresh, which also restarts the progress updater.
                        refreshPlayerUi();

                        // Switch the image of the play/pause button.
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                    }
                    break;

                    case Paused:
                        // Hide the pause button.
                        updatePlayPauseButtons(false);

                        // Blink the current time.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets seek and time. It clears the title unless the title already
                    // shows the no_track text.
                    case Stopped:
                        // Reset the SeekBar and time display.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Switch the image of the play/pause button.
                        updatePlayPauseButtons(false);
                        // Stop the blinker and show the current time.
                        stopStatusBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after every state change so the row icons match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only reach a seek bar that is already cached, which onStop
                // clears until the next refresh.
                if (seekBar != null) {

                    // Update the progress bar.
                    int seekPosition =
                            intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Update the current time text.
                    setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. After a stop, new text is blanked
                // out unless the title already shows the placeholder.
                String text = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }

                else {
                    // If the user stopped playback, don't show any now playing text.
                    if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }
                }

                setTrackTitle(text);
            }

            else if ("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED".equals(action)) {
            } // TRACK_CHANGED

            else if ("com.evvimex.ojokolokolo.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            } // ERROR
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
            }

            else if ("com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Takes over a playlist that the manager loaded or expanded. Modes come from the
         * preferences, because the JSON may hold older ones; the list is handed to the service and
         * both list and indicators are redrawn. A load is also saved, while an expansion saves
         * itself through SAVE_AFTER_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            final String actionLoaded =
                    "com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_LOADED";

            if (actionLoaded.equals(action)) {
                // See if we need to resume playback.
                boolean needResume = false;

                // needResume is computed against the old playlist field, before it is replaced. It
                // is true when the service has no playlist or holds the same playlist, and false
                // when the service is absent, so the later setPlaylist call always has a service.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // See if the current audio playlist we are using needs to be reloaded, either
                    // because it hasn't been loaded, or because the playlists aren't equal.
                    if (currentPlaylist != null &&
                        !currentPlaylist.isSamePlaylist(playlist)) {

                        needResume = false;
                    }

                    else {
                        needResume = true;
                    }
                }

                // Get the last repeat/shuffle modes the user selected, as they may have changed
                // since the playlist manager wrote the playlist to JSON.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Copy the loaded playlist.
                Playlist loadedPlaylist = Audio485441_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer the loaded playlist to the audio service.
                    transferPlaylist(playlist);

                    // Show the playlist.
                    refreshList();

                    // Update the shuffle/repeat indicators.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Now, resume playback if we need to.
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the player UI.
                    refreshPlayerUi();

                    // Blink the current time if playback is paused.
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                        // Restarts the blink if the playlist that was just taken over is paused in
                        // the service.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Playlist not loaded, expand it.
            else if ("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved is usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }

            // Playlist was expanded.
            else if ("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // See if we need to resume playback.
                boolean needResume = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // See if the current audio playlist we are using needs to be reloaded, either
                    // because it hasn't been loaded, or because the playlists aren't equal.
                    if (currentPlaylist != null &&
                        !currentPlaylist.isSamePlaylist(playlist)) {

                        needResume = false;
                    }

                    else {
                        needResume = true;
                    }
                }

                // Get the last repeat/shuffle modes the user selected, as they may have changed
                // since the playlist manager wrote the playlist to JSON.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Copy the loaded playlist.
                Playlist loadedPlaylist = Audio485441_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfer the loaded playlist to the audio service.
                    transferPlaylist(playlist);

                    // Show the playlist.
                    refreshList();

                    // Update the shuffle/repeat indicators.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Now, resume playback if we need to.
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // We expanded a playlist, stop the refresh action.
                collapseRefreshAction();
            }

            // Playlist was saved.
            else if ("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }

            // Some error happened.
            else if ("com.evvimex.ojokolokolo.Audio485441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status name is turned back into a PlaylistStatus; only an expansion
                    // error stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /** Task for bringing the cache states of the playlist items up to date. */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Reads the activity's playlist and services from a background thread, so it sees whatever
         * those fields hold while the loop runs.
         */
        Audio485441 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Brings each tracked cache record in line with the files and the player. A downloaded
            // flag survives only when autoDelete is true and the file exists. A DOWNLOADED state
            // without the flag becomes downloaded or NONE. QUEUED items restart when downloads are
            // allowed. PLAYING or STREAMING items that are not current become STOPPED. The loop
            // stops early on cancel.
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                int numTracks = 0;
                boolean autoDelete = NetworkUtils.isStorageAllowed();
                boolean autoContinue = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isTheCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another playlist the comparison is made against AudioItem.empty()
                    // instead of the service's track.
                    AudioItem currentItem = (isTheCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.url;
                            boolean sameMedia = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                if (cacheItem.downloaded) {
                                    if (!(autoDelete && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Remove the download.
                                        activity.cacheService.setDownloaded(itemId, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reset the status.
                                    if (autoDelete && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemId, true);
                                    }

                                    else {
                                        activity.cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                boolean temp = autoContinue && (state == CacheItem.CacheState.QUEUED);

                                if (temp) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        // Start the queued download.
                                        activity.cacheService.download(item.url);
                                    }
                                }

                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isTheCurrentPlaylist ||
                                                !sameMedia)) {

                                    // Mark the status of the item as stopped.
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the current item.
                            if (isTheCurrentPlaylist &&
                                sameMedia) {

                                CacheItem.CacheState state = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming()) ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;

                                    activity.cacheService.setStatus(itemId, state);
                                    changed = true;
                                }

                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;

                                    activity.cacheService.setStatus(itemId, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else { // Audio service is not loaded.
                    // Without a service, only the downloaded flags and DOWNLOADED states are
                    // reconciled; play states are left alone.
                    numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.url;

                            if (activity.cacheService.isTracked(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                if (cacheItem.downloaded) {
                                    if (!(autoDelete && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Remove the download.
                                        activity.cacheService.setDownloaded(itemId, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reset the status.
                                    if (autoDelete && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemId, true);
                                    }

                                    else {
                                        activity.cacheService
                                                .setStatus(itemId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Playlist is null or caching service is null.
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;

            // Redraws the list only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed) {

                // The caching service has changed, update any views.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Private Methods
    /////////////////////////////////////////////////////////////////////////

    private void playTrackAt(int trackNumber) {
        // Make the selected track current.
        if (playlist != null) {
            // Makes the track current, hands the playlist to the service with start position 0 and
            // auto-play off, and sends the play action for that index. The row's item must exist
            // in the adapter and the service must be connected, or nothing starts.
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;

        // Start the new song playing.
        if (item != null && audioService != null) {
            // Update the service playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start the playback.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio485441.this, audioService.getClass());
            intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", trackNumber);
            Audio485441.this.startService(intent);

            // Force the title view to be looked up again.
            trackTitleView = null;

            // Bind to the service if we are not bound yet.
            if (!serviceBound) {
                // The same play intent is used to bind when no connection exists yet, and
                // onServiceConnected then refreshes the UI.
                serviceBindingPending = true;
                Audio485441.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

            else {
                refreshPlayerUi();
            }
        } // item != null
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    private void setTrackTitle(String text) {
        // statusText is kept as the title's source of truth. It is saved in the instance state and
        // compared with the no_track text by the receivers and refreshPlayerUi.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the manager an empty playlist that carries only id, modes and owner, plus the four
     * resource array ids with SAVE_AFTER_EXPANDING true. The manager then builds the full list and
     * reports it with PLAYLIST_EXPANDED, while the refresh item animates.
     */
    private void expandPlaylist() {
        // Restart the service that expands the playlist.
        final String action = "com.evvimex.ojokolokolo.Audio485441.PlaylistManager.action.EXPAND";
        Intent intent =
                new Intent(action,
                        null,
                        getApplicationContext(),
                        Audio485441_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // Describe the playlist for the playlist manager.
        builder.id = "Audio485441/playlist_913554_781143_485441";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio485441_PlaylistManager.setCurrentPlaylist(builder.build());

        final String fileResourceId = "com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID";
        final String titleResourceId = "com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID";
        final String descResourceId = "com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final String trackTypesId = "com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        final String filename = "Audio485441_playlist.json";
        final String saveResult = "com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        intent.putExtra(fileResourceId, R.array.Audio485441_track_files);
        intent.putExtra(titleResourceId, R.array.Audio485441_track_titles);
        intent.putExtra(descResourceId, R.array.Audio485441_track_descriptions);
        intent.putExtra(trackTypesId, R.array.Audio485441_track_types);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(saveResult, true);

        Audio485441.this.startService(intent);

        expandRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row stored by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Initialize the RecyclerView.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio485441));
        }

        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // An explicit track from the intent takes priority over the start-of-launch
                // request to play track 0. Either runs only when the service is stopped, or paused
                // on a different playlist. Without a connected service both requests stay in place
                // for onServiceConnected.
                if (autoPlayTrackIndex >= 0) {

                    Playlist currentList = audioService.getPlaylist();
                    boolean isTheCurrentPlaylist = playlist.isSamePlaylist(currentList);

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isTheCurrentPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                }

                else if (autoPlayOnStart) {

                    Playlist currentList = audioService.getPlaylist();
                    boolean isTheCurrentPlaylist = playlist.isSamePlaylist(currentList);

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isTheCurrentPlaylist)) {

                        playTrackAt(0);
                    }
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored name that matches no constant makes valueOf
     * throw. The playlist, then the service, then OFF are used only when no preferences are
     * available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Get the mode from the preferences.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Mode not available in preferences, use the playlist.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }

            // Playlist is not yet loaded, use the audio service's mode.
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }

            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Mode not available in preferences, use the playlist.
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            }

            // Playlist is not yet loaded, use the audio service's mode.
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }

            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named preference file separate from the activity's own getPreferences file, where list
        // position and player state are kept.
        return getSharedPreferences("com.evvimex.ojokolokolo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current track. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            // Save the list position.
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The guard used throughout for whether the service is playing this activity's playlist
        // rather than another one.
        return
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M there is no runtime grant for system settings, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Determine if the current device is phone
     *
     * @return true if it is a phone
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as non-phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Animates the refresh item if it exists, or records the request so that onCreateOptionsMenu
     * starts the animation once the menu is built.
     */
    private void expandRefreshAction() {
        // The refresh item is available, start the progress now.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShowing = false;
        }

        // The menu isn't ready yet, start the progress once it is.
        else {
            refreshProgressShowing = true;
        }
    }

    /**
     * Also drops any pending animation request, so a later menu rebuild does not restart it.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressShowing = false;
    }

    /**
     * Looks the seek bar up again on every call. When this playlist is playing, it sets the range
     * to the duration, shows position and total time (0:00 when the service reports -1), and
     * starts the progress updater after a second if playback runs. Otherwise it disables the seek
     * bar and resets every control.
     */
    private void refreshPlayerUi() {
        // Set the playback progress bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // See if the audio service is playing this playlist.
            if (audioService != null &&
                isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Update the SeekBar.
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the title bar with the song information.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the position of the SeekBar.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }

                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    String timeText = (totalTime != -1) ?
                            TimeFormatter.format(totalTime) :
                            "0:00";

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Otherwise, set the position of the SeekBar to 0.
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean byUser) {

                        // Update the current time TextView.
                        if (byUser && audioService != null) {
                            // Only a user's drag seeks the player, and only while this playlist is
                            // playing; the time text follows the thumb in every case.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show the play or pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // This playlist is not playing, reset the controls.
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);            // Play button.

                // Reset the time display.
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Show the no track text.
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE request
     * starts, so the service saves this list.
     */
    private void savePlaylist() {

        // Save the new playlist.
        final String action = "com.evvimex.ojokolokolo.Audio485441.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null,
                Audio485441.this, Audio485441_PlaylistManager.class);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME",
                "Audio485441_playlist.json");

        Audio485441_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void stopStatusBlink() {
        // The blink may have left the time invisible, so stopping it also makes the view visible;
        // this only happens once the time view has been cached.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter.OnTrackClickListener
    /////////////////////////////////////////////////////////////////////////
    /**
     * Play a track when a recycler view row is clicked.
     */

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        // Change the current index.
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter.OnTrackContextMenuListener
    /////////////////////////////////////////////////////////////////////////
    /**
     * Create a menu when the user long-presses a recycler view row item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Group ids 6, 1, 2, 3 and 4 match the cases in onContextItemSelected, and each entry's
        // item id is the row position. The ringtone entry appears only on phones, the same
        // condition that setAsSound enforces.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Time in milliseconds between each progress update.
     */
    private static final long PLAYHEAD_UPDATE_INTERVAL = 1000;

    /**
     * Blinks the current time while playback is paused.
     */
    private final BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                // On each tick, toggles the current time view between visible and invisible, so
                // the time blinks while paused.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((titleVisible) ?
                                View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the service, marks it bound and refreshes the controls. If the service has no
        // playlist, or an empty one, it is given this one. If it holds the same playlist, the
        // activity adopts the service's instance so both share one current index and order.
        // Pending autoplay requests are then consumed under the same stopped-or-paused-elsewhere
        // rule as refreshList.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder ibinder) {
            // Get the AudioService instance from the binder.
            ServiceBinder binder = (ServiceBinder) ibinder;
            // The reference from the binder can be null, so the steps below check audioService
            // before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Check if we need to assign a new playlist to the audio service.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();

                // No playlist set for the audio service, set it now.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {

                    // Set and start the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // There is a player service playlist.
                else {
                    boolean swappedPlaylist = playlist.isSamePlaylist(playerPlaylist);

                    if (swappedPlaylist) {
                        // Update the playlist.
                        playlist = playerPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Get the adapter and swap the playlists.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }

                // As in the list refresh, auto-play never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Both requests are cleared even when playback was not allowed, so a later
                // refreshList does not start them.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }

                else if (autoPlayOnStart) {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays in place until
            // onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder ibinder) {
            // Get the AudioCacheService instance from the binder.
            ServiceBinder binder = (ServiceBinder) ibinder;
            // The cache service is switched to the shared cache file and then preloads this
            // playlist's own file.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audio485441_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCheckTask = null;
        }
    };
    /**
     * Update the progress bar and time indicators.
     */
    private Runnable progressUpdater = new Runnable() {

        // Moves the seek bar and time to the player's position and reposts itself every
        // PLAYHEAD_UPDATE_INTERVAL while playing, stopping by itself once playback ends. A
        // position of -1 shows 0:00, and the progress bar clamps the negative value to its
        // minimum.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }

                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while the player is still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PLAYHEAD_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

}
