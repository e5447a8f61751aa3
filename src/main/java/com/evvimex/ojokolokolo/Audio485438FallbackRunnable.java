package com.evvimex.ojokolokolo;

final class Audio485438FallbackRunnable
			implements Runnable {
		final Audio485438 this$0;
		final AudioItem val$track;

	Audio485438FallbackRunnable(Audio485438 audio, AudioItem track)
				{
					this$0 = audio;
					val$track = track;
				}

		@Override
		public final void run()
		{
			// The fallback when no track information is available. It shows only the track's own
			// title and description.
			this$0.removeDialog(3);
			Audio485438.access$5300(this$0);
			Audio485438.access$5500(this$0);
			this$0.trackInfoTitle = val$track.title;
			// Cleared so values from an earlier track do not appear in dialog 2.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$track.description;
			Audio485438.access$5100(this$0);
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
}
