package com.evrelor.ib;

import android.widget.Toast;

final class Audio590354$19 implements Runnable {
	final Audio590354 this$0;

	Audio590354$19(Audio590354 audio590354) {
		this$0 = audio590354;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before reporting the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
