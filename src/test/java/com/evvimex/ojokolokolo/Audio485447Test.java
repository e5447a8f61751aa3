/*
 * Runs the shared list, play, shuffle and live-track checks on a screen whose file info dialog
 * shows tags only.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485447Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio485447.class, 1, "Tone B");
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
        assertLiveTrackInfo(Audio485447.class);
    }

    /** A file's info shows its tags only: without a title tag the dialog says the track has none. */
    @Test
    public void aFileWithoutTagsHasNoTitle() {
        Audio485447 screen = open(Audio485447.class);
        // The expected title is the app's no-title string, not Tone A, so falling back to the
        // playlist title would fail here. The description still comes through, and the missing
        // album tag hides its row.
        View asset = trackInfo(screen, 0, screen.getString(R.string.track_has_no_title));
        assertEquals("One second at 440 Hz", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.album_text).getVisibility());
    }
}
