/*
 * Shows one playlist with a player bar and drives playback through a bound AudioService, with a
 * bound AudioCacheService for downloads. The playlist is either built at once from four resource
 * arrays or loaded and expanded by the Audio481988_PlaylistManager service, which hands it over
 * through a static current playlist and a local broadcast caught by PlaylistManagerReceiver.
 * AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons in step with the
 * player, but only while the service holds this same playlist. Track details flow through dialog
 * 3, whose preparation starts a lookup task, into the trackInfo fields shown by dialog 2.
 * Ringtone, notification and alarm requests first pass the write-settings and storage permission
 * checks, and the shuffle and repeat modes persist in shared preferences.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

/**
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio481988 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /** Synchronizes the cache states of the playlist's items with the playback and cache services. */
    final class CacheSyncTask extends AsyncTask {

        /** The activity whose playlist is synchronized. */
        Audio481988 activity;

        /** Updates the cache state of every item in the playlist. */
        @Override
        protected final Object doInBackground(Object[] params) {
            // result becomes true whenever any cache state is changed, and onPostExecute redraws
            // the list only in that case.
            boolean result = false;
            // Without both a playlist and the cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When storage is not allowed the file checks below are skipped, so no cached file
                // counts as available and each downloaded entry loses its flag.
                boolean keepCached = NetworkUtils.isStorageAllowed();
                // Restarting downloads that were left QUEUED happens only when downloading is
                // allowed.
                boolean resumeQueued = NetworkUtils.isDownloadAllowed();
                // With the playback service bound, play marks are reconciled as well as download
                // flags. The branch without the service only handles the download flags.
                if (activity.audioService != null) {
                    boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An item can be the active one only when this screen's playlist is the one
                    // the service holds. Otherwise items are compared against AudioItem.empty().
                    AudioItem current = ((sameAsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling in onStop ends it
                    // before the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean active = item.isSameAs(current);
                            // Only URLs the cache service already tracks are reconciled here.
                            // Untracked items go straight to the play mark below.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag survives only if storage is allowed, the file
                                // name is non-empty and that file exists under the cache path. In
                                // every other case the flag is cleared and the change is counted.
                                if (cache.downloaded) {
                                    boolean available = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachePath(cache.fileName));
                                            if (file.exists()) {
                                                available = true;
                                            }
                                        }
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachePath(cache.fileName));
                                            if (file.exists()) {
                                                available = true;
                                            }
                                        }
                                    }
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // A QUEUED item is downloaded again only when it is downloadable
                                // and not a live stream. PLAYING or STREAMING is checked only when
                                // that branch does not apply.
                                CacheItem.CacheState state = cache.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsCurrent || !active) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The active item's mark follows the live player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped player leaves
                            // the mark as it is.
                            if (sameAsCurrent && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only download flags are reconciled, by the same
                    // file-existence rules as above, and play marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                if (cache.downloaded) {
                                    boolean available = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachePath(cache.fileName));
                                            if (file.exists()) {
                                                available = true;
                                            }
                                        }
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachePath(cache.fileName));
                                            if (file.exists()) {
                                                available = true;
                                            }
                                        }
                                    }
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The raw AsyncTask type returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(result);
        }

        /** Refreshes the list if any cache state was changed. */
        @Override
        protected final void onPostExecute(Object result) {
            // After cancellation nothing is redrawn, even if states were changed.
            boolean updateList = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (updateList && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }

    /** Receives notifications from the playback service. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /** Updates the player controls to match the broadcast state. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another playlist does not move these controls.
            if (!isPlaylistActive()) {
                return;
            }
            // STATE_CHANGED carries a PlayerState name. valueOf throws if the extra is missing or
            // is not one of its names.
            if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, stops any blink and resets the bar and the
                    // current time to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused starts the current-time blink, and resetTitleBlink stops it once
                    // Preparing, Playing or Stopped arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        // Playing reloads the duration, position and title from the service and
                        // restarts the one-second progress loop through refreshPlayerState.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Stopped:
                        // Stopped resets the bar and time and clears the title, unless the title
                        // already reads as the no-track label.
                        resetSeekBar(Audio481988.this);
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list rows so they reflect the new player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and the current time together; e.g. a
                // SEEK_POSITION extra of 65000 is shown by TimeFormatter as the current time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track label. A non-empty one is blanked while the
                // player is stopped and the title is not already that label.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.evvimex.ojokolokolo.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title and leaves the player controls
                // as they are; a missing message changes nothing.
                String message = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Receives notifications from the ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /** Accepts the ringtone service's results without acting on them. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /** Receives notifications from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /** Accepts the cache service's notifications without acting on them. */
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /** Receives notifications from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /** Applies loaded or expanded playlists and handles playlist errors. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced. The service only receives the
                // new list when it holds none or holds this same playlist, so playback of another
                // list is not disturbed.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences, so the user's current choices override whatever
                // the handed-over list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static current playlist; when that is
                // null the screen stays as it was.
                Playlist current = Audio481988_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This runs before the new list is shown, so the service's current track is
                    // carried over into the new list where it can be found.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once. The expanded branch below does not
                    // save, since its expand request already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // updateServicePlaylist may already have handed the list over; this repeats it
                    // for the same cases and resets startPosition to 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    // Restoring a paused player restarts the current-time blink.
                    if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is rebuilt from the resource arrays
                // and the refresh spinner starts.
                expandPlaylist();
            }
            else if ("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Checked before the playlist is replaced, as in the loaded case, so playback of a
                // different list is left alone.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio481988_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist was handed over.
                stopRefreshAnimation();
            }
            else if ("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a failed expansion acts, by stopping the spinner that expandPlaylist
                // started; load and save errors change nothing. An unknown status name makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    /**
     * Constructs and returns a now-playing string for the specified item.
     *
     * @param item The now-playing item.
     *
     * @return A now-playing string for the specified item.
     */
    private String formatNowPlaying(AudioItem item) {
        // The text is built as title (artist, album, year), leaving out empty parts and their
        // commas; e.g. title Song, no artist, album Best and year 1999 give "Song (Best, 1999)".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // Without a title only the item's URL is used. A null item, or an item with neither
            // title nor URL, leaves the text empty.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                    }
                    else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // Remote items get their URL appended, with a space in front when text precedes
                // it.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            }
            else {
                String specialUrl = item.url;
                if (specialUrl != null && specialUrl.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // Even an empty text still goes through the listening_to format.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Performs the specified ringtone operation once storage permission is available.
     *
     * @param request The ringtone operation (1 ringtone, 2 notification, 3 alarm).
     * @param index The position of the selected item.
     */
    private void setAsWithPermission(int request, int index) {
        // The request and the index are kept in fields, so the permission result, the rationale
        // dialog or the settings screen can finish or drop the operation later.
        pendingPermissionRequest = request;
        pendingItemIndex = index;
        // Without storage permission the system prompt is raised, after a rationale dialog when
        // the system asks for one. The request number is the request code, which
        // onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when the button is pressed, so
                                // it is the operation stored by the latest call.
                                ActivityCompat.requestPermissions(Audio481988.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any button other than OK, drops the pending
                                // operation.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionRationale(message, listener, onCancel);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            }
        }
        else {
            // With the permission already held, the operation runs at once. Request 3 maps to type
            // 4, so requests 1, 2 and 3 become types 1, 2 and 4, the values getSoundTypeLabel
            // accepts.
            switch (request) {
                case 1:
                    startSetRingtoneService(index, 1);
                    break;
                case 2:
                    startSetRingtoneService(index, 2);
                    break;
                case 3:
                    startSetRingtoneService(index, 4);
                    break;
            }
            // The pending operation is cleared once it has been started.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows a permission rationale dialog.
     *
     * @param message The dialog message.
     * @param onClickListener The dialog's button click listener.
     * @param onCancelListener The dialog's cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Asks the user to allow modifying system settings before a ringtone operation.
     *
     * @param request The ringtone operation (1 ringtone, 2 notification, 3 alarm).
     * @param index The position of the selected item.
     */
    private void requestWriteSettings(int request, int index) {
        // The pending operation is stored first, so onActivityResult can resume it after the
        // settings screen returns.
        pendingPermissionRequest = request;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This opens the system screen for this package's write-settings grant.
                        // Request code 50 brings control back to onActivityResult, which checks
                        // the grant again.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining, or any button other than OK, drops the pending operation.
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionRationale(message, listener, onCancel);
    }

    /**
     * Applies tints to the player controls.
     *
     * @param mainColor The main tint color, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarTint(int mainColor) {
        // -1 means no color was supplied, so the toolbar theme's primary text color is used.
        // Without that theme attribute the tint stays as it was.
        if (mainColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintsToUse = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            tintsToUse = mainColor;
        }
        // The inactive tint starts equal to the main tint and becomes the theme's secondary text
        // color when the toolbar theme exists. The shuffle and repeat indicators start in it, and
        // updateShuffleIcon and updateRepeatIcon later pick the right tint per mode.
        tintsToUseInactive = tintsToUse;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintsToUseInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), tintsToUse);
        }
        // Each control is looked up again on every call, and missing views are skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintsToUse, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintsToUse, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintsToUse);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintsToUse);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintsToUse, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintsToUse, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintsToUseInactive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintsToUseInactive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintsToUse);
        }
    }

    /**
     * Starts the ringtone service.
     *
     * @param index The position of the selected item.
     * @param type The ringtone type (1 ringtone, 2 notification, 4 alarm).
     */
    private void startSetRingtoneService(int index, int type) {
        // The checks run in this order: external storage mounted, a playlist, a valid index, an
        // item that is not a live stream, and for type 1 a phone-capable device. Each failure
        // shows a toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = ((playlist.isValidIndex(index)) ? playlist.getItem(index) : null);
                if(item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on a device without telephony;
                    // notification and alarm sounds still go ahead.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item itself, the playlist folder and the type
                    // number 1, 2 or 4.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode The new shuffle mode.
     * @param message The message to display indicating the new state.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The screen's own list is reshuffled every time SHUFFLE is chosen, even if it was already
        // shuffling.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is updated separately. Under SHUFFLE it is reshuffled only when there
        // is no screen list or hasSameOrder reports an order different from the screen's.
        Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true);
                if (reshuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads back before looking at
        // any playlist.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // The toolbar toggle passes a message, while the menu passes null and so shows no toast.
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param shuffleMode The new shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            // SHUFFLE keeps the current drawable and only takes the active tint. SEQUENTIAL and
            // any other mode reset the shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(Audio481988.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintsToUseInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(tintsToUse, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(Audio481988.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintsToUseInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode The new repeat mode.
     * @param message The message to display indicating the new state.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service takes the mode through setRepeatMode, while the screen's list takes it as a
        // field.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // The mode is saved under REPEAT_MODE, which getRepeatMode reads back before looking at
        // any playlist.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param repeatMode The new repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            // ALL_TRACKS and ONE_TRACK take the active tint, with ONE_TRACK switching to the
            // repeat-one icon. OFF and any other mode show the plain icon in the inactive tint.
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(Audio481988.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintsToUse, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(Audio481988.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintsToUseInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(Audio481988.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintsToUse, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(Audio481988.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintsToUseInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the track info dialog for the specified item.
     *
     * @param item The item that is the focus of the request.
     * @param info The shoutcast info, if available.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {
        // we're done with this task
        trackInfoTask = null;
        // Clearing the item means onSaveInstanceState no longer stores a pending lookup, so a
        // recreated screen does not start it again.
        trackInfoItem = null;
        // dismiss the progress dialog on the UI thread
        final Handler currentHandler = uiHandler;
        // uiHandler is final and created along with the activity, so the post always happens and
        // the dialog work runs on the thread that created the handler.
        if (currentHandler != null) {
            currentHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastText = "";
                    // No metadata, or the shared empty value, gives just the item title and no
                    // stream section.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    else {
                        String crlf = System.getProperty("line.separator");
                        String title = info.getStreamName();
                        boolean hasTitle = (title.length() > 0);
                        // With a stream name the title gains two line separators and then the
                        // name; e.g. item Jazz and stream Radio One show as Jazz, a blank line,
                        // then Radio One.
                        if (hasTitle) {
                            trackInfoTitle = item.title + crlf + crlf + info.getStreamName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // An online value of 0 selects the offline label. The current and unique
                        // listeners, the peak, the maximum and the bitrate follow, one per line.
                        sb.append(getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online))
                            .append(crlf)
                            .append(getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }))
                            .append(crlf)
                            .append(getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }))
                            .append(crlf)
                            .append(getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }))
                            .append(crlf)
                            .append(getString(R.string.metadata_bitrate, new Object[] { info.bitrate }));
                        shoutcastText = sb.toString();
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream metadata never supplies artist, album or year, so those values are
                    // blanked and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset so the new dialog opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Tells whether the specified url differs from the last url whose info could not be read.
     *
     * @param url The url to check.
     *
     * @return true if the url is non-null and not the last failed url.
     */
    private boolean isNewFailedUrl(String url) {
        // A null URL counts as not new, so onPrepareDialog shows the bare item instead of starting
        // a remote fetch.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Returns the shared preferences for the app.
     *
     * @return The shared preferences for the app.
     */
    private SharedPreferences getAppPreferences() {
        // One named preferences file holds the shuffle and repeat modes, separate from the
        // activity's own preferences, which hold the list position.
        return getSharedPreferences("com.evvimex.ojokolokolo.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Returns the repeat mode for the playlist.
     *
     * @return The repeat mode for the playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved name wins, and OFF's name is the default. valueOf throws on an unknown stored
        // name and never returns null, so the fallbacks below apply only when no preferences
        // object was returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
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
     * Returns the shuffle mode for the playlist.
     *
     * @return The shuffle mode for the playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved name wins, and SEQUENTIAL's name is the default. valueOf throws on an unknown
        // stored name and never returns null, so the fallbacks below apply only when no
        // preferences object was returned.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Saves info about the current playlist state for later restoration. */
    private void savePlaybackState() {
        // Nothing is saved before onCreate has made the layout manager.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            // These are the activity's own preferences, not getAppPreferences; refreshPlaylistView
            // reads listIndex back from here.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    // playerState and currentTrack are written only when a playlist exists, and
                    // listIndex is written either way.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Tells whether this is the active playlist.
     *
     * @return Whether this is the active playlist.
     */
    private boolean isPlaylistActive() {
        // Broadcast handling, the pause button, seeking and the prev and next buttons all go
        // through the service only when this returns true. A null service or playlist gives false.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Tells whether the app may modify system settings.
     *
     * @return Whether the app may modify system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M there is no runtime grant for system settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Tells whether the device supports telephony features.
     *
     * @return Whether the device supports telephony features.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, and only phone type NONE
        // counts as none.
        boolean hasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /** Resets the seek bar. */
    private static void resetSeekBar(Audio481988 base) {
        // The bar is looked up again when onStop has cleared the field.
        if (base.seekBar == null) {
            base.seekBar = (SeekBar) base.findViewById(R.id.seekbar);
        }
        if (base.seekBar != null) {
            base.seekBar.setProgress(0);
        }
        base.setCurrentTimeText("0:00");
    }

    /** Starts the refresh action's progress, or remembers to start it once the action is ready. */
    private void startRefreshAnimation() {
        // If the menu has not yet set refreshItem, progressWhenReady makes onCreateOptionsMenu
        // start the spinner once the item exists. The flag is also saved across recreation.
        boolean everReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            everReady = true;
        }
        progressWhenReady = !everReady;
    }

    /** Stops the refresh action's progress. */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag keeps a later menu build from restarting the spinner.
        progressWhenReady = false;
    }

    /** Restores the player state for the active playlist. */
    private void refreshPlayerState() {
        // The bar is looked up afresh on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only when the service holds this playlist does the bar become usable; otherwise
            // every control is reset to the no-track state.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when nothing better is on screen: no title
                    // view yet, no status text, or the no-track label.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeFormatted = "";
                    int currentTime = audioService.getPosition();
                    // A position of -1 means it is unknown, so the bar goes to 0 and the time
                    // reads 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeFormatted = TimeFormatter.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeFormatted = "0:00";
                    }
                    setCurrentTimeText(timeFormatted);
                    // The total reads 0:00 until the duration is known, that is, not -1.
                    setTotalTimeText("0:00");
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing. progressRunnable posts itself again
                        // every 1000 ms until playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only for the
                // active playlist, while the time text follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // A service holding another playlist, or none, leaves a disabled bar at zero, the
                // play button, 0:00 times, the no-track title and no blink. The list is redrawn so
                // it reflects the reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Shows a status toast. */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a quick series of toggles updates the same toast rather than
            // making a new one each time.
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
     * Updates the play/pause button visibility to match the specified state.
     *
     * @param isPlaying Whether a track is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only show the pause button for the currently loaded playlist
        boolean showPause = (isPlaying && isPlaylistActive());
        // When both views exist, exactly one of play and pause is visible, and each view is cached
        // after its first lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Saves a copy of the current playlist. */
    private void savePlaylist() {
        // The list goes to the manager through its static setter before the SAVE intent starts,
        // and the intent names Audio481988_playlist.json as the file.
        Intent saveIntent = new Intent("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.action.SAVE", null, this, Audio481988_PlaylistManager.class);
        saveIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481988_playlist.json");
        Audio481988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the specified text as the status text.
     *
     * @param text The specified text.
     */
    private void setTrackTitle(String text) {
        // statusText keeps the text even when no view exists yet. It is saved across recreation
        // and compared against the no-track label elsewhere.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the specified time as the total time.
     *
     * @param timeFormatted The time, formatted as a displayable string.
     */
    private void setTotalTimeText(String timeFormatted) {
        // The view is found on first use and then cached in the field.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeFormatted);
        }
    }

    /**
     * Sets the specified string as the current time.
     *
     * @param timeFormatted The formatted current time, as a string ready for display.
     */
    private void setCurrentTimeText(String timeFormatted) {
        // The view is found on first use and then cached. It is also the view the pause blink
        // hides and shows.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeFormatted);
        }
    }

    /** Stops the current time blinking and shows it again. */
    private void resetTitleBlink() {
        // Both must exist. The view is forced visible because the blink may have stopped on its
        // hidden step.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the playlist.
     *
     * @param acceptableAge The maximum age of a saved playlist that is considered valid, in milliseconds.
     */
    private void loadPlaylist(long acceptableAge) {
        // Replies come back as playlist manager broadcasts handled by PlaylistManagerReceiver.
        // onCreate passes 0 when an info dialog was showing or loading, and 86400000 ms, one day,
        // otherwise.
        Intent loadIntent = new Intent("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.action.LOAD", null, this, Audio481988_PlaylistManager.class);
        loadIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481988_playlist.json");
        loadIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(loadIntent);
    }

    /**
     * Returns a label for the specified ringtone type.
     *
     * @param type The ringtone type.
     *
     * @return A label for the specified ringtone type.
     */
    private String getSoundTypeLabel(int type) {
        int resId = 0;
        // Only types 1, 2 and 4 are valid, and any other value throws IllegalArgumentException.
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
     * Returns the event name to use for analytics.
     *
     * @return The event name to use for analytics.
     */
    private static String getEventName() {
        // This gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts playing the track at the specified index.
     *
     * @param position The track's position in the playlist.
     */
    private void playTrackAt(int position) {
        // The current index moves first, so the service, which is handed this same list below,
        // starts from this track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // With no item from the adapter, or no bound service, nothing starts, though the current
        // index has already moved.
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play intent carries the track index. startService delivers it even while binding
            // is still underway.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio481988.this, audioService.getClass());
            intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is cleared so the next title update looks it up again.
            titleView = null;
            // If the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which refreshes the controls. Otherwise they are refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /** Asks the playlist manager to expand the playlist from the resources. */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio481988_PlaylistManager.class);
        // A playlist with only its id, modes and owner class is handed to the manager through its
        // static setter. The intent names the four resource arrays to expand from and asks for a
        // save afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio481988/playlist_913554_781143_481988";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();
        Audio481988_PlaylistManager.setCurrentPlaylist(pl);
        expandIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481988_track_files);
        expandIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481988_track_titles);
        expandIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481988_track_descriptions);
        expandIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481988_track_types);
        expandIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481988_playlist.json");
        expandIntent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /** Refreshes the view with the latest playlist data. */
    private void refreshPlaylistView() {
        // A call made before onCreate has found the view does nothing.
        if (playlistView == null) {
            return;
        }
        // The adapter is created once and afterwards only receives the new playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481988));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls back to the first row that savePlaybackState recorded, or to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both a playlist and a bound service. Without them the requests stay
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // An AutoPlayTrack index from the launch intent takes precedence over startPending and
            // is cleared after one try.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts when the service is stopped, or when it is paused on
                // a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPending) {
                // startPending plays from the first track, under the same
                // stopped-or-paused-elsewhere rule.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            else {
                // With neither request pending, the method returns without changing anything else.
                return;
            }
            // This is reached after either request, so startPending is cleared once the decision
            // is made, even when nothing played.
            startPending = false;
        }
    }

    /**
     * Hands the specified playlist to the playback service, keeping the current track where possible.
     *
     * @param newPlaylist The playlist that was loaded or expanded.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the same track when its list is replaced by a newly loaded copy.
        // With no bound service or a null list, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist object, no index needs
                // moving and only the player state and hand-over below run.
                if (!audioPlaylist.isSameInstance(playlist)) {
                    // A different playlist altogether returns early, leaving the service's list
                    // untouched.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URL; e.g. an entry rebuilt with the same URL is still found.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A -1 from the searches fails isValidIndex, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so the screen shows it as
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Shows the info that a lookup callback received. */
    static void showFetchedTrackInfo(Audio481988 screen, AudioItem item, TrackMetadata info) {
        screen.showTrackInfoDialog(item, info);
    }

    /** Clears the lookup that has just ended. */
    static void clearTrackInfoLookup(Audio481988 screen) {
        // The task and item are dropped, so a finished lookup is not saved as pending or restarted
        // after recreation.
        screen.trackInfoTask = null;
        screen.trackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio481988 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** The info dialog is made anew, so it shows the fields just set. */
    static void removeTrackInfoDialog(Audio481988 screen) {
        screen.removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /** Dialog used for showing a track's details. */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /** Dialog shown while track info is being retrieved. */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /** Class-level flag, enabled by default. */
    private static boolean featureEnabled = true;

    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ThemeHelper navigationChecker = new AndromoActivity.ThemeHelper();

    /** Identifies the app label used in share texts; resolved on creation. */
    int appVariant = -1;

    /** The ringtone operation waiting for a permission (1 ringtone, 2 notification, 3 alarm). */
    private int pendingPermissionRequest = -1;

    /** The playlist position of the item waiting for a permission. */
    private int pendingItemIndex = -1;

    /** The player type read from the podcast preferences. */
    private PlayerType playerMode = PlayerType.STREAM;

    /** The status toast. */
    private Toast toast = null;

    /** The color for media control icons and text. */
    private int tintsToUse = -536870913;

    /** The color for inactive mode indicators. */
    private int tintsToUseInactive = -536870913;

    /** Cache manager, released when the cache service disconnects. */
    private CacheStateListener pendingLoadTask;

    /** The status text. */
    private String statusText;

    /** The Play button. */
    private ImageButton playButton;

    /** The track's current time. */
    private TextView currentTimeView;

    /** The total track time. */
    private TextView totalTimeView;

    /** The track title. */
    private TextView titleView;

    /** The Pause button. */
    private ImageButton pauseButton;

    /** The seek bar. */
    private SeekBar seekBar;

    /** The content view of the track info dialog. */
    private View trackInfoView;

    /** The scroll position of the track info dialog. */
    int trackInfoScrollY;

    /** The title of the track whose info is being displayed. */
    String trackInfoTitle;

    /** The album of the track whose info is being displayed. */
    String trackInfoAlbum;

    /** The artist of the track whose info is being displayed. */
    String trackInfoArtist;

    /** The track's year. */
    String trackInfoYear;

    /** The track's shoutcast info. */
    String trackInfoShoutcast;

    /** The description of the track whose info is being shown. */
    String trackInfoDescription;

    /** The item whose info is being retrieved. */
    AudioItem trackInfoItem;

    /** Task used to retrieve the item's details. */
    TrackInfoTask trackInfoTask;

    /** The last url whose info could not be read. */
    volatile String lastFailedUrl;

    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;

    /** Whether the playlist has to be expanded by the playlist manager. */
    private boolean playlistExpandable;

    /** Whether playback should start automatically once the playlist is ready. */
    private boolean startPending;

    /** Whether the activity is retaining a non-configuration instance. */
    private boolean retainingInstance;

    /** The playlist view. */
    protected RecyclerView playlistView;

    /** The playlist's layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh action item. */
    private MenuItem refreshItem;

    /** Whether the refresh progress should start once the action item is ready. */
    private boolean progressWhenReady;

    /** Whether the refresh action item is shown. */
    private boolean refreshNeeded;

    /** Whether the track info dialog is showing. */
    boolean showingTrackInfoDummy;

    /** The playlist. */
    private Playlist playlist;

    /** The cache task created for this playlist. */
    private CacheStateListener unused;

    /** The playback service. */
    private AudioService audioService;

    /** Receiver for the playback service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Whether the playback service is bound. */
    private boolean serviceBound = false;

    /** The audio cache service. */
    private AudioCacheService audioCacheService;

    /** Task that synchronizes the cache states. */
    private CacheSyncTask cacheSyncTask;

    /** Receiver for the ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver for the playlist manager service. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The local broadcast manager. */
    private LocalBroadcastManager localBroadcast;

    /** Whether the audio cache service is bound. */
    private boolean cacheBound;

    /** Whether binding to the playback service is in progress. */
    private boolean serviceBinding = false;

    /** Whether ringtone items show up in the context menu. */
    private boolean ringtoneMenuEnabled = true;

    /** Whether notification sound items show up in the context menu. */
    private boolean notificationMenuEnabled = true;

    /** Whether alarm sound items show up in the context menu. */
    private boolean alarmMenuEnabled = true;

    /** Whether share items show up in the context menu. */
    private boolean shareMenuEnabled = true;

    /** Whether the share action is shown in the action bar. */
    private boolean shareAsAction = true;

    /** Whether the blinking current time is shown in the next blink step. */
    private boolean titleBlinkOn = false;

    /** Handler for posting to the UI thread. */
    private final Handler uiHandler = new Handler();

    /** The rotation of the default display. */
    private int displayRotation = -1;

    /** The track to play automatically, or -1. */
    private int autoPlayTrack = -1;

    /** The background color of the music controls. */
    private int toolbarColor;

    /** Service connection for the playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, and a paused player for this playlist restarts the
            // blink.
            refreshPlayerState();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list. A service already holding the same
                // playlist instead gives its own object to the screen and the adapter, so both
                // share one list and its current index.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play is also handled here because refreshPlaylistView may have run before
                // the service was bound. Both requests are cleared so they run only once.
                // As in the list refresh, auto-play never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                }
                else if (startPending) {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    startPending = false;
                }
            }
            // The indicators are redrawn from the saved modes, whichever list was kept above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /** Service connection for the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service gets the name audio_cache.dat through switchTo, then this
            // playlist's own Audio481988_cache.dat through preload, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            String filename = "audio_cache.dat";
            audioCacheService.switchTo(filename);
            audioCacheService.preload("Audio481988_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoadTask = null;
        }

    };

    /** Blinking timer for the current time while paused. */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        public final void run() {
            // Each tick flips the current time between shown and hidden. titleBlinkOn starts
            // false, so the first tick hides it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }

    });

    /** Periodic progress update. */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is passed to the bar, which clamps it to its minimum, and
                    // the time reads 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable posts itself again every 1000 ms only while playing, so pausing
                    // or stopping ends the loop until refreshPlayerState starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Callback for when a track is selected.
     *
     * @param position The selected track's position in the playlist.
     */
    @Override
    public final void onTrackSelected(int position) {
        // A negative position means no row, so it is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a track.
     *
     * @param contextMenu The context menu.
     * @param position The position of the item for which the menu is being shown.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry has the track position as its item id and the action as its group id: 6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on these.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the specified dialog.
     *
     * @param dialogCode The dialog code.
     *
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogCode) {
        switch (dialogCode) {
            // Cancelling the progress dialog cancels the running task and clears the item, so the
            // lookup is neither saved nor restarted. The dialog is removed so the next showDialog
            // builds it anew.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, after which onPrepareDialog no longer
                // fills the view and its scroll is no longer saved.
                DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, buttonClick)
                    .setOnCancelListener(cancelListener)
                    .create();
                return trackInfoDialog;
        }
        return super.onCreateDialog(dialogCode);
    }

    /**
     * Called to do initial creation of the activity.
     *
     * @param savedInstanceState Any previously-saved instance state, or null if none is available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481988_activity_title);
        // The player bar is inflated from a stub. NO_ID leaves the inflated root with the id from
        // its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every player control routes its clicks to onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of itself when its items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The label id is resolved only once per instance, and sharing uses it when nothing is
        // playing.
        if (appVariant == -1) {
            appVariant = AppLabels.getLabelId(this);
        }
        boolean refreshInstanceState = false;
        boolean isDetailFragment = false;
        // On recreation the info fields come back, so an open dialog can be refilled. A non-null
        // trackInfoItem means a lookup was pending, and onPrepareDialog for dialog 3 starts it
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshInstanceState = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            isDetailFragment = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        boolean waitingForNotification = false;
        if (launchIntent != null) {
            // An AutoPlayTrack index is honoured only on a fresh start, never after recreation.
            autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            waitingForNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from the notification asks to play from the first track
        // once the list and service are ready.
        startPending = ((savedInstanceState == null) && !waitingForNotification);
        // If the manager is idle, isExpandable decides. An expandable list is loaded through the
        // manager, with age 0 when an info dialog was showing or loading and one day otherwise. A
        // fixed list is built here from the four arrays and shown at once.
        if (!Audio481988_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean dynamicPlaylist = Playlist.isExpandable(this, R.array.Audio481988_track_types, R.array.Audio481988_track_files);
            playlistExpandable = dynamicPlaylist;
            if (dynamicPlaylist) {
                refreshNeeded = true;
                loadPlaylist(refreshInstanceState || isDetailFragment ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio481988/playlist_913554_781143_481988";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio481988_track_files, R.array.Audio481988_track_titles, R.array.Audio481988_track_descriptions, R.array.Audio481988_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy its broadcast will deliver the list. Only the flags are
            // set on a fresh start, and the spinner resumes if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481988_track_types, R.array.Audio481988_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio481988_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation of the default display is kept when a display is returned.
            displayRotation = display.getRotation();
        }
        // -1 uses the toolbar theme's text color until onToolbarSwatchReady supplies a color.
        applyToolbarTint(-1);
    }

    /**
     * Saves the activity's state.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is pending, and onCreate treats its presence as a
        // restart signal.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows. Otherwise no scroll is
        // stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restores the activity's state.
     *
     * @param instanceState The previously-saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /** Sets the content view for this activity. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the options menu.
     *
     * @return true to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction the share item is pinned to the bar with its icon; otherwise it is
        // removed.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A spinner requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Setup for the options menu.
     *
     * @param menu The menu.
     *
     * @return true to display the menu and false to skip displaying it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                // Each time the menu opens, the saved modes decide which submenu entries are
                // checked; any shuffle mode other than SEQUENTIAL checks "on".
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeSelection = shuffleModeSubmenu.findItem(menuId);
                if (shuffleModeSelection != null) {
                    shuffleModeSelection.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                // The off entry is the default when the repeat mode matches no case.
                int repeatModeMenuItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeSubmenuItem = repeatModeSubmenu.findItem(repeatModeMenuItem);
                if (repeatModeSubmenuItem != null) {
                    repeatModeSubmenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu and action selections.
     *
     * @param menuItem The menu item that was selected.
     *
     * @return true if the selection was handled and false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int menuItemId = menuItem.getItemId();
        switch(menuItemId) {
            case R.id.goto_current_track:
                // This entry only shows a toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // we're done processing
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                // we're done processing the menu selection
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist. The shuffle entries below leave handled
                // false, so the superclass also sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The service's now-playing text is preferred while it has a track, with the URL
                // added for remote items. Otherwise the screen's current item is formatted. If
                // both are empty, the app label is shared in the listening_to format.
                String nowPlaying = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appVariant));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                // handled
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent only when a service is bound, but it counts as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // The method returns true when the item was handled here or by the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
            if (handled) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /** Fills the track info dialog, or starts retrieving the info while the progress dialog shows. */
    @Override
    protected void onPrepareDialog(int dialogCode, final Dialog dialog) {
        super.onPrepareDialog(dialogCode, dialog);
        // For the info dialog, artist, album, year, shoutcast and description each show their
        // heading, rule and text only when non-empty; otherwise all three are GONE.
        if (dialogCode == DIALOG_SHOW_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (infoTextView != null) {
                // An empty title shows the track_has_no_title label instead.
                infoTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLineView  != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLineView  != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLineView  != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLineView  != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLineView  != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLineView  != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView  != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLineView  != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView  != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descTextView != null) {
                    descTextView.setText(trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);
                    // The saved scroll is restored through a post, so it runs after the view is
                    // laid out. It applies only when a description is shown.
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView finalScrollView = scrollView;
                        scrollView.post(new Runnable() {
                            public final void run() {
                                finalScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLineView  != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogCode == DIALOG_TRACK_INFO_PROGRESS) {
            // For the progress dialog, the lookup starts here and is chosen by the kind of item:
            // remote fetch for live streams, an asset descriptor for assets, and a file task
            // otherwise.
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // A URL that last failed, or a null URL, is not fetched again; the dialog
                    // shows the bare item instead.
                    boolean isNew = isNewFailedUrl(trackInfoItem.url);
                    if (isNew) {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio481988MetadataCallback(this, item));
                        trackInfoTask = remoteTask;
                        // The remote task takes the stream URL, and its callback holds this
                        // activity and the item.
                        remoteTask.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfoDialog(trackInfoItem, TrackMetadata.empty());
                    }
                }
                else {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;
                    // Asset and file lookups share one callback built for this item.
                    Audio481988TrackInfoCallback callback = new Audio481988TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            // Asset paths are taken relative to the playlist folder when one is
                            // set; e.g. folder music and URL a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio481988FallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask streamTask = new FileMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is removed and the failure told.
                if (uiHandler != null) {
                    uiHandler.post(new Audio481988ErrorRunnable(this));
                }
            }
        }
    }

    /** Reloads or re-expands an expandable playlist when the activity is restarted. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh. EXPANDED re-expands, SAVED reloads with a one-day age
        // limit, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio481988_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /** Saves the playlist and releases the services and receivers when the activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio481988_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync task stops its loop and keeps onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is also unbound while binding is still underway, since bindService was
        // already called.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so later updates look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetTitleBlink();
    }

    /** Binds the playback service and registers the receivers. */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from the podcast preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding uses BIND_AUTO_CREATE, so the service is created if needed, and
        // onServiceConnected then handles any pending auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.evvimex.ojokolokolo.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and removed in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evvimex.ojokolokolo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evvimex.ojokolokolo.Audio481988.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are refreshed from whatever service reference is held; onServiceConnected
        // refreshes them again once bound.
        refreshPlayerState();
    }

    /** Cancels a running track info task before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not reach a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /** Stores the list position and playlist state in the preferences. */
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause, so refreshPlaylistView
        // can restore the position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Notes that the instance is being retained across a configuration change. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Colors the music controls to match the toolbar. */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int statusColor) {
        // A main color of -1 leaves the panel background as it was. The status color becomes the
        // tint, with -1 meaning the theme's text color.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(statusColor);
    }

    /**
     * Returns the activity's title for purposes of analytics.
     *
     * @return The activity's title for purposes of analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481988_activity_title);
    }

    /**
     * Returns the activity type for purposes of analytics.
     *
     * @return The activity type for purposes of analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Tells whether the window should be custom-colored.
     *
     * @return true if the window should be custom-colored.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    /**
     * Tells whether this is a detail activity.
     *
     * @return true if this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    /**
     * Returns all parent activities' class names.
     *
     * @return Parent class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Returns parent activity availability.
     *
     * @return true if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        boolean parentReachable = false;
        parentReachable = navigationChecker.hasTheme(this, "material");
        return parentReachable;
    }

    /**
     * Tells whether the toolbar is enabled.
     *
     * @return true if the toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the permission result.
     *
     * @param requestCode The request code.
     * @param permissions The permissions.
     * @param grantResults The results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setAsWithPermission and map to types 1, 2 and 4. The
        // pending operation is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the prompt is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Handles clicks on the player controls.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the screen's list to the service and plays its current index, or index 0
            // when there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio481988.this, audioService.getClass());
                    int position = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio481988.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio481988.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Prev goes to the service only when it holds this list. Otherwise it only moves
                // the screen's current index and redraws, without playing.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio481988.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio481988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Next goes to the service only when it holds this list. Otherwise it only moves
                // the screen's current index as a manual advance and redraws, without playing.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio481988.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio481988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles context menu item selections.
     *
     * @param menuItem The menu item.
     *
     * @return true if the click was handled and false if not.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group ids: 6 info, 1 to 3 sound types, 4 share, 14 and 15 play, 16 pause, 17 stop, 18
        // back to start, 12 download, 11 download then play, 13 cancel download, 19 delete cached.
        // Other ids go to the superclass.
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored before showDialog, so onPrepareDialog starts the
                        // lookup for it and onSaveInstanceState can keep it.
                        trackInfoItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // The settings grant is checked first; setAsWithPermission then checks storage
                    // permission.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(3, menuItemIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            String nowPlaying = formatNowPlaying(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appVariant));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrackAt(menuItemIndex);
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause acts only when the item is the service's current track in this same
                    // playlist.
                    boolean isSure = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                    if (isSure) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio481988.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Stop acts only when the item is the service's current track in this same
                    // playlist.
                    boolean isSure = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                    if (isSure) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio481988.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track the player seeks to 0 and the cached progress is
                    // zeroed. For other items only the cached progress is zeroed, when the cache
                    // service is bound.
                    boolean isSure = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                    if (isSure) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                        }
                        updated = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    // Only downloadable items that are not live streams are downloaded, through
                    // the bound cache service or else through a DOWNLOAD intent.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);
                        }
                        else {
                            Intent intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item.url);
                            intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play request and a playlist-load request are wrapped in
                        // PendingIntents and handed to the cache service with the download.
                        // IdGenerator gives each its own request code, so one does not replace the
                        // other.
                        int startId = IdGenerator.next();
                        Playlist pl = playlist;
                        String savedTitle = item.title;
                        Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX", Audio481988_PlaylistManager.getPrefix());
                        if (savedTitle != null && !savedTitle.isEmpty()) {
                            intent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", savedTitle);
                        }
                        Intent loadIntent = Audio481988_PlaylistManager.createLoadIntent(this, "Audio481988_playlist.json");
                        intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, startId, intent, 0);
                        // A null PendingIntent stops here with a toast and starts no download.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.url, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        String event = getEventName();
                        String label = getActivityTitleForAnalytics();
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // Deleting uses the bound cache service or else a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.url);
                        }
                        else {
                            Intent intent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above returns true.
        return true;
    }

    /**
     * Continues a pending ringtone operation once the app may modify system settings.
     *
     * @param requestCode The code of the request.
     * @param resultCode The code of the result.
     * @param result The result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. If the grant is now held, the
            // pending operation continues into the storage check; otherwise it is dropped.
            case 50:
                boolean allowed = canWriteSettings();
                if (allowed) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setAsWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Loads the content ad once delayed ads may load. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
