package com.peltavik.songs.amardig;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. {@link PlaylistLoader} keeps it in a file of the app's private
 * storage, {@link PlaylistExpander} builds its tracks from arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String date;
    public String type;
    public String title;
    public String shortTitle;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from a private file, or saves one to it, as JSON.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, STARTED, RUNNING, STOPPED, DONE, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;

        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved under the filename. A cancelled load stops and leaves no
         * playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file can't be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.STARTED;
            try (FileInputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                JSONObject json = new JSONObject(readText(in));
                if (!advance(LoaderState.RUNNING))
                    return;
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
                p.date = json.optString("date", null);
                p.type = json.optString("type", null);
                p.title = json.optString("title", null);
                p.shortTitle = json.optString("shortTitle", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject t = tracks.getJSONObject(i);
                    p.tracks.add(new AudioItem(t.optString("file", null), t.optString("title", null),
                            t.optString("description", null), t.optString("type", null)));
                }
                if (advance(LoaderState.DONE))
                    playlist = p;
            } catch (JSONException e) {
                advance(LoaderState.STOPPED);
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                advance(LoaderState.STOPPED);
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist under the filename, replacing any earlier one. */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("date", playlist.date);
                json.put("type", playlist.type);
                json.put("title", playlist.title);
                json.put("shortTitle", playlist.shortTitle);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject t = new JSONObject();
                    t.put("file", item.file);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("type", item.type);
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
        }

        /* Moves on to the next state unless cancelled meanwhile. */
        private boolean advance(LoaderState next) {
            if (state == LoaderState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isStopped() {
            return state == LoaderState.STOPPED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays, one track per index.
     */
    public static class PlaylistExpander {
        public String date;
        public String type;
        public String title;
        public String shortTitle;

        private final String id;
        private final String name;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            state = PlaylistLoader.LoaderState.STARTED;
            Playlist p = new Playlist(id, name);
            p.date = date;
            p.type = type;
            p.title = title;
            p.shortTitle = shortTitle;
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                p.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.DONE;
                    playlist = p;
                }
            }
            return this;
        }

        /** The expanded playlist, or null when expanding has not finished. */
        public Playlist getPlaylist() {
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
