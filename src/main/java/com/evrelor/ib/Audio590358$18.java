package com.evrelor.ib;

final class Audio590358$18 implements Runnable {
	final Audio590358 this$0;

	final AudioItem item;

	Audio590358$18(Audio590358 audio590358, AudioItem audioitem) {
		this$0 = audio590358;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Opens dialog 2 with only the item's title and description filled in; every other info
		// field is set to empty.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.dismissTrackInfo();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
