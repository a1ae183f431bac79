/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.evrelor.ib;

import android.widget.Toast;

final
class Audio590352$19 implements Runnable {

	final
	Audio590352 audio;

	Audio590352$19(Audio590352 audio) {
		this.audio = audio; }

	@Override
	public
	final
	void run() {

		this.audio.removeDialog (3);

		Toast
				.makeText (this.audio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
				.show();

	} }
