package mana.telugu.best.item.songs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class Audio153365$19 implements Runnable {

	final Audio153365 audio;

	Audio153365$19(Audio153365 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
