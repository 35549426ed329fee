package mana.telugu.best.item.songs;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast saying no track info was found.
 */
final class Audio153375$19 implements Runnable {

	final Audio153375 audio;

	Audio153375$19(Audio153375 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
