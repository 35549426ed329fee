package mana.telugu.best.item.songs;

final class Audio153384$17
  implements InfoListener
{
  final Audio153384 this$0;
  final AudioItem item;

  Audio153384$17(Audio153384 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackTags trackInfo)
  {
    this$0.removeDialog(3);
    this$0.updateTrackInfoDialogPages();
    this$0.trackInfoTitle = item.title;
    // Null tags leave artist, album and year as empty strings, so setTrackInfoStrings never gets
    // null for them.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    // All fields are filled before showDialog(2), so the dialog is built from this track's values.
    this$0.setTrackInfoStrings();
    this$0.showingTrackInfo = true;
    this$0.resetTrackInfoAccess();
    this$0.showDialog(2);
  }
}
