/*
 * Handles arriving track details for an item. It removes dialog 3 and fills the activity's info
 * fields from the track info, or blanks title, artist and album when it is null. URL and
 * description come from the item; the views are refreshed, the activity is marked as showing track
 * info, and dialog 2 is shown.
 */
package com.evrelor.ib;

final
class Audio590352$17 implements TrackInfoCallback {

	final
	Audio590352 audio;

	final
	AudioItem item;

	Audio590352$17
			(Audio590352 audio, AudioItem item) {

		this.audio = audio;
		this.item = item; }

	@Override
	public
	final
	void onTrackInfo(TrackInfo trackInfo) {

		this.audio.removeDialog (3);
		this.audio
				.resetTrackInfo ();

		this.audio.infoUrl = this.item.url;

		if (trackInfo != null) {

			this.audio.infoTitle = trackInfo.title;
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album; }

		else {

			// no track info, so clear its values

			this.audio.infoTitle = "";
			this.audio.infoArtist = "";
			this.audio.infoAlbum = ""; }

		// The extra text is cleared whether or not track info arrived.
		this.audio.infoExtra = "";
		this.audio.infoDescription = this.item.description;

		this.audio
				.updateTrackInfoViews ();
		this.audio.showingTrackInfo = true;

		this.audio
				.dismissTrackInfo ();
		this.audio.showDialog (2); } }
