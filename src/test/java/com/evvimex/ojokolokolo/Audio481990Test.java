package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio481990Test {
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Runs the playlist manager and player intents that the screen started, as the system would. */
    static void runStartedServices(Application app, AudioService service) {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio481990_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio481990_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Audio481990 openFromStartScreen(Application app, AudioService service) {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(start).getNextStartedActivity();
        ActivityController<Audio481990> controller = Robolectric.buildActivity(Audio481990.class, opened).setup();
        runStartedServices(app, service);
        return controller.get();
    }

    @Test
    public void theStartScreenOpensTheScreenWithItsTracksListed() {
        Audio481990 screen = openFromStartScreen(app, service);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Audio481990_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsPauseAndSkip() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio481990 screen = openFromStartScreen(app, service);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runStartedServices(app, service);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runStartedServices(app, service);
        assertTrue(service.isPaused());
        screen.findViewById(R.id.next).performClick();
        runStartedServices(app, service);
        assertEquals("Live", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runStartedServices(app, service);
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() {
        Audio481990 screen = openFromStartScreen(app, service);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.finish();

        service.setPlaylist(null);
        openFromStartScreen(app, service);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aTrackIsSharedAndSetAsRingtoneFromItsMenu() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio481990 screen = openFromStartScreen(app, service);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices(app, service);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Group 1 is the ringtone entry of the track's context menu; the item id is the row.
        org.robolectric.fakes.RoboMenuItem ringtone = new org.robolectric.fakes.RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        if (shadowOf(screen).peekNextStartedActivityForResult() != null) {
            // The user grants the write-settings access that the screen asked for.
            shadowOf(screen).getNextStartedActivityForResult();
            screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        }
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        assertTrue(android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE) != null);
    }
}
