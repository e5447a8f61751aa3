/*
 * Applies the same checks as the other screens to this one: listing, playing a tapped row,
 * shuffling from the menu, the live track's status, and a dialog even when the stream lookup
 * fails.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio487758Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio487758.class, 1, "Tone B");
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio487758 screen = open(Audio487758.class);
        // Shuffle is set only after a track was started from row 0, so the player already holds
        // this screen's tracks.
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        assertLiveTrackInfo(Audio487758.class);
    }

    /** A stream whose lookup fails still gets its info dialog, without a status. */
    @Test
    public void aFailedStreamLookupStillShowsTheTrack() {
        assertFailedLookupShowsTheTrack(Audio487758.class);
    }
}
