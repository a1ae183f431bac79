/*
 * Shows the track info dialog for an item without track details: it closes the progress dialog,
 * clears earlier values, keeps only the item's title and description, and leaves artist, album,
 * year and shoutcast empty.
 */
package com.evrelor.ib;

final class Audio590354$18 implements Runnable {
	final Audio590354 audio;

	final AudioItem item;

	Audio590354$18(Audio590354 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio590354.DIALOG_PROGRESS);
		audio.resetTrackInfo();
		audio.dismissTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio590354.DIALOG_TRACK_INFO);
	}
}
