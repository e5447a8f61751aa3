/*
 * Checks one playlist screen under Robolectric through the shared ScreenTest helpers. It asserts
 * that a tapped row plays its track, that opening the screen leaves its first track playing, and
 * that the info dialog is filled for both the live track and a bundled asset.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio481988Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio481988.class, 1, "Tone B");
    }

    @Test
    public void openingItWithAStoppedPlayerPlaysItsFirstTrack() {
        open(Audio481988.class);
        // Tone A is row 0 of this screen's list, as the asset info test below also shows.
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void trackInfoOfTheLiveTrackComesThroughItsStreamCallback() throws Exception {
        assertLiveTrackInfo(Audio481988.class);
    }

    @Test
    public void trackInfoOfAnAssetComesThroughItsFileCallback() {
        Audio481988 screen = open(Audio481988.class);
        View asset = trackInfo(screen, 0, "Tone A");
        assertEquals("One second at 440 Hz", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
