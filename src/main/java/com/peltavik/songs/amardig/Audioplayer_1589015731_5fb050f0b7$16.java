/*
 * Forwards a data-source result to the owner's onAudioItemLoaded, paired with the audio item
 * captured at construction. On error it stores the message in the owner's lastErrorInfo only for
 * the two error types tested below.
 */
package com.peltavik.songs.amardig;

final class Audioplayer_1589015731_5fb050f0b7$16
    implements AudioPlayerDataSource.AudioItemCallback
{
    final Audioplayer_1589015731_5fb050f0b7 outer;
    final AudioItem audioItem;

    Audioplayer_1589015731_5fb050f0b7$16(Audioplayer_1589015731_5fb050f0b7 owner, AudioItem audioItem)
    {
        super();
        outer = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioItemResult airesult)
    {
        outer.onAudioItemLoaded(audioItem, airesult);
    }

    @Override
    public final void onError(String additionalInfo, int audioPlayerDataSourceErrorType)
    {
        // Any other error type is dropped: the owner is not called and lastErrorInfo is unchanged.
        if (audioPlayerDataSourceErrorType == 0xFFFFFFFD || audioPlayerDataSourceErrorType == -1)
        {
            outer.lastErrorInfo = additionalInfo;
        }
    }
}
