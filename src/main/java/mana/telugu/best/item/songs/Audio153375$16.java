package mana.telugu.best.item.songs;

/**
 * Track-info callback for one item. Errors -3 and -1 store the URL in lastFailedUrl; any other
 * code is ignored.
 */
final class Audio153375$16 implements TrackInfoTask.Listener {

	final Audio153375 audio;
	final AudioItem item;

	Audio153375$16(Audio153375 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int error) {
		// Only these error codes remember the failed URL
		switch (error) {
			case -3:
			case -1:
				this.audio.lastFailedUrl = url;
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
