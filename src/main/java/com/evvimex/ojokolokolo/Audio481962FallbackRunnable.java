/*
 * When run, drops dialog 3 and the owner's cached info and resets its external lookup attempts. It
 * fills the info fields from the item alone, with artist, album, year and shoutcast blank, then
 * updates the notification and opens dialog 2.
 */
package com.evvimex.ojokolokolo;

final class Audio481962FallbackRunnable implements Runnable {
    final Audio481962 outer;
	final AudioItem item;
    Audio481962FallbackRunnable(Audio481962 audio, AudioItem item) {
        this.outer = audio;
		this.item = item;
    }

	@Override
    public final void run() {
		outer.removeDialog(3);                   
		outer.flushCachedTrackInfo();
		outer.resetTrackInfoExternalLookupAttempts();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateNotification();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }

}
