package com.peltavik.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589015314_5e1156a43d$19
  implements Runnable
{
  final Audioplayer_1589015314_5e1156a43d this$0;

  Audioplayer_1589015314_5e1156a43d$19(Audioplayer_1589015314_5e1156a43d activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG; dialog 3 is closed first so it does not stay open behind
    // the message.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
