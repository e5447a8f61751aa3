/*
 * When run, closes dialog 3 and calls the owner's static helpers to clear the lookup and the info
 * dialog. It then sets the info fields, with artist, album, year and stream text emptied, resets
 * the scroll and shows dialog 2 with showingTrackInfo set.
 */
package com.evvimex.ojokolokolo;

final class Audio485438FallbackRunnable
			implements Runnable {
		final Audio485438 owner;
		final AudioItem track;

	Audio485438FallbackRunnable(Audio485438 audio, AudioItem track)
				{
					owner = audio;
					track = track;
				}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Audio485438.clearTrackInfoLookup(owner);
			Audio485438.removeTrackInfoDialog(owner);
			owner.trackInfoTitle = track.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = track.description;
			Audio485438.resetTrackInfoScroll(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
}
