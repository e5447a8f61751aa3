package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio481994Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        Audio481994 screen = open(Audio481994.class);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio481994 screen = open(Audio481994.class);
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        Audio481994 screen = open(Audio481994.class);
        StreamServer server = new StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            assertTrue(text(live, R.id.title_text).endsWith("Now on air"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    /** After a restart the screen reads its manager's own status: a saved list is loaded again. */
    @Test
    public void aRestartReloadsTheSavedPlaylist() {
        Audio481994 screen = open(Audio481994.class);
        assertEquals(PlaylistManagerStatus.SAVED, Audio481994_PlaylistManager.getStatus(screen));
        controllerOf(screen).pause().stop().restart();
        android.content.Intent load = shadowOf(app).getNextStartedService();
        while (load != null && !load.getAction().endsWith("action.LOAD")) {
            load = shadowOf(app).getNextStartedService();
        }
        assertEquals("Audio481994_playlist.json", load.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME"));
    }
}
