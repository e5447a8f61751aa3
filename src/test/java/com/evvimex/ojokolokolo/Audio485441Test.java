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
public class Audio485441Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        Audio485441 screen = open(Audio485441.class);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio485441 screen = open(Audio485441.class);
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        Audio485441 screen = open(Audio485441.class);
        StreamServer server = new StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            assertTrue(text(live, R.id.title_text).endsWith("Now on air"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    /** The file lookup's callback shows the asked-for track (it once shadowed it with a null). */
    @Test
    public void trackInfoOfAnAssetShowsThatTrack() {
        Audio485441 screen = open(Audio485441.class);
        View asset = trackInfo(screen, 1, "Tone B");
        assertEquals("One second at 660 Hz", text(asset, R.id.description_text));
    }
}
