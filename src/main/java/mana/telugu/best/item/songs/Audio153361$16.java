package mana.telugu.best.item.songs;

final class TrackInfoCallback implements TrackInfoTask.Listener {
	final Audio153361 owner;
	final AudioItem item;
	TrackInfoCallback(Audio153361 activity, AudioItem audio) {

		owner = activity;
		item = audio;

	}
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message in lastBad7Html; other errors are ignored.
		switch(errorCode) {
			case -3:
			case -1:
				owner.lastBad7Html = errorMessage;
				break;
		}
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
}
