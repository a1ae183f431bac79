package com.evrelor.ib;

final class Audio590354$17 implements TrackInfoCallback {
	final Audio590354 this$0;

	final AudioItem item;

	Audio590354$17(Audio590354 audio590354, AudioItem audioitem) {
		this$0 = audio590354;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings so
		// no earlier track's values remain.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.dismissTrackInfo();
		this$0.showDialog(2);
	}
}
