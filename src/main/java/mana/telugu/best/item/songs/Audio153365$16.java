package mana.telugu.best.item.songs;

/**
 * Callback for one item's track-info request. Only errors -3 and -1 record the URL; a result goes
 * to showTrackInfo for this item.
 */
final class Audio153365$16 implements TrackInfoTask.Listener {

	final Audio153365 audio;
	final AudioItem item;

	Audio153365$16(Audio153365 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int error) {
		// Only these error codes remember the failed URL
		switch (error) {
			case -3:
			case -1:
				this.audio.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}
}
