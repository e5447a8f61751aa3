/*
 * Handles loaded track info: closes dialog 3 and clears the owner's lookup. It then fills title
 * and description from the track field and artist, album and year from the result, empties the
 * stream text, resets the scroll and shows dialog 2.
 */
package com.evvimex.ojokolokolo;

final class Audio485438TrackInfoCallback
			implements TrackInfoListener {
		final Audio485438 owner;
		final AudioItem track;

	Audio485438TrackInfoCallback(Audio485438 audio, AudioItem track)
				{
					owner = audio;
					track = track;
				}

		@Override
		public final void onTrackInfoLoaded(TrackInfo info)
		{
			owner.removeDialog(3);
			Audio485438.clearTrackInfoLookup(owner);
			owner.trackInfoTitle = track.title;
			// With a null result the three fields become empty strings instead of being skipped,
			// so nothing from an earlier lookup survives.
			if (info != null)
			{
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = track.description;
			Audio485438.resetTrackInfoScroll(owner);
			owner.showingTrackInfo = true;
			Audio485438.removeTrackInfoDialog(owner);
			owner.showDialog(2);
		}
}
