package mana.telugu.best.item.songs;

final class Audio153384$18
  implements Runnable
{
  final Audio153384 this$0;
  final AudioItem item;

  Audio153384$18(Audio153384 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  /**
   * Fallback with no tag data: only the title and description come from the item, and the other
   * fields are blanked before dialog 2 is shown.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.updateTrackInfoDialogPages();
    this$0.resetTrackInfoAccess();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.setTrackInfoStrings();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
