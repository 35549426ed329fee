package mana.telugu.best.item.songs;

final class InfoReadyListener implements InfoListener {
    final Audio153361 owner;
    final AudioItem item;
    InfoReadyListener(Audio153361 activity, AudioItem audio) {

        owner = activity;
        item = audio;

    }

    /**
     * Closes dialog 3 and shows dialog 2. A null track blanks artist, album and year so nothing
     * carries over from an earlier item; all fields are set before the list refresh.
     */
    @Override
    public final void onInfo(TrackDetails track) {
        owner.removeDialog(3);
        owner.hideProgressIndicator();
        owner.trackInfoTitle = item.title;
        if(track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(2);
    }
}
