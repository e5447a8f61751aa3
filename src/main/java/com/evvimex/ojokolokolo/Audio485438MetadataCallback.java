/*
 * Forwards a fetched HtmlResult to Audio485438.showFetchedTrackInfo together with the owner and
 * the track field. The error path never opens a dialog; it only may store text on the owner.
 */
package com.evvimex.ojokolokolo;

final class Audio485438MetadataCallback
			implements HtmlFetcher.Listener {
		final Audio485438 owner;
		final AudioItem track;

	Audio485438MetadataCallback(Audio485438 audio, AudioItem track)
				{
					owner = audio;
					track = track;
				}

		@Override
		public final void onResult(HtmlResult result)
		{
			Audio485438.showFetchedTrackInfo(owner, track, result);
		}

		@Override
		public final void onError(String s, int i)
		{
			// Keep the received text only for the error codes -3 and -1.
			if (i == -3 || i == -1)
			{
				owner.lastBadHtml = s;
			}
		}
}
