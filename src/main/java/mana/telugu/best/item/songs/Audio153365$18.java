package mana.telugu.best.item.songs;

/**
 * Opens dialog 2 using only the item's title and description. Every other field is set to an empty
 * string.
 */
final class Audio153365$18 implements Runnable {

	final Audio153365 audio;
	final AudioItem item;

	Audio153365$18(Audio153365 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideRefreshSpinner();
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
