package com.peltavik.songs.amardig;

/**
 * One track of a playlist: its file (an address relative to the song server's base URL), title,
 * description and type.
 */
public class AudioItem {
    /**
     * The activity appends this to the song_server_url string, as it stands, to form the track's
     * uri.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
