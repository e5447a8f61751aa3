/*
 * Tests the audio player service and the ringtone service without any screen: intents go straight
 * to onStartCommand or onHandleIntent, and the results are read from local broadcasts.
 * Robolectric's shadow media player is given media info or an exception for each track URI
 * beforehand. STATE_CHANGED broadcasts are recorded by the state they carry, and the others by the
 * last part of their action name.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String TRACK_INDEX = "com.evvimex.ojokolokolo.extra.TRACK_INDEX";
    /**
     * Entries in arrival order; send clears the list, so each check sees only one action's
     * broadcasts.
     */
    private final List<String> received = new ArrayList<String>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.evvimex.ojokolokolo.broadcast." + b);
        }
        filter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evvimex.ojokolokolo.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String name = action.substring(action.lastIndexOf('.') + 1);
                // A state change is stored as its state value, such as Playing or Paused, so the
                // tests can check which state came first.
                received.add("STATE_CHANGED".equals(name) ? intent.getStringExtra("com.evvimex.ojokolokolo.extra.STATE") : name);
            }
        }, filter);
    }

    private void send(AudioService service, Intent intent) {
        received.clear();
        service.onStartCommand(intent, 0, 1);
        // LocalBroadcastManager delivers through the main looper, so it is idled before received
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesAndSkipsThroughTheList() {
        // A three-track playlist from PlaylistTest; each track's URI gets media info in the shadow
        // player below.
        Playlist list = PlaylistTest.playlist("a", 3);
        for (int i = 0; i < 3; i++) {
            // MediaInfo(5000, 0) gives each track a 5000 ms duration and no preparation delay;
            // getDuration reports that 5000 below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getItemUri(i)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        // Setting the playlist alone leaves the player stopped.
        assertTrue(service.isStopped());

        // TRACK_INDEX 2 plays the last of the three tracks, which passes through Preparing before
        // Playing.
        send(service, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 2));
        assertTrue(received.contains("Preparing"));
        assertTrue(received.contains("Playing"));
        // The player state is also kept on the playlist object itself.
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        assertEquals(2, list.getCurrentIndex());
        assertEquals(5000, service.getDuration());

        send(service, new Intent(service.getPauseAction()));
        // Paused is the first broadcast after the clear.
        assertEquals("Paused", received.get(0));
        // Playing the paused track again resumes it: Playing is the first broadcast, with no
        // Preparing before it.
        send(service, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 2));
        assertEquals("Playing", received.get(0));

        // At the end with repeat off, next stays on the last track.
        send(service, new Intent(service.getNextAction()));
        // No broadcast at all: neither the track nor the state changes.
        assertTrue(received.isEmpty());
        assertEquals(2, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, new Intent(service.getNextAction()));
        // With repeat all, next from index 2 wraps to index 0 and plays it.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(received.contains("TRACK_CHANGED"));
        assertTrue(received.contains("Playing"));

        send(service, new Intent(service.getStopAction()));
        assertEquals(AudioService.PlayerState.Stopped, list.playerState);
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        Playlist list = PlaylistTest.playlist("a", 1);
        // Setting this URI as the data source throws the given IOException, so playing the track
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItemUri(0)), new java.io.IOException("gone"));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        send(service, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 0));
        assertTrue(received.contains("ERROR"));
        // After the failure the player is stopped rather than left preparing.
        assertTrue(service.isStopped());
    }

    @Test
    public void aLiveStreamCannotBecomeARingtone() {
        // External storage is set to mounted before the ringtone request is handled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.evvimex.ojokolokolo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        SetRingtoneService ringtones = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        received.clear();
        // The item is typed LIVE_STREAM and points at a local stream URL.
        AudioItem live = new AudioItem("http://127.0.0.1:8765/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM, null, null, null);
        ringtones.onHandleIntent(intent.putExtra("com.evvimex.ojokolokolo.SetRingtoneService.AUDIO_ITEM", live));
        shadowOf(Looper.getMainLooper()).idle();
        // ERROR must be the first broadcast; a RINGTONE_SET arriving first fails the test.
        assertEquals("ERROR", received.get(0));
    }
}
