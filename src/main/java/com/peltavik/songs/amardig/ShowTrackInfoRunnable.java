/*
 * Does the same as DialogCallbackImpl.onTrackInfo when no track info arrives: title and url come
 * from the item, the other track fields are blanked, and then dialog 2 is shown.
 */
package com.peltavik.songs.amardig;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1589015828_8a932f1f57 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1589015828_8a932f1f57 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelHandler();
    owner.trackTitle = item.title;
    owner.trackDescription = "";
    owner.trackAlbum = "";
    owner.trackArtist = "";
    owner.trackComment = "";
    owner.trackUrl = item.url;
    owner.updateTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.showEmailWarningDialogIfEmailAddressEmpty();
    owner.showDialog(2
    );
  }
}
