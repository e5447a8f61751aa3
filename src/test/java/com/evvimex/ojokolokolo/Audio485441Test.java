/*
 * Runs the shared list, play, shuffle and live-track checks on this screen, then checks that the
 * file lookup's info dialog shows the track it was asked for.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485441Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio485441.class, 1, "Tone B");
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
        assertLiveTrackInfo(Audio485441.class);
    }

    /** The file lookup's callback shows the asked-for track (it once shadowed it with a null). */
    @Test
    public void trackInfoOfAnAssetShowsThatTrack() {
        Audio485441 screen = open(Audio485441.class);
        // Row 1 is used rather than row 0, so a dialog that showed the first track or no track
        // would fail on the 660 Hz description.
        View asset = trackInfo(screen, 1, "Tone B");
        assertEquals("One second at 660 Hz", text(asset, R.id.description_text));
    }
}
