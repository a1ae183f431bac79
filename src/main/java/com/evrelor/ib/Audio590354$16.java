package com.evrelor.ib;

final class Audio590354$16 implements TrackLoader.Callback {
	final Audio590354 this$0;

	final AudioItem item;

	Audio590354$16(Audio590354 audio590354, AudioItem audioitem) {
		this$0 = audio590354;
		item = audioitem;
	}

	@Override
	public final void onTrackDetails(MetadataInfo loadresult) {
		this$0.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onPathResult(String path, int resultcode) {
		// Result codes -3 and -1 both record the path in lastBadHtml; any other code leaves it
		// unchanged.
		switch (resultcode) {
		case -3:
			this$0.lastBadHtml = path;
			break;

		case -1:
			this$0.lastBadHtml = path;
			break;
		}
	}
}
