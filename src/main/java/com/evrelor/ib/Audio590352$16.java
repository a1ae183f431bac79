package com.evrelor.ib;

final
class Audio590352$16 implements TrackLoader.Callback {

	final
	Audio590352 audio;

	final
	AudioItem item;

	Audio590352$16(Audio590352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item; }

	@Override
	public
	final
	void onTrackDetails(MetadataInfo info) {
		this.audio
				.showTrackInfo(this.item, info); }

	@Override
	public
	final
	void onPathResult(String url, int code) {
		// Only CONNECTION_FAILED and NOT_A_STATUS_LINE record the URL in errorUrl. Any other
		// status is ignored.
		switch (code) {
			case StreamMetadataTask.CONNECTION_FAILED:
			case StreamMetadataTask.NOT_A_STATUS_LINE:
				this.audio.errorUrl = url; } } }
