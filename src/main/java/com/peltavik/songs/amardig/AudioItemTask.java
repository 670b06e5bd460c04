/*
 * Reads the artist, album and genre tags of one track on a background thread and hands back an
 * AudioItemResult on the UI thread. It reads the local cached file when the cache controller has
 * the uri, and otherwise the address itself. A runtime failure is turned into a failed result, and
 * its message is kept for onPostExecute. There, onError is called first when a message was kept,
 * and onResult is always called.
 */
package com.peltavik.songs.amardig;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Looks a track up in the background: its cached file when the cache has one, else its address,
 * read for artist, album and genre.
 */
public class AudioItemTask extends AsyncTask<Void, Void, AudioItemResult> {

    /**
     * Both methods run on the UI thread, in the order onError then onResult, and onError only when
     * the lookup failed.
     */
    public interface AudioItemCallback {
        void onResult(AudioItemResult result);

        void onError(String errorMessage, int errorCode);
    }

    /** The item's file or address could not be read. */
    public static final int ERROR_UNREADABLE = -1;

    private final CacheController cache;
    private final String uri;
    private final AudioItemCallback callback;
    /**
     * Written only in the failure branch of doInBackground and read in onPostExecute; a non-null
     * value is what triggers onError.
     */
    private String errorMessage;

    public AudioItemTask(CacheController cache, String uri, AudioItemCallback callback) {
        this.cache = cache;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    protected AudioItemResult doInBackground(Void... none) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A null cache is allowed and means the address is always read.
            if (cache != null && cache.hasItem(uri))
                retriever.setDataSource(cache.getItemPath(uri));
            else
                retriever.setDataSource(uri, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Only when none of the three tags exists does the result carry no track info; this is
            // still not a failure.
            if (artist == null && album == null && genre == null)
                return new AudioItemResult(null, false);
            return new AudioItemResult(new TrackInfo(artist, album, genre), false);
        } catch (RuntimeException e) {
            // setDataSource and extractMetadata report bad sources as runtime exceptions, so the
            // uri and message are kept for the error callback.
            errorMessage = uri + ": " + e.getMessage();
            return new AudioItemResult(null, true);
        } finally {
            try {
                // release runs on every path, including after a failure. The catch is there
                // because release may be declared to throw IOException.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItemResult result) {
        // The error is reported before the result, so a handler of onResult can already see the
        // stored message.
        if (errorMessage != null)
            callback.onError(errorMessage, ERROR_UNREADABLE);
        callback.onResult(result);
    }
}
