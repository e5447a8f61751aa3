/*
 * Passes fetched Shoutcast metadata straight to the owner's showTrackInfo for this item. On error,
 * the message is kept in owner.lastBadHtml only for return codes -3 and -1; other codes are
 * ignored and nothing is shown.
 */
package com.evvimex.ojokolokolo;

final class TrackInfoMetadataListener implements MetadataFetcher.ResultListener
{
	final Audio485441 owner;
	final AudioItem item;
	
	TrackInfoMetadataListener(Audio485441 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata retData)
	{
		owner.showTrackInfo(item, retData);
	}

	@Override
	public final void onError(String msg, int retValue) 
	{
		switch (retValue)
		{
		case -3:
			owner.lastBadHtml = msg;
			break;
		case -1:
			owner.lastBadHtml = msg;
			break;
		default:
			break;			
		}
	}
}
