package com.evvimex.ojokolokolo;

final class Audio481988TrackInfoCallback implements TrackInfoTask.TrackInfoListener {

	final Audio481988 this$0;
	final AudioItem val$item;


	Audio481988TrackInfoCallback(Audio481988 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The old dialog is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio481988.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = android.text.TextUtils.join(", ", trackInfo.artist);
			this$0.trackInfoAlbum = android.text.TextUtils.join(", ", trackInfo.album);
			this$0.trackInfoYear = android.text.TextUtils.join(", ", trackInfo.year);
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio481988.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio481988.access$5500(this$0);
		this$0.showDialog(2);
	}
}
