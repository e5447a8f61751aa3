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

    /** Screens opened by a test; they close after it, so no receiver outlives its test. */
    static final java.util.List<ActivityController<?>> OPENED = new java.util.ArrayList<ActivityController<?>>();

    @org.junit.After
    public void closeScreens() {
        for (ActivityController<?> controller : OPENED) {
            controller.pause().stop().destroy();
        }
        OPENED.clear();
    }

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
        OPENED.add(controller);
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

    /** Asks for the info of a row through its context menu and returns the info dialog's view once it shows that track. */
    static View trackInfo(android.app.Activity screen, int row, String title) {
        org.robolectric.fakes.RoboMenuItem info = new org.robolectric.fakes.RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && text(dialog.findViewById(R.id.scrollview), R.id.title_text).startsWith(title)) {
                return dialog.findViewById(R.id.scrollview);
            }
        }
        throw new AssertionError("no track info dialog for " + title);
    }

    static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    // Robolectric prepares a managed dialog only when it first creates it, so each lookup gets its own screen.
    @Test
    public void trackInfoShowsAnAssetTrack() {
        View asset = trackInfo(openFromStartScreen(app, service), 1, "Tone B");
        assertEquals("One second at 660 Hz", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
        Audio481990 screen = openFromStartScreen(app, service);
        streamserver.StreamServer server = new streamserver.StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            assertEquals("Live\n\nNow on air", text(live, R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }
}
