/*
 * Tests one screen's playlist manager intent service by building it and calling onHandleIntent
 * directly. An expand turns the screen's track arrays into a playlist and can save it to a JSON
 * file; load reads that file back, save writes the current playlist, and cancel marks an expand as
 * cancelled. Each handle call clears the recorded broadcasts, runs one intent, idles the main
 * looper and returns the last broadcast's action after the prefix. readStatus gives the status the
 * manager keeps.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry this screen-specific prefix, while the extras share the generic
     * prefix below.
     */
    private static final String PREFIX = "com.evvimex.ojokolokolo.Audio481990.PlaylistManager.";
    private static final String EXTRA = "com.evvimex.ojokolokolo.PlaylistManager.extra.";
    private static final String FILE = "Audio481990_playlist.json";

    /**
     * Whole intents are kept, since the tests read their STATUS extra as well as the action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String handle(Intent intent) {
        broadcasts.clear();
        Robolectric.buildIntentService(Audio481990_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the action after PREFIX, such as broadcast.PLAYLIST_SAVED; an empty list makes
        // get(-1) throw, so a handler that broadcast nothing fails the test.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    private Intent expandIntent() {
        // The expand starts from a current playlist built from this seed, which holds the id and
        // the owning screen's class name.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Audio481990/playlist_913554_781143_481990";
        seed.ownerClassName = "com.evvimex.ojokolokolo.Audio481990";
        Audio481990_PlaylistManager.setCurrentPlaylist(seed.build());
        // Four resource arrays describe the tracks by file, title, description and type, row by
        // row; SAVE_AFTER_EXPANDING makes the same intent also write FILE.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio481990_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio481990_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio481990_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio481990_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandSavesTheResourceTracksAndLoadReadsThemBack() {
        // Expand is the first broadcast and save the last, so the expand runs before the save.
        assertEquals("broadcast.PLAYLIST_SAVED", handle(expandIntent()));
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length()));
        // After the save, the status kept for the screen is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio481990_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        Audio481990_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("broadcast.PLAYLIST_LOADED", handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)));
        // A successful load sets the status to FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio481990_PlaylistManager.readStatus(app));
        Playlist loaded = Audio481990_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        // Asset tracks keep their bare file name as url.
        assertEquals("tone_b.wav", loaded.getItem(1).url);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(2).type.isLiveStream());
        // The folder is the seed's id, carried through both the save and the load.
        assertEquals("Audio481990/playlist_913554_781143_481990", loaded.folder);

        // With a loaded playlist current, a plain save succeeds.
        assertEquals("broadcast.PLAYLIST_SAVED", handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        Intent expand = expandIntent();
        Audio481990_PlaylistManager manager = Robolectric.buildIntentService(Audio481990_PlaylistManager.class, expand).create().get();
        // The cancel reaches the manager through onStartCommand before the expand runs.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: the cancelled expand reports neither an expansion nor a save.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio481990_PlaylistManager.readStatus(app));
    }

    @Test
    public void aMissingFileIsNotFoundAndAnOldOneStale() throws Exception {
        // A name with no file gives NOT_LOADED, with status NOT_FOUND on the first broadcast.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json")));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        handle(expandIntent());
        Playlist old = Audio481990_PlaylistManager.getCurrentPlaylist();
        // Back-dated by 90000000 ms, which is 25 hours, and written straight to FILE with
        // PlaylistLoader.save.
        old.timestamp = System.currentTimeMillis() - 90000000L;
        new Playlist.PlaylistLoader(old).save(app, FILE);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)));
        // That 25-hour-old file is not loaded, and the status is STALE.
        assertEquals(PlaylistStatus.STALE, Audio481990_PlaylistManager.readStatus(app));
        // A max age of 0 loads it all the same.
        assertEquals("broadcast.PLAYLIST_LOADED", handle(Audio481990_PlaylistManager.createLoadIntent(app, FILE)));
    }

    @Test
    public void anUnreadableFileIsAnErrorAndNoPlaylistCannotBeSaved() throws Exception {
        java.io.FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A lone brace is not valid JSON, so this load reports ERROR_LOADING.
        out.write("{".getBytes());
        out.close();
        handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A file without tracks fails without an exception; it is reported the same way, so the
        // screen builds its list anew.
        out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // Valid JSON holding only a timestamp and no tracks.
        out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes());
        out.close();
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Audio481990_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, save broadcasts ERROR with status ERROR_SAVING instead of
        // PLAYLIST_SAVED.
        assertEquals("broadcast.ERROR", handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
