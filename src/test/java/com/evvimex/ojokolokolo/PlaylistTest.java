/*
 * Tests Playlist navigation, its two repeat modes, shuffling, how playlists and items compare, and
 * carrying an AudioItem through a Parcel. Every test builds its lists with playlist(), so lists
 * that share an id hold equal tracks in equal order. The Robolectric runner supplies a working
 * android.os.Parcel for the last test.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the same array of per-index URLs as the first three arguments of expand, with type
     * "url" for each. Since each index gives a different URL, each track is distinct; the shuffle
     * test needs this to count 20 different URIs.
     */
    static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            types[i] = "url";
        }
        return new Playlist.PlaylistExpander(id, "Owner").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist list = playlist("a", 3);
        // A new list starts at index 0, and without a repeat mode previous() at 0 reports false
        // instead of wrapping.
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // At the last index (2 of 3), a manual next() also reports false and leaves the index at
        // 2.
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        // With ALL_TRACKS both ends wrap: next() goes from 2 to 0, and previous() goes from 0 back
        // to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackReplaysACompletedTrackButSkipsOnRequest() {
        Playlist list = playlist("a", 3);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK only holds the index when the track completed; a MANUAL advance still moves
        // from 0 to 1.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist list = playlist("a", 20);
        list.setCurrentIndex(7);
        AudioItem current = list.getCurrentItem();
        // Built separately with the same id and count, so it keeps the unshuffled order to compare
        // with.
        Playlist before = playlist("a", 20);
        list.shuffle();
        assertTrue(current.isSameAs(list.getCurrentItem()));
        assertFalse(list.hasSameOrder(before));
        Set<String> urls = new HashSet<String>();
        // Twenty different URIs after the shuffle mean no track was lost or duplicated.
        for (int i = 0; i < list.size(); i++) urls.add(list.getItemUri(i));
        assertEquals(20, urls.size());
    }

    @Test
    public void listsWithOneIdAreTheSamePlaylistAndItemsMatchByValue() {
        Playlist a = playlist("a", 2);
        Playlist again = playlist("a", 2);
        assertTrue(a.isSamePlaylist(again));
        // Two lists built with id "a" count as the same playlist with the same order, yet they are
        // separate objects.
        assertFalse(a.isSameInstance(again));
        assertTrue(a.hasSameOrder(again));
        assertFalse(a.isSamePlaylist(playlist("b", 2)));
        // indexOf matches by value: an item taken from the other instance is found at 1.
        assertEquals(1, again.indexOf(a.getItem(1)));
        // An empty item is found in no list, and two empty items are not treated as the same.
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.areSame(a.getItem(0), null));
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void anItemCrossesAParcel() {
        AudioItem item = playlist("a", 1).getItem(0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds to 0 after writing; reading otherwise starts past the written data.
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(item.isSameAs(read));
        assertEquals(item.title, read.title);
    }
}
