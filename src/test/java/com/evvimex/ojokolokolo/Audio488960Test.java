package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Audio488960Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        Audio488960 screen = open(Audio488960.class);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        tap(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfTheLiveTrackComesThroughItsStreamCallback() throws Exception {
        Audio488960 screen = open(Audio488960.class);
        StreamServer server = new StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            assertTrue(text(live, R.id.title_text).endsWith("Now on air"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackInfoOfAnAssetComesThroughItsFileCallback() {
        Audio488960 screen = open(Audio488960.class);
        View asset = trackInfo(screen, 0, "Tone A");
        assertEquals("One second at 440 Hz", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
