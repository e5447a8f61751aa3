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
public class Audio485447Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        Audio485447 screen = open(Audio485447.class);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio485447 screen = open(Audio485447.class);
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        Audio485447 screen = open(Audio485447.class);
        StreamServer server = new StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            assertTrue(text(live, R.id.title_text).endsWith("Now on air"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    /** A file's info shows its tags only: without a title tag the dialog says the track has none. */
    @Test
    public void aFileWithoutTagsHasNoTitle() {
        Audio485447 screen = open(Audio485447.class);
        View asset = trackInfo(screen, 0, screen.getString(R.string.track_has_no_title));
        assertEquals("One second at 440 Hz", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.album_text).getVisibility());
    }
}
