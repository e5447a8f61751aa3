/*
 * Runs the shared list, play, shuffle and live-track checks on a screen whose info dialog builds a
 * file's text from its tags. An untagged asset must still show its playlist title and description
 * and hide the artist line.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485440Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio485440.class, 1, "Tone B");
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio485440 screen = open(Audio485440.class);
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        assertLiveTrackInfo(Audio485440.class);
    }

    /** A file's info comes from its tags; a file without a title tag shows the playlist's title. */
    @Test
    public void aFileWithoutTagsShowsItsPlaylistTitle() {
        Audio485440 screen = open(Audio485440.class);
        View asset = trackInfo(screen, 0, "Tone A");
        // Row 0 is titled Tone A in the playlist, so this is the title the dialog falls back to.
        assertEquals("Tone A", text(asset, R.id.title_text));
        assertEquals("One second at 440 Hz", text(asset, R.id.description_text));
        // With no artist tag the whole artist row is hidden rather than shown blank.
        assertEquals(View.GONE, asset.findViewById(R.id.artist_text).getVisibility());
    }
}
