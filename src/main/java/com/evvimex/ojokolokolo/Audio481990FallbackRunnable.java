/*
 * When run, it cancels the owner's running track info task, closes dialog 3 and fills the owner's
 * fields from the item alone, with views refreshed and showingTrackInfo set before dialog 2 opens.
 */
package com.evvimex.ojokolokolo;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio481990FallbackRunnable implements Runnable
{
	final Audio481990 owner;
	final AudioItem audioItem;

	Audio481990FallbackRunnable(Audio481990 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = audioItem.title;
		// Fields the item cannot supply become empty strings rather than keeping their old values,
		// so data from an earlier track never shows.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
