package com.evvimex.ojokolokolo;

final class Audio485438TrackInfoCallback
			implements TrackInfoListener {
		final Audio485438 this$0;
		final AudioItem val$track;

	Audio485438TrackInfoCallback(Audio485438 audio, AudioItem track)
				{
					this$0 = audio;
					val$track = track;
				}

		@Override
		public final void onTrackInfoLoaded(TrackInfo info)
		{
			// Dialog 3 is removed first, and dialog 2 is shown last, once every field is set.
			this$0.removeDialog(3);
			Audio485438.access$5300(this$0);
			this$0.trackInfoTitle = val$track.title;
			if (info != null)
			{
				this$0.trackInfoArtist = info.artist;
				this$0.trackInfoAlbum = info.album;
				this$0.trackInfoYear = info.year;
			} else
			{
				// Blank values keep details from a previous track out of the dialog.
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			// Always cleared, whether or not info was loaded.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$track.description;
			Audio485438.access$5100(this$0);
			this$0.showingTrackInfo = true;
			Audio485438.access$5500(this$0);
			this$0.showDialog(2);
		}
}
