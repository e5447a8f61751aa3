/*
 * Robolectric tests of Audio481983: listing and playback, shuffle from the menu, the live track's
 * status, and a stream lookup that fails.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio481983Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio481983.class, 1, "Tone B");
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio481983 screen = open(Audio481983.class);
        // A track is played first; the shuffle mode is then read back from the service.
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        assertLiveTrackInfo(Audio481983.class);
    }

    /**
     * Unlike Audio481962, a stream whose lookup fails still gets its info dialog, without a status,
     * and is remembered so it is not asked again.
     */
    @Test
    public void aFailedStreamLookupStillShowsTheTrackAndIsRemembered() {
        // The helper returns the screen it opened; the cast gives access to lastFailedUrl, which
        // must hold the live stream's url.
        Audio481983 screen = (Audio481983) assertFailedLookupShowsTheTrack(Audio481983.class);
        assertEquals(screen.getString(R.string.live_stream_url), screen.lastFailedUrl);
    }
}
