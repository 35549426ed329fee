package mana.telugu.best.item.songs;

/**
 * Fills the info fields and opens dialog 2 even when details is null. In that case artist, album
 * and year become empty strings.
 */
final class Audio153375$17 implements InfoListener {

	final Audio153375 audio;
	final AudioItem item;

	Audio153375$17(Audio153375 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails details) {
		this.audio.removeDialog(3);
		this.audio.hideRefreshProgress();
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
		// The shoutcast field is not filled on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoDisplay();
		this.audio.showingTrackInfo = true;
		this.audio.clearTrackInfoState();
		this.audio.showDialog(2);
	}
}
