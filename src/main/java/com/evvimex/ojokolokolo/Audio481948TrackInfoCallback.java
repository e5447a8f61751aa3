package com.evvimex.ojokolokolo;

final class Audio481948TrackInfoCallback implements TrackInfoTask.TrackInfoListener {
	final Audio481948 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio481948TrackInfoCallback(Audio481948 audio481948, AudioItem audioItem) {
		this.this$0 = audio481948;
		this.val$a = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog and its task are cleared before the result dialog is built.
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTask();
		this.this$0.trackInfoTitle = this.val$a.title;
		// A null trackInfo leaves the artist, album and year empty rather than null; the title and
		// description always come from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = android.text.TextUtils.join(", ", trackInfo.artist);
			this.this$0.trackInfoAlbum = android.text.TextUtils.join(", ", trackInfo.album);
			this.this$0.trackInfoYear = android.text.TextUtils.join(", ", trackInfo.year);
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.dowTrackInfoDialog();
		// The flag is set before updateClientAsync so clients see the dialog as showing.
		this.this$0.showingTrackInfo = true;
		this.this$0.updateClientAsync();
		this.this$0.showDialog(2);
	}
}
