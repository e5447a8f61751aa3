/*
 * Plays a playlist's tracks with MediaPlayer, driven by the start actions handled in
 * onStartCommand and by bound screens that call setPlaylist, seekTo and the getters. play releases
 * any old player, builds a new one and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances the list or stops, and onError stops. Every state change passes through
 * setState, which copies the state into the playlist, broadcasts it and moves the service in or
 * out of the foreground. A PLAY for a list the service does not hold stays pending until
 * onPlaylistLoaded stores that list in the static map, and then playPending switches to it.
 */
package com.evvimex.ojokolokolo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a playlist's tracks with MediaPlayer. The screens bind it to read its state and start it
 * with the actions below; it keeps the very playlist object a screen gives it, moves its current
 * index and sets its player state, and reports every change in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Copied into playlist.playerState and sent by name in STATE_CHANGED, so renaming a constant
   * changes what receivers get.
   */
  public enum PlayerState { Stopped, Preparing, Playing, Paused }

  private static final String ACTION_PREFIX = "com.evvimex.ojokolokolo.audio.action.";
  private static final String BROADCAST_PREFIX = "com.evvimex.ojokolokolo.broadcast.";
  private static final String EXTRA_PREFIX = "com.evvimex.ojokolokolo.extra.";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 481;

  /** Playlists that the managers loaded, by id, for a PLAY that arrives without its screen. */
  private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();
  /**
   * Set in onCreate and cleared in onDestroy; the static onPlaylistLoaded reads it from whatever
   * thread calls it, hence volatile.
   */
  private static volatile AudioService running;

  /** Where the next track starts, in ms. */
  public int startPosition;
  /**
   * When true, setPlaylist starts the new list at once.
   */
  private boolean autoPlay;
  private Playlist playlist;
  private PlayerState state = PlayerState.Stopped;
  private MediaPlayer player;
  /**
   * True only from onPrepared until the next releasePlayer; duration, position and seeking check
   * it because MediaPlayer rejects those calls before preparation.
   */
  private boolean prepared;
  private String nowPlayingText;
  /**
   * Id of a PLAY whose playlist is not loaded yet; null means nothing is pending.
   */
  private String pendingPlaylistId;
  private int pendingTrackIndex = -1;
  /**
   * Main-looper handler, so position updates and playPending run on the same thread as the player
   * callbacks.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Sends the position once a second; it reschedules itself only while Playing, and setState
   * removes it before every change, so one chain runs at most.
   */
  private final Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (state == PlayerState.Playing) {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
            .putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition()));
        handler.postDelayed(this, 1000);
      }
    }
  };

  /** A manager loaded a playlist; a PLAY waiting for it plays it now. */
  public static void onPlaylistLoaded(Playlist loaded) {
    // The map is keyed by id, and ConcurrentHashMap rejects null keys.
    if (loaded == null || loaded.id == null) return;
    loadedPlaylists.put(loaded.id, loaded);
    // Copied to a local so it cannot turn null between the check and the post.
    final AudioService service = running;
    if (service != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          service.playPending();
        }
      });
    }
  }

  /** A playlist was expanded again; a copy loaded before is out of date. */
  public static void onPlaylistExpanded(Playlist original) {
    // Dropping the stored copy makes a later PLAY for this id send its load intent again instead
    // of playing the old items.
    if (original != null && original.id != null) loadedPlaylists.remove(original.id);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent gives a null action, which matches no branch and just returns.
    String action = intent == null ? null : intent.getAction();
    if (getPlayAction().equals(action)) {
      handlePlay(intent);
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getNextAction().equals(action)) {
      skip(true);
    } else if (getPreviousAction().equals(action)) {
      skip(false);
    }
    // The system does not recreate the service after a kill until a new start request arrives.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Cleared first so onPlaylistLoaded stops posting to this instance; then the player is
    // released and queued updates are dropped.
    running = null;
    releasePlayer();
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void handlePlay(Intent intent) {
    // -1 means the request names no track.
    int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
    String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
    // Taken when the id differs from the held list or no list is held; for example, holding "a"
    // and receiving id "b" makes "b" pending.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      // The request is for a list this service does not hold: it is loaded from its file first.
      pendingPlaylistId = playlistId;
      pendingTrackIndex = index;
      String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
      // Shows the requested title before the list has loaded.
      if (title != null) setNowPlayingText(title);
      // The load intent is sent only when the list is not already stored; otherwise playPending
      // below plays it at once.
      if (!loadedPlaylists.containsKey(playlistId)) {
        PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
          if (load != null) load.send();
        } catch (PendingIntent.CanceledException e) {
          broadcastError(e.getMessage());
        }
      }
      // Plays now if the list is stored; otherwise it does nothing and onPlaylistLoaded retries
      // later.
      playPending();
      return;
    }
    if (playlist == null) return;
    // Paused with no index, or with the current one, resumes at the pause point; for example,
    // paused on track 2, index 2 resumes while index 3 plays track 3 from startPosition.
    if (state == PlayerState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
      resume();
      return;
    }
    if (index != -1) playlist.setCurrentIndex(index);
    play();
  }

  private void playPending() {
    Playlist loaded = pendingPlaylistId == null ? null : loadedPlaylists.get(pendingPlaylistId);
    if (loaded == null) return;
    // Cleared before playing so a second posted playPending finds nothing to do.
    pendingPlaylistId = null;
    setPlaylist(loaded);
    loaded.setCurrentIndex(pendingTrackIndex);
    play();
  }

  /** Plays the playlist's current track from the start. */
  private void play() {
    AudioItem item = playlist == null ? null : playlist.getCurrentItem();
    // Released before the null check, so even an empty list silences the old player.
    releasePlayer();
    if (item == null) {
      setState(PlayerState.Stopped);
      return;
    }
    broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    setNowPlayingText(item.title);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // Keeps the CPU awake while the track plays with the screen off.
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      // Asset path is folder + "/" + url, or url alone when folder is empty; folder "songs" and
      // url "a.mp3" give "songs/a.mp3".
      if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor afd = getAssets().openFd(
            folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          afd.close();
        }
      } else {
        player.setDataSource(item.url);
      }
      // Set before prepareAsync so Playing from onPrepared always follows it.
      setState(PlayerState.Preparing);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      releasePlayer();
      setState(PlayerState.Stopped);
      broadcastError(getString(R.string.error_unable_to_play, item.title));
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // Used once and reset, so the next track starts at 0.
    if (startPosition > 0) mp.seekTo(startPosition);
    startPosition = 0;
    mp.start();
    setState(PlayerState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // When next refuses to advance (for example at the end of the list), playback stops.
    if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
      play();
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Read before the player is released so the message can name the track.
    AudioItem item = getCurrentItem();
    releasePlayer();
    setState(PlayerState.Stopped);
    broadcastError(getString(R.string.error_unable_to_play, item == null ? "" : item.title));
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion.
    return true;
  }

  private void pause() {
    // A pause while Preparing or Stopped is ignored.
    if (state == PlayerState.Playing && player != null) {
      player.pause();
      setState(PlayerState.Paused);
    }
  }

  private void resume() {
    // Without a prepared player there is nothing to resume, so the current track restarts.
    if (player != null && prepared) {
      player.start();
      setState(PlayerState.Playing);
    } else {
      play();
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlayerState.Stopped);
  }

  private void skip(boolean forward) {
    if (playlist == null) return;
    boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
    // A move while playing, paused or preparing plays the new track; when stopped it is only
    // announced.
    if (moved && state != PlayerState.Stopped) {
      play();
    } else if (moved) {
      broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    }
  }

  private void releasePlayer() {
    // Cleared first so the getters stop touching the player.
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlayerState value) {
    state = value;
    if (playlist != null) playlist.playerState = value;
    // Stopping also clears the now-playing text and broadcasts that.
    if (value == PlayerState.Stopped) setNowPlayingText(null);
    broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
        .putExtra(EXTRA_PREFIX + "STATE", value.name())
        .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    // Removed before the possible restart so only one update chain runs.
    handler.removeCallbacks(positionUpdater);
    if (value == PlayerState.Playing) {
      // Called on every Playing, which also refreshes the notification text.
      startForeground(NOTIFICATION_ID, buildNotification());
      positionUpdater.run();
    } else if (value != PlayerState.Preparing) {
      stopForeground(value == PlayerState.Stopped);
    }
  }

  private Notification buildNotification() {
    String channelName = getString(R.string.audio_manager_notification_channel);
    // Channels exist only from API 26, and creating an existing channel again changes nothing.
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW));
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(nowPlayingText)
        .setOngoing(true);
    if (playlist != null && playlist.ownerClassName != null) {
      // The notification opens the screen that owns the list, which then skips its auto-play.
      Intent open = new Intent().setClassName(this, playlist.ownerClassName)
          .putExtra("fromNotification", true)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return builder.build();
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
        .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
  }

  private void broadcastError(String message) {
    broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes the list without playing it, unless auto play was set. */
  public void setPlaylist(Playlist value) {
    // Stops only when switching to another list while not stopped; the call to isSamePlaylist can
    // keep an equal list playing.
    if (value != playlist && playlist != null && state != PlayerState.Stopped && !playlist.isSamePlaylist(value)) stop();
    playlist = value;
    if (playlist != null) {
      // The new list takes on the current state at once.
      playlist.playerState = state;
      if (autoPlay) play();
    }
  }

  public void setAutoPlay(boolean value) {
    autoPlay = value;
  }

  public AudioItem getCurrentItem() {
    return playlist == null ? null : playlist.getCurrentItem();
  }

  /** ms; -1 when unknown. */
  public int getDuration() {
    // MediaPlayer reports ms; before preparation this gives -1.
    return player != null && prepared ? player.getDuration() : -1;
  }

  /** ms; -1 when unknown. */
  public int getPosition() {
    return player != null && prepared ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int position) {
    if (player != null && prepared) player.seekTo(position);
  }

  public PlayerState getPlayerState() {
    return state;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** A track is loaded: prepared, playing or paused. */
  public boolean hasActiveTrack() {
    return player != null && prepared;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isPreparing() {
    return state == PlayerState.Preparing;
  }

  public boolean isStopped() {
    return state == PlayerState.Stopped;
  }

  /** The current track comes over the network rather than from the app's assets. */
  public boolean isStreaming() {
    AudioItem item = getCurrentItem();
    // True for url and live tracks whenever not stopped, including while preparing or paused.
    return item != null && !item.isAsset() && state != PlayerState.Stopped;
  }

  public Playlist.RepeatMode getRepeatMode() {
    // Without a list these fall back to OFF and SEQUENTIAL.
    return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) playlist.repeatMode = mode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
  }

  /**
   * onStartCommand compares incoming actions against these names.
   */
  public String getPlayAction() {
    return ACTION_PREFIX + "PLAY";
  }

  public String getPauseAction() {
    return ACTION_PREFIX + "PAUSE";
  }

  public String getStopAction() {
    return ACTION_PREFIX + "STOP";
  }

  public String getNextAction() {
    return ACTION_PREFIX + "NEXT";
  }

  public String getPreviousAction() {
    return ACTION_PREFIX + "PREVIOUS";
  }
}
