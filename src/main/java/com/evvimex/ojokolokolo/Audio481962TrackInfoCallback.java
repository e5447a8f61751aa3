/*
 * Applies a finished track lookup to its owner. Dialog 3 and the cached info are dropped, and the
 * info fields are set from the item and the result. The notification is then updated, the external
 * lookup attempts are reset and dialog 2 is opened.
 */
package com.evvimex.ojokolokolo;

final class Audio481962TrackInfoCallback implements TrackInfoCallback {
    final Audio481962 outer;
	final AudioItem item;
    Audio481962TrackInfoCallback(Audio481962 audio, AudioItem item) {
        this.outer = audio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);                   
		outer.flushCachedTrackInfo();

		outer.trackInfoTitle = item.title;
		// Artist, album and year are copied as given, while a null result leaves all three empty
		// so that the dialog shows only the title and description.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;

		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateNotification();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoExternalLookupAttempts();
		outer.showDialog(2);
    }

}
