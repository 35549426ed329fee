package mana.telugu.best.item.songs;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio153361 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio153361 activity, AudioItem audio) {
		owner = activity;
		item = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideProgressIndicator();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;       //Fall back to whatever information we already have for this item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
