/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.evrelor.ib;

import android.widget.Toast;

final class Audio590358$19 implements Runnable {
	final Audio590358 audio;

	Audio590358$19(Audio590358 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
