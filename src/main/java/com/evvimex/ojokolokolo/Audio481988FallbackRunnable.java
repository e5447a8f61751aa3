package com.evvimex.ojokolokolo;

final class Audio481988FallbackRunnable implements Runnable {

	final Audio481988 this$0;
	final AudioItem val$item;


	Audio481988FallbackRunnable(Audio481988 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description. Every lookup field is blanked so
		// nothing from an earlier item lingers.
		this$0.removeDialog(3);
		Audio481988.access$5300(this$0);
		Audio481988.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio481988.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
