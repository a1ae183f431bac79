package com.evrelor.ib;

final class Audio590358$16 implements TrackLoader.Callback {
	final Audio590358 this$0;

	final AudioItem item;

	Audio590358$16(Audio590358 audio590358, AudioItem audioitem) {
		this$0 = audio590358;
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
