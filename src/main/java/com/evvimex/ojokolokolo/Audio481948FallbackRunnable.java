package com.evvimex.ojokolokolo;

final class Audio481948FallbackRunnable implements Runnable {
	final Audio481948 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio481948FallbackRunnable(Audio481948 audio481948, AudioItem audioItem) {
		this.this$0 = audio481948;
		this.val$a = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows the dialog with only the item's title and description, leaving every
		// other field blank.
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTask();
		this.this$0.updateClientAsync();
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.dowTrackInfoDialog();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
