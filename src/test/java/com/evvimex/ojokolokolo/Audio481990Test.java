/*
 * Exercises the full playlist screen end to end. Opening it lists three tracks and writes its
 * playlist file, and tapping a row or the pause, next and prev buttons drives the shared player
 * service. Shuffle and repeat chosen from the menu hold after a reopen, and a track's menus share
 * it and set it as the ringtone. Each click is followed by runStartedServices before the player's
 * state is checked.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio481990Test extends ScreenTest {

    @Test
    public void theStartScreenOpensTheScreenWithItsTracksListed() {
        Audio481990 screen = open(Audio481990.class);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Three rows: Tone A, Tone B and Live in that order, as the tests below use indexes 0, 1
        // and 2 for them.
        assertEquals(3, recycler.getAdapter().getItemCount());
        // The playlist file is named after the screen and kept in app-private file storage, the
        // same name PlaylistManagerTest reads and writes.
        assertTrue(app.getFileStreamPath("Audio481990_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsPauseAndSkip() {
        Audio481990 screen = open(Audio481990.class);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(service.isPaused());
        // Next from row 1 lands on row 2, the live track, and prev returns to row 1; both work
        // while the player is paused.
        screen.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Live", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runStartedServices();
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() {
        Audio481990 screen = open(Audio481990.class);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.finish();

        // Clearing the service's playlist before reopening means the repeat and shuffle modes seen
        // afterwards cannot come from the playlist object set before.
        service.setPlaylist(null);
        open(Audio481990.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aTrackIsSharedAndSetAsRingtoneFromItsMenu() {
        Audio481990 screen = open(Audio481990.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));

        // Storage permission and mounted external storage are set up before the context menu is
        // used, so the ringtone request can reach the service start checked below.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Group 1 is the ringtone entry of the track's context menu; the item id is the row.
        org.robolectric.fakes.RoboMenuItem ringtone = new org.robolectric.fakes.RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        // The branch handles both outcomes: whether or not the screen started an activity for
        // result, the ringtone service start is checked afterwards.
        if (shadowOf(screen).peekNextStartedActivityForResult() != null) {
            // The user grants the write-settings access that the screen asked for.
            shadowOf(screen).getNextStartedActivityForResult();
            screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        }
        // Robolectric records started services rather than running them, so the recorded intent is
        // checked and then handled directly.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        // Success is read back from the system's default ringtone setting, not from a broadcast.
        assertTrue(android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE) != null);
    }

    // Robolectric prepares a managed dialog only when it first creates it, so each lookup gets its own screen.
    @Test
    public void trackInfoShowsAnAssetTrack() {
        View asset = trackInfo(open(Audio481990.class), 1, "Tone B");
        assertEquals("One second at 660 Hz", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
        Audio481990 screen = open(Audio481990.class);
        // The bitrate 64 given to the server is expected in the dialog's stream text, and "Now on
        // air" in its title; the server is stopped in finally even when an assertion fails.
        streamserver.StreamServer server = new streamserver.StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            // Line separators are turned into \n so the expected text matches on any host.
            assertEquals("Live\n\nNow on air", text(live, R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }
}
