/*
 * Fills the owner's track info fields when the lookup for one item ends. Title and description
 * always come from the item, artist, album and year come from the result, and the stream text is
 * emptied. Dialog 2 is then shown.
 */
package com.evvimex.ojokolokolo;

final class Audio481990TrackInfoCallback implements TrackInfoCallback
{
	final Audio481990 owner;
	final AudioItem audioItem;

	Audio481990TrackInfoCallback(Audio481990 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();

		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
