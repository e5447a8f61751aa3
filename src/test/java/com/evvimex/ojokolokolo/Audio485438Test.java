package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485438Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio485438.class, 1, "Tone B");
    }

    /** Opened again while one of its tracks plays, the screen's auto-play leaves that track playing. */
    @Test
    public void reopenedWhileItsTrackPlaysItLeavesThatTrackPlaying() {
        Audio485438 first = assertListedAndPlays(Audio485438.class, 1, "Tone B");
        controllerOf(first).pause().stop();
        open(Audio485438.class);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() {
        Audio485438 screen = open(Audio485438.class);
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        assertLiveTrackInfo(Audio485438.class);
    }

    /** A stream whose lookup fails still gets its info dialog, and is remembered so it is not asked again. */
    @Test
    public void aFailedStreamLookupShowsTheTrackAndIsRemembered() {
        Audio485438 screen = (Audio485438) assertFailedLookupShowsTheTrack(Audio485438.class);
        assertEquals(screen.getString(R.string.live_stream_url), screen.lastBadHtml);
    }
}
