package mana.telugu.best.item.songs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio153361 owner;
	TrackInfoErrorRunnable(Audio153361 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
