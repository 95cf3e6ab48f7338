/*
 * Holds a playlist header with its ordered tracks, and two ways to produce one. PlaylistStore
 * reads or writes the playlist as a single UTF-8 JSON object in an app-private file, and
 * PlaylistExpander builds it from parallel string arrays. Both keep a volatile state that another
 * thread may set to CANCELLED, and their loops test it between steps so work stops early and
 * yields no playlist.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes one as a JSON object in the app's
 * private files; PlaylistExpander builds one from the app's string arrays.
 */
public class Playlist {

    /**
     * Immutable; a playlist copied from a store shares these same Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track (String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * id and name are fixed at construction; the four fields below are filled in afterwards by the
     * store or the expander and may stay null.
     */
    public final String id;
    public final String name;
    public String title;
    public String imagePath;
    public String description;
    public String source;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist (String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist (PlaylistStore store, Context context) {
        // store.playlist is null until load() ends FINISHED or the store was built with a
        // playlist, so this needs such a store; the track list itself is copied, not shared.
        this(store.playlist.id, store.playlist.name);
        title = store.playlist.title;
        imagePath = store.playlist.imagePath;
        description = store.playlist.description;
        source = store.playlist.source;
        tracks.addAll(store.playlist.tracks);
    }

    public static class PlaylistStore {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        // Set to CANCELLED from the main thread while load() runs on the worker thread.
        volatile LoaderState state = LoaderState.PENDING;

        // When the stored playlist was written, in milliseconds since the epoch.
        long timestamp;

        /**
         * Null in a store made with the no-argument constructor until a load finishes; save()
         * needs it set.
         */
        private Playlist playlist;

        public PlaylistStore () {
        }

        public PlaylistStore (Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled () {
            return LoaderState.CANCELLED == state;
        }

        /**
         * Ends FAILED on content that is not a stored playlist; a missing file throws
         * FileNotFoundException.
         */
        void load (Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;

            StringBuilder text = new StringBuilder();
            // openFileInput() throws FileNotFoundException for a missing file; try-with-resources
            // closes the reader even on cancel or error.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                // read() returns -1 at end of input, ending the loop; cancellation is tested
                // before each read, so at most the chunk being read still finishes.
                while (! isCancelled() && (count = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, count);
                }
            }

            // A cancelled load skips parsing, leaves state CANCELLED and keeps the previous
            // playlist and timestamp.
            if (! isCancelled()) {
                try {
                    JSONObject json = new JSONObject(text.toString());
                    // getString, getJSONArray and getLong throw JSONException on a missing key, so
                    // id, tracks, each track's file and timestamp are required, while the rest
                    // fall back to null. Example: the text {} fails on id and ends FAILED.
                    Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                    loaded.title = json.optString("title", null);
                    loaded.imagePath = json.optString("imagePath", null);
                    loaded.description = json.optString("description", null);
                    loaded.source = json.optString("source", null);

                    JSONArray tracks = json.getJSONArray("tracks");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        loaded.tracks.add(new Track(track.getString("file"),
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("type", null)));
                    }
                    // timestamp and playlist change only after every field has parsed, so a
                    // failure leaves both as they were.
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoaderState.FINISHED;
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist with the time of writing.
         */
        void save (Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The stored timestamp is the moment of saving; PlaylistManager compares it with its
            // own clock to judge age.
            timestamp = System.currentTimeMillis();

            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // org.json drops a key whose value is null, so null fields are left out of the
                    // file and load() reads them back as null through optString.
                    tracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("type", track.type));
                }
                JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("title", playlist.title)
                    .put("imagePath", playlist.imagePath)
                    .put("description", playlist.description)
                    .put("source", playlist.source)
                    .put("tracks", tracks);

                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                // JSON errors end FAILED and leave as IOException, so callers need only one catch.
                state = LoaderState.FAILED;

                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with one track per file; the title, description and type of a track are
     * those at the file's index.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        // Set to CANCELLED from the main thread while build() runs on the worker thread.
        volatile ExpanderState state = ExpanderState.PENDING;

        private final String id;
        private final String name;
        String title;
        String imagePath;
        String description;
        String source;

        /**
         * Empty by default, so build() without setTracks() gives a playlist with no tracks and
         * never touches the null arrays below.
         */
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander (String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept, not copied. titles, descriptions and trackTypes each need at least
         * files.length entries, because build() reads them at the same index. Example: 3 files and
         * 2 titles throws at index 2.
         */
        public PlaylistExpander setTracks (String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;

            return this;
        }

        /**
         * @return the playlist, or null once cancelled
         */
        public Playlist build () {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;

            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.imagePath = imagePath;
            playlist.description = description;
            playlist.source = source;

            // Cancellation is tested before each track, so a cancel during the build stops within
            // one track and the partial playlist is dropped below.
            for (int i = 0; i < files.length && ! isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.FINISHED;

            return playlist;
        }

        public void cancel () {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled () {
            return ExpanderState.CANCELLED == state;
        }
    }
}
