/*
 * Opens dialog 2 after removing dialog 3, clearing earlier track info and keeping only the item's
 * title and description, with artist, album, year and shoutcast left empty.
 */
package com.evrelor.ib;

final class Audio590358$18 implements Runnable {
	final Audio590358 audio;

	final AudioItem item;

	Audio590358$18(Audio590358 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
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
		audio.showDialog(2);
	}
}
