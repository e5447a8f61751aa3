package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio481962Test extends ScreenTest {

    @Test
    public void itsPlaylistIsListedAndATappedTrackPlays() {
        assertListedAndPlays(Audio481962.class, 0, "Tone A");
    }

    @Test
    public void repeatFromTheMenuReachesThePlayer() {
        Audio481962 screen = open(Audio481962.class);
        // A track is played first; the mode is then read back from the service.
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfTheLiveTrackShowsTheStreamsStatus() throws Exception {
        assertLiveTrackInfo(Audio481962.class);
    }

    /** A stream whose status page is no status page is not asked again: its info opens at once, empty. */
    @Test
    public void aStreamWithABadStatusPageIsNotQueriedAgain() throws Exception {
        Audio481962 screen = open(Audio481962.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        int[] asked = {0};
        // The handler counts each request and answers 200 with HTML that holds no comma-separated
        // line, so parsing fails and the lookup ends as bad HTML rather than as a network error.
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            byte[] body = "<html>Not here</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RoboMenuItem info = new RoboMenuItem(2);
            info.setGroupId(6);
            screen.onContextItemSelected(info);
            // The lookup runs in the background, so the main looper is idled again and again until
            // the screen records the url or 10 seconds pass.
            for (long end = System.currentTimeMillis() + 10000; screen.lastBadHtml == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The lookup ends without an info dialog, and the stream is remembered.
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
            assertEquals(screen.getString(R.string.live_stream_url), screen.lastBadHtml);

            // A second info request for the same stream still shows its title, and the count
            // staying at 1 shows that no second fetch was made.
            View live = trackInfo(screen, 2, "Live");
            assertEquals("Live", text(live, R.id.title_text));
            assertEquals(1, asked[0]);
        } finally {
            server.stop(0);
        }
    }
}
