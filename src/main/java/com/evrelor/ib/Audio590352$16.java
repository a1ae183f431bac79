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
	void onTrackDetails(MetadataInfo loadResult) {
		this.audio
				.showTrackInfo(this.item, loadResult); }

	@Override
	public
	final
	void onPathResult(String url, int loadResult) {
		// Only statuses -3 and -1 record the URL in errorUrl. Any other status is ignored.
		switch (loadResult) {
			case -3:
			case -1:
				this.audio.errorUrl = url; } } }
