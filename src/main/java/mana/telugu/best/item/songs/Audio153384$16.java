package mana.telugu.best.item.songs;

/**
 * Track-info callback bound to one AudioItem.
 */
final class Audio153384$16
  implements TrackInfoTask.Listener
{
  final Audio153384 this$0;
  final AudioItem item;

  Audio153384$16(Audio153384 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onPopulateTrackInfo(String html, int status)
  {
    // Only statuses -3 and -1 keep the HTML, in lastBadHtml; every other status ignores it.
    switch (status)
    {
    case -3:
    case -1:
      this$0.lastBadHtml = html;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onTrackInfoResponse(TrackInfo trackInfo)
  {
    this$0.trackInfoResponse(item, trackInfo);
  }
}
