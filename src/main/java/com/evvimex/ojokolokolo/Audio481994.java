/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * controls a bound AudioService that does the actual playback. The playlist either comes from
 * resource arrays or from Audio481994_PlaylistManager, which answers LOAD, EXPAND and SAVE service
 * intents with local broadcasts that PlaylistManagerReceiver turns into a new playlist.
 * AudioServiceReceiver and a one-second progressUpdater loop keep the seek bar, times, title and
 * play/pause buttons in step with the service, but only while the service holds this screen's
 * playlist. Binding and the three receivers are set up in onStart and torn down in onStop. The
 * context menu sets tracks as ringtone, notification or alarm sound through a chain of permission
 * prompts, shares tracks, drives cache downloads and opens a track info dialog fed by background
 * metadata tasks.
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
 * The activity is its own click listener for the playback controls and is also handed to
 * PlaylistAdapter as both track click listener and context menu listener, so row taps land in
 * onTrackSelected and row long presses in onCreateTrackContextMenu.
 */
public class Audio481994 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Holds the value from AppLabels.getLabelId, which is passed back to AppLabels.getLabel to
     * build the fallback share text; -1 marks it as not yet filled, which onCreate checks.
     */
    int accentColor = -1;
    private static boolean enabled = true;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    /**
     * Holds the pending sound type while a permission prompt is out, with -1 meaning none. The
     * same value is used as the request code for the storage permission, so
     * onRequestPermissionsResult and onActivityResult can resume the right sound type.
     */
    private int permissionRequestCode = -1; // 1 = ringtone, 2 = notification, 3 = alarm
    /**
     * Playlist position of the track waiting for a permission before it can be set as a sound;
     * reset to -1 together with permissionRequestCode once the request resolves or is declined.
     */
    private int permissionTrackIndex = -1;
    private AudioService audioService;
    /**
     * The playlist this screen shows. When the service already holds the same list,
     * onServiceConnected swaps this reference for the service's instance so both sides share one
     * current index and player state.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of a toast still
     * on screen instead of queuing another one.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop unbinds even if the connection never completed.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu item should exist at all; only an expandable playlist can be
     * refreshed, and the value survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is known.
     */
    private boolean progressWhenReady;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private int rotation = -1;
    private CacheStateListener cacheCallback;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by whichever of refreshList or onServiceConnected first has both a playlist
     * and a service.
     */
    private int autoPlayIndex = -1;

    /**
     * State of the track info dialog, kept in fields and saved in onSaveInstanceState so the
     * dialog can be rebuilt with the same texts and scroll offset after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private View trackInfoView;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata came back empty; hasNewHtml compares against it
     * so the same stream is not queried again.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheTask;
    private boolean playlistExpandable;
    /**
     * Set on a fresh start not launched from a notification; asks for the first track to play
     * automatically once both playlist and service are ready, unless an explicit autoPlayIndex
     * takes precedence.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance; // true if we're retaining our state during instance change

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tests whether the service holds the same list as this screen, not whether sound is playing;
     * a paused or stopped service on the same list also returns true. Most UI updates are gated on
     * it so that another screen's playback is not shown here.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Yields "audio_event" by lowercasing the fixed word and appending the suffix.
     */
    private static String getEventName()
    {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Takes RingtoneManager type constants, where TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
     * TYPE_ALARM is 4, not the internal codes 1 to 3 stored in permissionRequestCode. Any other
     * value throws IllegalArgumentException, so callers must pass a RingtoneManager type.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * From Android M the app must hold the user-granted write-settings permission to change system
     * sounds; older versions grant it at install, so this reports true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Expands the refresh action view to show progress. If the menu has not been created yet, the
     * request is parked in progressWhenReady for onCreateOptionsMenu to pick up.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and also clears any parked request, so a menu created
     * later does not start an animation that is no longer wanted.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is reused with a short duration.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
     * the middle part is "Song (A, 1999)"; a remote item then gets " " and its URL appended. With
     * no title the URL alone is used. The result is always passed through the listening_to format
     * string, even when the inner text stays empty.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                text = item.title;
                // The parenthesised part is added only when at least one of artist, album and year
                // is present, and the present ones are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }

                // Only remote items carry their URL in the shared text.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
            else if ((item.url != null) && (item.url.length() > 0))
            {
                text = item.url;
            }
        }

        // The composed text becomes the argument of the listening_to string resource.
        text = getString(R.string.listening_to, text);
        return(text);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old in
     * milliseconds a saved copy may be. The result arrives asynchronously as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.action.LOAD", null, this, Audio481994_PlaylistManager.class);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481994_playlist.json");
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Second step of setting a sound: records the pending type (1 ringtone, 2 notification, 3
     * alarm) and track, then either asks for external storage permission or, when already granted,
     * sets the sound right away and clears the pending fields.
     */
    private void setSoundWithStoragePermission(int type, int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        // Without storage permission the request is made with the sound type as request code, and
        // onRequestPermissionsResult finishes the job using the stored track index.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains first;
            // OK triggers the real permission request, while Cancel or dismissing clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio481994.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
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
            }
            else
            {
                // No rationale needed, so the permission dialog is shown directly with the sound
                // type as the request code.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            // Returns before the reset below so the pending type and index stay available to the
            // permission callback.
            return;
        }
        else
        {
            // Maps the internal codes 1, 2 and 3 to RingtoneManager's ringtone, notification and
            // alarm types; other codes do nothing.
            switch (type)
            {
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
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, while savePlaylistState uses
     * the activity's own getPreferences file for scroll position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return(getSharedPreferences("com.evvimex.ojokolokolo.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum valueOf either
     * returns a constant or throws, so the fallback chain below (playlist, then service, then OFF)
     * is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return(mode);
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" and
     * defaulting to SEQUENTIAL; the fallback chain is reached only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(mode);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this screen's playlist, the
     * indicator icon and the preferences file, then shows the toast if one is given. Passing null
     * as the message, as the options menu does, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call reads the new value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator and stores the mode. Turning shuffle on reorders this playlist immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist or hasSameOrder
            // reports a different order, so a service list that already matches the freshly
            // shuffled local one is not shuffled a second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) != true)))
            {
                servicePlaylist.shuffle();
            }
        }

        // show the indicator
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    protected boolean isDetailActivity()
    {
        return(false);
    }

    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    private static AndromoActivity.ThemeHelper parentReachability = new AndromoActivity.ThemeHelper();

    protected boolean isParentReachable()
    {
        return(parentReachability.hasTheme(this, "material"));
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
     * state and current index in the activity preferences; refreshList reads "listIndex" back to
     * restore the scroll position.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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

    /**
     * Colors the shuffle button: the tint color when sequential, the theme color when shuffling.
     * The SHUFFLE case keeps whatever icon is already set and only changes the color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the repeat icon and color: the plain icon in tint color for OFF, the repeat-one icon
     * in theme color for ONE_TRACK and the plain icon in theme color for ALL_TRACKS. The filter
     * applied at the end decides the final color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops the paused-state blinking and leaves the current time visible; without the final
     * setVisibility the label could stay hidden at the point where the blinker stopped.
     */
    private void resetStatusBlink()
    {
        if ((progressBlinker != null) && (timeCurrentView != null))
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll position and then performs any pending auto-play. It returns early when
     * onCreate has not yet found the RecyclerView.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter = null;
        // The adapter is created once; later calls only swap in the new playlist so the existing
        // adapter and its listeners stay in place.
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481994);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by savePlaylistState is applied on every refresh, so reloading
        // the list keeps the user's place.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            boolean serviceSamePlaylist;
            Playlist servicePlaylist = null;

            // Autoplay from here fires only if the service is stopped, or is paused on
            // some other list. A user already listening to this list is not restarted. The flags
            // are cleared either way.
            if (autoPlayIndex >= 0)
            {
                servicePlaylist = audioService.getPlaylist();
                serviceSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (serviceSamePlaylist != true)))
                {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                servicePlaylist = audioService.getPlaylist();
                serviceSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (serviceSamePlaylist != true)))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; pressing back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * statusText is updated even when the view cannot be found, because it is saved with the
     * instance state and compared against the no_track text elsewhere to decide whether the title
     * may be replaced.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and cached; onStop clears some cached views so they are looked
     * up again after the layout changes.
     */
    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Puts the seek bar and the current time back to the start, as on a stop.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a cache service, a non-empty path and an existing file at the path the cache
     * service maps it to.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Mirror of the text last written to the track title, kept even when the view is absent.
     */
    private String statusText;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evvimex.ojokolokolo.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return(true);
        }
        else
        {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    /**
     * Final step of setting a sound: checks external storage, the playlist and the index, refuses
     * live streams and refuses ringtones on devices without telephony, then hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService. Every refusal is
     * reported with a long toast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream has no fixed file to copy, so it cannot become a system
                        // sound; the message names the sound type via getSoundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony() != true) && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // A ringtone is pointless without a phone, so this case is refused even
                        // though notification and alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work continues in SetRingtoneService, which reports back through the
                        // RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces this
     * screen's list, a missing saved playlist starts an expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This check runs before the playlist is replaced, so it compares the service's
                // list with the old one. A service without a playlist counts as the same; with no
                // service bound the result stays false.
                boolean isSamePlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                // The stored repeat and shuffle modes are applied to the incoming playlist so a
                // reload does not reset the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio481994_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The new list becomes this screen's playlist before replaceWithPlaylist runs,
                    // so that method compares the service's list against the new instance.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // replaceWithPlaylist keeps the service's current track and state where it can
                    // and then hands the list to the service; refreshList then shows it and
                    // performs any pending auto-play.
                    replaceWithPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager so the stored
                    // copy reflects the modes just applied.
                    savePlaylist();

                    // audioService is non-null here because isSamePlaylist can only become true
                    // inside the service check above.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A service paused on this list makes the current time blink, matching what
                    // onServiceConnected does.
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        progressBlinker.start();
                    }
                }
            }
            else if ("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for PLAYLIST_LOADED but without saving here, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean isSamePlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio481994_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replaceWithPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation started by expandPlaylist ends here whether or not a
                // playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing
            }
            else if ("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The error kind travels as a PlaylistStatus name; only an expansion error needs
                // handling, because it is the only case with an animation running.
                String statusText = intent.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's playback events on screen. Every event is dropped unless the service
     * holds this screen's playlist, so playback started from another list never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean currentTrack = isCurrentPlaylistPlaying();

            if (currentTrack == false)
            {
                return;
            }

            if ("com.evvimex.ojokolokolo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE");
                intent.getIntExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlayerState name; an unknown or missing name makes
                // valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state)
                {
                    // On stop the seek bar and time reset, the play button returns and blinking
                    // ends; the title is blanked unless it already shows the no_track text, which
                    // is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();

                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) != true))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the time showing but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        progressBlinker.start();
                        break;

                    // Playing refreshes the whole playback UI, which also restarts the one-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;

                    // While preparing, the now-playing text is shown, the pause button is shown
                    // because playback is on its way, and the position is reset to the start.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Every state change redraws all rows so the row state shown for the current track
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evvimex.ojokolokolo.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service pushes a position in milliseconds, which is used both as seek bar
                // progress and, formatted, as the current time.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.evvimex.ojokolokolo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.evvimex.ojokolokolo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.evvimex.ojokolokolo.extra.NOW_PLAYING_TEXT");
                // An empty title is replaced by the no_track text. With the service stopped, a
                // real title is blanked instead unless the label currently shows no_track, so a
                // stopped player does not show a stale track name.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track); // title not available
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                    {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) != true))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.evvimex.ojokolokolo.broadcast.TRACK_CHANGED".equals(action))
            {
                // do nothing for now
            }
            else if ("com.evvimex.ojokolokolo.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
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
     * Toggles the current-time label between visible and invisible on each tick of the BlinkTimer,
     * producing the paused-state blink; resetStatusBlink stops it and leaves the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Runs when the AudioService binding completes: stores the service, refreshes the UI,
     * reconciles the service's playlist with this screen's and performs any pending auto-play. It
     * ends by syncing the shuffle and repeat indicators with the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service instance, which is read once here and
            // kept until onDestroy clears it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // update the UI
            refreshPlaybackUi();

            // A service paused on this list starts the blinking time right away, since no
            // STATE_CHANGED broadcast will arrive for a state that already holds.
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                progressBlinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one receives this screen's playlist, with
                // auto-play off, so the controls have something to act on.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // For the same list, this screen adopts the service's instance so both share
                    // one current index and player state, and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }

                // The explicit index from the launching intent wins over the generic pending flag.
                // Both are cleared, so autoplay fires once, whichever of this callback or
                // refreshList reaches it first.
                // As in the list refresh, auto-play never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // mayAutoPlay reads as stopped, or paused on a different list, because && binds
                // tighter than ||; this is the same test refreshList applies.
                if (autoPlayIndex >= 0)
                {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it is stored for the cache-related menu actions and told to
     * switch to its cache file and preload this screen's cache file. Losing the connection also
     * drops the cache callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.preload("Audio481994_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Rebuilds the playback controls from the service's current state. It is called from onStart,
     * on connection, on a PLAYING event, after playTrackAt and after a playlist load, so it must
     * be safe to run repeatedly.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up afresh every time because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Without a service, or when the service holds another list, everything is reset to
            // the idle look: seek bar disabled at 0, both times "0:00", play button shown and the
            // no_track title.
            if ((audioService == null) || (isCurrentPlaylistPlaying() == false))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();

                // clean up the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                // Seek bar positions and the service's duration and position share the same
                // millisecond unit, so no conversion is needed.
                if (audioService.hasActiveTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when nothing meaningful is shown, so an error
                    // message or a title pushed by a broadcast is not overwritten by a refresh.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text = "0:00";
                    int position = audioService.getPosition();
                    // A position of -1 means none is available, shown as progress 0 and "0:00";
                    // the same -1 rule applies to the duration below.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1)
                    {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTime(text);

                    // Starts the one-second polling loop; progressUpdater re-posts itself only
                    // while the service keeps playing.
                    if (audioService.isPlaying())
                    {
                        final int millisec = 1000;
                        seekBar.postDelayed(progressUpdater, millisec);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is attached anew on each refresh so that it always reads the
                // current audioService field.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only changes made by the user seek the player, and only when the service
                        // holds this list; programmatic setProgress calls from the updater arrive
                        // with fromUser false and are ignored, while the time label follows the
                        // user's drag either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only while playing and only when the
     * service holds this list; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlayButton = !isPlaying || (isCurrentPlaylistPlaying() == false);

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlayButton == true)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlayButton == true)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays a row: sets it as the playlist's current index, hands the playlist to the service and
     * starts the service with a play intent carrying the track index. Without a service the index
     * still changes but nothing plays; an index the adapter returns no item for does nothing
     * beyond that.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is read through the adapter so a row that the adapter cannot supply is treated
        // as missing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                // The service always gets this screen's playlist before playing, so choosing a row
                // in a list the service was not playing switches the service to it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The play action name comes from the service itself and the intent targets its
                // class, so startService delivers the command even before the binding exists.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);

                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not yet bound, the same play intent is used for binding, and the UI refresh
                // happens in onServiceConnected instead of here.
                if (serviceBound != true)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Polls the service once per second while playing and moves the seek bar and current time
     * along; the loop stops by itself when the service stops playing, since it only re-posts in
     * that case.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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

                    if (audioService.isPlaying())
                    {
                        final int millisec = 1000;
                        seekBar.postDelayed(progressUpdater, millisec);
                    }
                }
            }
        }
    };

    /**
     * Row taps arrive with the adapter position; negative positions such as
     * RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its group id for the action and the
     * row position as item id, which is how onContextItemSelected finds the track again.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; without one the header
                    // falls back to a generic title and the other entries still appear.
                    menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both the feature switch and a telephony-capable device,
                // matching the refusal in setAsSound.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled)
                {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids identify the context menu action; the item id carries the row position, so these
     * must stay distinct from one another.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;

    /**
     * Further group ids handled in onContextItemSelected for cache and per-item playback actions.
     */
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_ITEM_PLAY = 15;
    private static final int MENU_GROUP_ITEM_PAUSE = 16;
    private static final int MENU_GROUP_ITEM_STOP = 17;
    private static final int MENU_GROUP_ITEM_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Cancels a running track info task so its callback does not post a dialog into a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setSoundWithStoragePermission; a
     * granted result sets the sound for the stored track, a denial just drops it. Other codes go
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // notification
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // alarm
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared in every case, so a later prompt starts fresh.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Handles the control bar buttons. Play, pause and stop are sent to the service as start
     * intents; prev and next either go to the service or, when the service holds another list,
     * only move this playlist's cursor. The shuffle and repeat buttons cycle the modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this screen's playlist to the service and resumes at the playlist's
            // current index, or 0 without a playlist; nothing happens while unbound.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                // When the service plays this list, skipping is done by the service so its player
                // moves along.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Otherwise only the highlighted row moves; redrawing the list shows the new
                    // current track without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two modes with a toast stating the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu actions by group id, using the item id as the row position. Handled
     * groups return true even when their conditions fail, so the superclass only sees unknown
     * groups or NO_POSITION.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                // Track info opens the progress dialog; onPrepareDialog then starts the matching
                // metadata task for trackInfoItem.
                case MENU_GROUP_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_ITEM_PLAY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_ITEM_PAUSE:
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track, so they cannot stop unrelated playback.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_ITEM_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset rewinds progress to 0. For the playing track the player also seeks to 0;
                // for any other track only the cache service's stored progress is reset, which
                // needs a bound cache service.
                case MENU_GROUP_ITEM_RESET:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlaying = ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)));
                        boolean itemReset = false;

                        if (isPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            itemReset = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                itemReset = true;
                            }
                        }
                        if (itemReset == true)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Downloads a track and plays it when done: a PendingIntent wrapping a play intent
                // for this row goes with the download request. Only downloadable, non-live items
                // qualify.
                case MENU_GROUP_CACHE_PLAY:
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLiveStream() != true))
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one and their extras replaced.
                            int requestId = IdGenerator.next();

                            Playlist itemPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playItemIntent = new Intent("com.evvimex.ojokolokolo.audio.action.PLAY", null, this, AudioService.class);
                            playItemIntent.putExtra("com.evvimex.ojokolokolo.extra.TRACK_INDEX", index);
                            playItemIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null)
                            {
                                playItemIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playItemIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_MANAGER_PREFIX", Audio481994_PlaylistManager.getActionPrefix());

                            if ((title != null) && (title.isEmpty() == false))
                            {
                                playItemIntent.putExtra("com.evvimex.ojokolokolo.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio481994_PlaylistManager.createLoadIntent(this, "Audio481994_playlist.json");
                            // A nested PendingIntent that reloads this playlist travels with the
                            // play intent, together with the playlist id and the manager's action
                            // prefix.
                            playItemIntent.putExtra("com.evvimex.ojokolokolo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, requestId, playItemIntent, 0);
                            if (pending != null)
                            {
                                // A bound cache service takes the download directly; otherwise the
                                // same request is sent as a DOWNLOAD intent to AudioCacheService,
                                // carrying the autoplay PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.url, false, true, pending);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return(true);
                        }
                    }
                    break;

                // Download only, without autoplay, either through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLiveStream() != true))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return(true);
                        }
                    }
                    break;

                // Deleting a cached copy works with or without a bound cache service; without one
                // a DELETE intent carries the URL.
                case MENU_GROUP_CACHE_DELETE:
                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null))
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.url);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.evvimex.ojokolokolo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                            return(true);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the action has no effect.
                case MENU_GROUP_CACHE_CANCEL:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null))
                        {
                            cacheService.cancelDownload(audioItem.url);
                            return(true);
                        }
                    }
                    break;

                // First step of setting a sound: without write-settings permission the user is
                // sent to the system settings screen first, otherwise the storage permission step
                // follows. The internal codes 1, 2 and 3 travel through all these steps.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the row's describeItem text as plain text, falling back to the app label
                // line when the text is empty.
                case MENU_GROUP_SHARE:
                    if (shareContextEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return(true);
                        }
                    }
                    break;

                default:
                    return(super.onContextItemSelected(item));
            }

            // Every handled group reports the item as consumed, whatever the outcome.
            return(true);
        }

        return(super.onContextItemSelected(item));
    }

    /**
     * Request code 50 is the one used by requestWriteSettingsPermission. When the user granted
     * write settings and a request is pending, the storage step resumes; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                {
                    setSoundWithStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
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

    /**
     * Records the pending sound and asks for confirmation; OK opens the system write-settings
     * screen for this package and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page of this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.evvimex.ojokolokolo"));
                        startActivityForResult(intent, 50);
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
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio481994_activity_title));
    }

    protected String getActivityTypeForAnalytics()
    {
        return("Audio");
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the click listeners and the list, restores the saved track info
     * and status state, decides on auto-play and then obtains the playlist: it waits for a manager
     * already at work, loads or expands an expandable playlist, or builds a fixed one from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio481994_activity_title);
        // The control bar comes from a ViewStub; setInflatedId(View.NO_ID) keeps the inflated
        // layout's own root id so findViewById(R.id.music_controls) still finds it later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        View view = null;
        view = findViewById(R.id.prev);
        if (view != null)
        {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfoRestored = false;

        // Only filled on first creation; the field keeps its value for the whole activity
        // lifetime.
        if (accentColor == -1)
        {
            accentColor = AppLabels.getLabelId(this);
        }
        // Restores what onSaveInstanceState stored: track info dialog texts and scroll offset, the
        // last stream without metadata, the title text and the refresh menu flags. A saved
        // trackInfoItem means a track info request was still running.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoRestored = showingTrackInfo;
            String oldHtml = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = oldHtml;

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingTrackInfoRestored = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the bar does not flash the no_track text before
            // the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // Auto-play is only honoured on a fresh start, never after recreation, so rotating the
            // screen does not restart playback.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start from anywhere but the notification asks for the first track to play;
        // opening the screen from the playback notification should not restart anything.
        autoPlayPending = (savedInstanceState == null) && (fromNotification != true);

        // If the manager is already loading or expanding, no new request is sent; the pending
        // result will arrive as a broadcast to the receiver registered in onStart.
        if (Audio481994_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the refresh item and expandability still have to be determined;
                // after recreation they came from the saved state.
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio481994_track_types, R.array.Audio481994_track_files);
                playlistExpandable = refreshNeeded;
            }

            // An expansion in progress shows the refresh animation, parked until the menu exists
            // if necessary.
            if (Audio481994_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio481994_track_types,
                                                           R.array.Audio481994_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The saved playlist may be up to a day old (1000 × 60 × 60 × 24 = 86,400,000 ms).
                // When track info is showing or being restored, a maximum age of 0 is passed
                // instead.
                long maxAge = ((showingTrackInfo == false) && (showingTrackInfoRestored == false)) ?
                                1000 * 60 * 60 * 24 :
                                0;

                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built directly from the resource arrays
                // with the stored modes and shown without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio481994" + "/" + "playlist_913554_781143_481994";
                Playlist.PlaylistExpander configured = expander.withResources(this,
                                       R.array.Audio481994_track_files,
                                       R.array.Audio481994_track_titles,
                                       R.array.Audio481994_track_descriptions,
                                       R.array.Audio481994_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();

                // The id built from the activity name and the resource key is what isSamePlaylist
                // comparisons with the service rely on, and expandPlaylist uses the same id.
                playlist = configured.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the screen is created.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets two colors: themeColor for play, pause, prev, next, title and times, and tintColor, the
     * secondary text color, for the shuffle and repeat indicators. A swatch color of -1 derives
     * themeColor from the toolbar theme instead, and if that theme is missing the existing colors
     * are kept.
     */
    private void applyThemeColors(int swatchTitleColor)
    {
        if (swatchTitleColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            themeColor = swatchTitleColor;
        }

        // tintColor starts equal to themeColor, so without a toolbar theme both indicators use the
        // main color.
        tintColor = themeColor;
        int tintableThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintableThemeId != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tintableThemeId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Called once the toolbar colors are known: a background color other than -1 is also applied
     * to the control bar, and the title color recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleColor)
    {
        if (swatchBackgroundColor != -1)
        {
            toolbarColor = swatchBackgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    /**
     * Asks the manager to save this playlist to the JSON file. The manager reads the playlist from
     * its static current slot, so it must be set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.action.SAVE", null, this, Audio481994_PlaylistManager.class);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481994_playlist.json");
        Audio481994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty placeholder
     * with the same id and the stored modes is installed as the manager's current playlist first;
     * the expanded list is saved afterwards and arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio481994_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio481994" + "/" + "playlist_913554_781143_481994";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio481994_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481994_track_files);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481994_track_titles);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481994_track_descriptions);
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481994_track_types);

        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME", "Audio481994_playlist.json");
        // Saving after expansion lets the next start load the list instead of expanding again.
        intent.putExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation stops again in PlaylistManagerReceiver on PLAYLIST_EXPANDED or an
        // expansion error.
        startRefreshAnimation();
    }

    /**
     * Builds the options menu: share shows as an icon when enabled and is removed otherwise, and
     * refresh exists only for expandable playlists. refreshItem is captured here so the refresh
     * animation can use it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled == true)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded == true)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now.
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(mi, menu, false));
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens, so changes made with the control buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem sub;
        SubMenu subMenu;
        MenuItem modeItem;
        sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null)
        {
            subMenu = sub.getSubMenu();
            if (subMenu != null)
            {
                modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null)
        {
            subMenu = sub.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                modeItem = subMenu.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the track info dialog state, the last stream without metadata, the refresh flags and
     * the title text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog, so it is saved only while the info
        // dialog is showing.
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Ids for the managed dialogs: DIALOG_PROGRESS runs a metadata lookup and DIALOG_TRACK_INFO
     * shows the result.
     */
    static final int DIALOG_PROGRESS = 3;
    static final private int DIALOG_TRACK_INFO = 2;

    /**
     * True for a non-null URL different from the last stream that returned no metadata. With
     * lastBadHtml "a" and url "b" it is true; with url "a" it is false, so the stream is shown
     * without another query.
     */
    private boolean hasNewHtml(String oldHtml)
    {
        boolean hasNewHtml = ((oldHtml != null) && (oldHtml.equals(lastBadHtml) != true));
        return(hasNewHtml);
    }

    /**
     * Callback target of every metadata task. It clears the running task and item at once, then on
     * the main thread replaces the progress dialog with the info dialog filled from the item and
     * the metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        Audio481994.this.infoTask = null;
        Audio481994.this.trackInfoItem = null;

        if (handler != null)
        {
            // Posting through the handler moves the dialog work to the main thread, whichever
            // thread the task callback came from.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastInfo = "";
                    // TrackMetadata.empty() is compared by reference, so only that exact shared
                    // instance, or null, counts as no metadata.
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        infoTitle = item.title;
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getStreamName().length() > 0)
                        {
                            infoTitle = item.title + newline + newline + metadata.getStreamName();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }

                        // The stream statistics are joined with the system line separator: online
                        // state, current and unique listeners, peak, maximum and bitrate, each
                        // from its own string resource.
                        int statusResId = (metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        shoutcastInfo = getString(statusResId) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    infoShoutcast = shoutcastInfo;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Artist, album and year are cleared above, so onPrepareDialog hides those
                    // sections.
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no metadata is remembered, so the next info
                    // request for it skips the network query.
                    if (((metadata == null) || (metadata == TrackMetadata.empty())) && item.type.isLiveStream() && hasNewHtml(item.url))
                    {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Called on every showDialog. For the info dialog it fills each section from the info fields
     * and hides any empty one with its heading and divider; for the progress dialog it starts the
     * metadata task for trackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // trackInfoView is created in onCreateDialog, which runs before the first prepare,
                // so the sections can be filled here.
                if ((showingTrackInfo == true) && (trackInfoView != null))
                {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title;
                        if ((infoTitle != null) && (infoTitle.length() > 0))
                        {
                            title = infoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View line;
                    View heading;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section is shown together with its heading and line when its text is
                    // non-empty and hidden as a whole otherwise; the same pattern repeats for
                    // album, year, stream info and description.
                    if ((infoArtist != null) && (infoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is restored after layout via post, because scrolling
                                // before the text is measured would have no effect.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Picks the metadata source: live streams are queried remotely unless they are the
            // last stream known to give nothing, assets are read through a file descriptor, and
            // anything else goes to FileMetadataTask. Every path ends in showTrackInfo.
            case DIALOG_PROGRESS:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.url))
                        {
                            trackInfoItem = item;

                            TrackInfoCallback infoHandler = new TrackInfoCallback()
                            {
                                @Override
                                public void setInfo(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                            infoTask = task;

                            task.execute(new String[]{item.url});
                        }
                        else
                        {
                            // A stream known to return nothing skips the query and shows the
                            // dialog with empty metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        TrackInfoCallback infoHandler = new TrackInfoCallback()
                        {
                            @Override
                            public void setInfo(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(infoHandler);
                            infoTask = task;
                            try
                            {
                                String ucUri = item.url;

                                String embeddedFolder = (playlist != null) ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set, so the
                                // path becomes folder + "/" + url.
                                if ((embeddedFolder != null) && ("".equals(embeddedFolder) != true))
                                {
                                    ucUri = embeddedFolder + "/" + ucUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(ucUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // A missing asset still opens the info dialog, with empty
                                // metadata, so the progress dialog does not stay up.
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(infoHandler);

                            infoTask = task;

                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example when the lookup already finished, the
                    // progress dialog removes itself.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates trackInfoView, which
     * onPrepareDialog and onSaveInstanceState then use; OK or cancel mark it closed. The progress
     * dialog's cancel stops the running metadata task.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true)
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
                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog cancels the task and forgets the item, so its
                // callback cannot open an info dialog afterwards; removeDialog also discards the
                // dialog instance.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                };
                progress.setOnCancelListener(listener);

                dialog = progress;
                break;
            }
        }
        // Ids not handled here go to the superclass.
        return(dialog != null ? dialog : super.onCreateDialog(id));
    }

    // hands the loaded playlist to the service, keeping the service's current track where possible
    private void replaceWithPlaylist(Playlist source)
    {
        if ((audioService != null) && (source != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist is not this screen's instance, the service's current
                // track has to be carried over into the new list by position or by item.
                if (servicePlaylist.isSameInstance(playlist) != true)
                {
                    // A different list on the service is left untouched, and the method returns
                    // before setPlaylist so the service keeps its own list.
                    if (servicePlaylist.isSamePlaylist(source) != true)
                    {
                        return;
                    }

                    // The service playlist's index is trusted only if its item matches what the
                    // service is actually playing; otherwise the playing item is searched in the
                    // new list by item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) != true))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = source.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = source.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (source.isValidIndex(index))
                    {
                        source.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so rows and controls show
                // the right state.
                source.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(source);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the options menu. Share builds text from what the service is playing or from the
     * current row, stop goes to the service, the mode items set modes without toasts and refresh
     * re-expands the playlist. Items not marked processed are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean processed = false;
        int id = menuItem.getItemId();

        switch (id)
        {
            case R.id.share:
            {
                String text = "";
                // With an active track the now-playing text is used, skipping the no_track
                // placeholder, and a remote item's URL is appended.
                if ((audioService != null) && audioService.hasActiveTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) != true))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                else if (playlist != null)
                {
                    // Without an active track, the highlighted row is described instead, if there
                    // is one.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // The shuffle items leave processed false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items only act when there is a playlist.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The scroll position is saved first so the rebuilt list reopens at the same place.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                processed = true;
                break;
        }

        if (processed == false)
        {
            processed = super.onOptionsItemSelected(menuItem);
        }
        return(processed);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads the player type preference, binds the AudioService once, registers the service,
     * ringtone and playlist receivers on the local broadcast manager and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses a START action so the service exists even before anything plays;
        // bindRequested prevents a second bind while the first is pending.
        if (serviceBound != true)
        {
            if (bindRequested != true)
            {
                bindRequested = true;
                Intent intent = new Intent("com.evvimex.ojokolokolo.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.evvimex.ojokolokolo.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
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
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvimex.ojokolokolo.Audio481994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle or the service's state right away; the rest arrives with the connection
        // and the broadcasts.
        refreshPlaybackUi();
    }

    /**
     * On returning to an expandable playlist, the manager's status decides: an expanded playlist
     * is expanded again, and a saved one is reloaded with the one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistManagerStatus playlistStatus = Audio481994_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistManagerStatus.SAVED)
            {
                long maxAge = (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * The scroll position is saved on every pause, so refreshList can restore it after a reload.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds from the service, unregisters all three receivers and clears cached views and
     * animations. onStart sets all of these up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable playlists are saved; fixed ones are rebuilt from resources on every
        // start.
        if (playlistExpandable && (Audio481994_PlaylistManager.isSavingOrExpanding(this) != true))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a bind still waiting for its connection, so that pending bind
        // is released too.
        if ((serviceBound == true) || (bindRequested == true))
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These views are looked up afresh next time, since the layout may have changed.
        trackTitleView = null;
        seekBar = null;

        // Animations are stopped so the menu and time label are in a neutral state when the screen
        // returns.
        stopRefreshAnimation();
        resetStatusBlink();
    }

    private int toolbarColor;

    // brings the cache state of each playlist item in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Runs off the main thread over every playlist item and reports whether any cache entry
         * changed. With a service, it also restarts queued downloads and sets the playing,
         * streaming, paused or stopped state; without one, only the downloaded flags are checked
         * against the files. The loop checks isCancelled on each item.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;
            if ((playlist != null) && (cacheService != null))
            {
                // Storage and network permission are read once per run, so every item is judged by
                // the same conditions.
                boolean storageAvailable = NetworkUtils.isStorageAllowed();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, so no item of this list matches it.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service already tracks are reconciled;
                            // untracked items can still receive a playing or paused state below.
                            if (cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry flagged as downloaded whose file is gone, or whose
                                // storage is not allowed, loses the flag.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is turned into a flagged
                                    // download if the file exists, or reset to NONE if it does
                                    // not.
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only while downloading is allowed, and
                                // never for live streams or items that are not downloadable.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.url);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent))
                                {
                                    // A playing or streaming state left on any item other than the
                                    // service's current one is turned into STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its state as
                            // it is.
                            if (samePlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are fixed; the continue
                    // statements skip entries that are already consistent so they do not count as
                    // changes.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled, so a
         * task cancelled in onStop does not touch the views.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
