/*
 * Shows dialog 2 for an item with no track details. Title, artist, album and extra are blank; only
 * the item's URL and description are filled in.
 */
package com.evrelor.ib;

final
class Audio590352$18 implements Runnable {

	final
	Audio590352 audio;

	final
	AudioItem item;

	Audio590352$18(Audio590352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item; }

	@Override
	public
	final
	void run() {

		this.audio.removeDialog (3);
		this.audio
				.resetTrackInfo ();

		// Unlike the track-info callback, this dismisses before the fields are set rather than
		// after the views are refreshed.
		this.audio
				.dismissTrackInfo ();
		this.audio.infoUrl = this.item.url;

		// no track info, so show the dialog with empty values

		this.audio.infoTitle = "";
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";

		this.audio.infoExtra = "";
		this.audio.infoDescription = this.item.description;

		this.audio
				.updateTrackInfoViews ();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog (2); } }
