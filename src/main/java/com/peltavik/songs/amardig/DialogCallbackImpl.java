/*
 * On receiving track info, this removes dialog 3, cancels the owner's handler and fills the
 * owner's track fields from the item and the info, then runs the email check and shows dialog 2. A
 * null info blanks artist, album and description, and the comment field is cleared in every case.
 */
package com.peltavik.songs.amardig;

final class DialogCallbackImpl
  implements DialogCallback
{
  final Audioplayer_1589015828_8a932f1f57 owner;
  final AudioItem item;

  DialogCallbackImpl(Audioplayer_1589015828_8a932f1f57 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.cancelHandler();
    owner.trackTitle = item.title;
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackDescription = trackInfo.description;
    }
    else {
      owner.trackDescription = "";
      owner.trackAlbum = "";
      owner.trackArtist = "";
    }
    owner.trackComment = "";
    owner.trackUrl = item.url;
    owner.updateTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.showEmailWarningDialogIfEmailAddressEmpty();
    owner.showDialog(2);
  }
}
