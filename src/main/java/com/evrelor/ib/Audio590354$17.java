package com.evrelor.ib;

final class Audio590354$17 implements TrackInfoCallback {
	final Audio590354 audio;

	final AudioItem item;

	Audio590354$17(Audio590354 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio590354.DIALOG_PROGRESS);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the track info dialog, with artist, album and year set to empty
		// strings so no earlier track's values remain.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.dismissTrackInfo();
		audio.showDialog(Audio590354.DIALOG_TRACK_INFO);
	}
}
