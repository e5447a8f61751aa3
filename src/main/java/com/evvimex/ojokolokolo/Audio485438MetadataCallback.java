package com.evvimex.ojokolokolo;

final class Audio485438MetadataCallback
			implements HtmlFetcher.Listener {
		final Audio485438 this$0;
		final AudioItem val$track;

	Audio485438MetadataCallback(Audio485438 audio, AudioItem track)
				{
					this$0 = audio;
					val$track = track;
				}

		@Override
		public final void onResult(HtmlResult result)
		{
			// Hands the fetched result to the outer activity together with the captured track.
			Audio485438.access$3300(this$0, val$track, result);
		}

		@Override
		public final void onError(String s, int i)
		{
			// Keep the received text only for the error codes -3 and -1.
			if (i == -3 || i == -1)
			{
				// Other error codes keep the previously stored text.
				this$0.lastBadHtml = s;
			}
		}
}
