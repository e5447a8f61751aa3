/*
 * Passes fetched metadata, together with its item, to the owner's showTrackInfo. On an error it
 * keeps the raw text on the owner, but only for codes -3 and -1.
 */
package com.evvimex.ojokolokolo;

final class Audio481990MetadataCallback implements TrackInfoFetcher.Listener
{
	final Audio481990 owner;
	final AudioItem audioItem;

	Audio481990MetadataCallback(Audio481990 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata info)
	{
		owner.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}
}
