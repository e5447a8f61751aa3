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
public class Audio487758Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        Audio487758 screen = open(Audio487758.class);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio487758 screen = open(Audio487758.class);
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        Audio487758 screen = open(Audio487758.class);
        StreamServer server = new StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            assertTrue(text(live, R.id.title_text).endsWith("Now on air"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    /** A stream whose lookup fails still gets its info dialog, without a status. */
    @Test
    public void aFailedStreamLookupStillShowsTheTrack() {
        Audio487758 screen = open(Audio487758.class);
        View live = trackInfo(screen, 2, "Live");
        assertEquals("Live", text(live, R.id.title_text));
        assertEquals(View.GONE, live.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
