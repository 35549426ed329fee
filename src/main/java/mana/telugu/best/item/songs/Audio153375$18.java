package mana.telugu.best.item.songs;

/**
 * Shows dialog 2 with the item's title and description only, blanking all other info fields first.
 */
final class Audio153375$18 implements Runnable {

	final Audio153375 audio;
	final AudioItem item;

	Audio153375$18(Audio153375 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
		this.audio.clearTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoDisplay();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
