package com.evrelor.ib;

final class Audio590354$16 implements TrackLoader.Callback {
	final Audio590354 audio;

	final AudioItem item;

	Audio590354$16(Audio590354 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(MetadataInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onPathResult(String url, int code) {
		// Codes CONNECTION_FAILED and NOT_A_STATUS_LINE both record the url in lastBadHtml; any other
		// code leaves it unchanged.
		switch (code) {
		case StreamMetadataTask.CONNECTION_FAILED:
			audio.lastBadHtml = url;
			break;

		case StreamMetadataTask.NOT_A_STATUS_LINE:
			audio.lastBadHtml = url;
			break;
		}
	}
}
