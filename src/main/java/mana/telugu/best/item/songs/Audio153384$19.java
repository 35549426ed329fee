package mana.telugu.best.item.songs;

import android.widget.Toast;

final class Audio153384$19
  implements Runnable
{
  final Audio153384 this$0;

  Audio153384$19(Audio153384 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
