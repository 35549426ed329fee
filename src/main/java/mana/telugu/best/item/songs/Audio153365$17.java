package mana.telugu.best.item.songs;

/**
 * Opens dialog 2 for the item whether or not details arrived. A null result blanks artist, album
 * and year so no values from an earlier track remain.
 */
final class Audio153365$17 implements InfoListener {

	final Audio153365 audio;
	final AudioItem item;

	Audio153365$17(Audio153365 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails details) {
		this.audio.removeDialog(3);
		this.audio.hideRefreshSpinner();
		this.audio.trackInfoTitle = this.item.title;
		if (details != null) {
			this.audio.trackInfoArtist = details.artist;
			this.audio.trackInfoAlbum = details.album;
			this.audio.trackInfoYear = details.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// This path never fills the shoutcast field, so it is always blank here.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoDisplay();
		this.audio.showingTrackInfo = true;
		this.audio.clearTrackInfoState();
		this.audio.showDialog(2);
	}
}
