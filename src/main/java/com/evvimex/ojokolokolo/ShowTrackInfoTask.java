/*
 * Shows track info built from the AudioItem alone: after removing dialog 3 and clearing the
 * loading state, it takes title and description from the item, blanks artist, album, year and
 * shoutcast, refreshes the text and opens dialog 2.
 */
package com.evvimex.ojokolokolo;

final class ShowTrackInfoTask implements Runnable
{
	final Audio485441 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio485441 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();
		owner.prepareTrackInfoFields();
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.refreshTrackInfoText();
		owner.showingTrackInfo=true;
		owner.showDialog(2);

	}
}
