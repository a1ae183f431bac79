package com.evrelor.ib;

import android.widget.Toast;

final class Audio590354$19 implements Runnable {
	final Audio590354 audio;

	Audio590354$19(Audio590354 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes the progress dialog before reporting the failure with a long toast.
		audio.removeDialog(Audio590354.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
