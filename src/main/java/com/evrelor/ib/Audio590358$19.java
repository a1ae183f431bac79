package com.evrelor.ib;

import android.widget.Toast;

final class Audio590358$19 implements Runnable {
	final Audio590358 this$0;

	Audio590358$19(Audio590358 audio590358) {
		this$0 = audio590358;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before reporting the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
