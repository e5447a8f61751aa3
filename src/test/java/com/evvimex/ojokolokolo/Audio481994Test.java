/*
 * Covers a screen whose playlist is listed, played, shuffled from the menu and shown in the info
 * dialog. It also checks that a restart asks the screen's playlist manager to load the saved file
 * again.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio481994Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio481994.class, 1, "Tone B");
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
        assertLiveTrackInfo(Audio481994.class);
    }

    /** After a restart the screen reads its manager's own status: a saved list is loaded again. */
    @Test
    public void aRestartReloadsTheSavedPlaylist() {
        Audio481994 screen = open(Audio481994.class);
        // SAVED right after opening is the precondition for the reload checked below.
        assertEquals(PlaylistManagerStatus.SAVED, Audio481994_PlaylistManager.getStatus(screen));
        controllerOf(screen).pause().stop().restart();
        android.content.Intent load = shadowOf(app).getNextStartedService();
        // Recorded service starts are taken in order and skipped until one whose action ends in
        // action.LOAD turns up. If none does, load ends as null and the assertion below throws.
        while (load != null && !load.getAction().endsWith("action.LOAD")) {
            load = shadowOf(app).getNextStartedService();
        }
        assertEquals("Audio481994_playlist.json", load.getStringExtra("com.evvimex.ojokolokolo.PlaylistManager.extra.FILENAME"));
    }
}
