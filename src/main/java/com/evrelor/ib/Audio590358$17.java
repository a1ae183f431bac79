/*
 * Fills the activity's track info fields from a lookup result and opens dialog 2 after removing
 * dialog 3. A null result still shows the dialog, with artist, album and year set to empty strings
 * so no earlier track's values remain.
 */
package com.evrelor.ib;

final class Audio590358$17 implements TrackInfoCallback {
	final Audio590358 audio;

	final AudioItem item;

	Audio590358$17(Audio590358 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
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
		audio.showDialog(2);
	}
}
