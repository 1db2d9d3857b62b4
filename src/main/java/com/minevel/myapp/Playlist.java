/*
 * Holds a playlist's describing fields and its tracks, with two helpers that fill one.
 * PlaylistLoader reads a JSON file from the app's private files into a new Playlist, or writes a
 * given Playlist back under the same keys, so a saved file loads again into the same fields.
 * PlaylistExpander builds a Playlist in memory from parallel arrays and copies its other
 * describing fields in only when built. Both keep their progress in a volatile state of the
 * loader's enum, which can be set to CANCELLED from outside to stop the work between tracks.
 */
package com.minevel.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and what describes it
 */
public class Playlist {
    String id;
    String title;
    String description;
    String author;
    String iconPath;
    String category;
    /**
     * Final and created with the playlist, so loaders and expanders add to this list and never
     * replace it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Loads a playlist from a file of the app's files folder, or saves one there, as JSON
     */
    public static class PlaylistLoader {
        enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile, so a CANCELLED set on another thread is seen by a running load between tracks.
         */
        volatile State state = State.PENDING;
        /**
         * When the loaded file was saved
         */
        long lastModifiedMillis;
        /**
         * Set by the constructor for saving, replaced by each load, and set to null when the JSON
         * cannot be parsed.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist. A file that holds no playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps its CANCELLED state.
            if (isCancelled())
                return;
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            // Sized from the file's length, so readFully must fill the whole array, and throws
            // EOFException if the file turns out shorter.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            // Recorded before parsing, so it is set even when the JSON then fails.
            lastModifiedMillis = file.lastModified();
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                playlist = new Playlist();
                // getString and getJSONArray throw JSONException for a missing key, so a file
                // without id or tracks fails, while the other fields fall back to null.
                playlist.id = json.getString("id");
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.iconPath = json.optString("iconPath", null);
                playlist.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops adding tracks and leaves a partial playlist, which readPlaylist
                // still returns, with the state left CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.getString("fileName"),
                      track.optString("title", null), track.optString("description", null),
                      track.optString("trackType", null)));
                }
            } catch (JSONException e) {
                playlist = null;
                // A cancel that came during parsing is kept instead of being turned into FAILED.
                if (!isCancelled())
                    state = State.FAILED;
                return;
            }
            if (!isCancelled())
                state = State.FINISHED;
        }

        /**
         * @return The playlist that was loaded
         */
        Playlist readPlaylist(Context context) {
            // Null before any load and after a parse failure; for a loader built to save, the
            // playlist given to the constructor.
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor, and writes it under the keys load reads;
         * JSONObject.put leaves out keys whose value is null, so optional fields come back as null
         * on load.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                      .put("fileName", item.fileName)
                      .put("title", item.title)
                      .put("description", item.description)
                      .put("trackType", item.trackType));
                }
                json.put("id", playlist.id)
                  .put("title", playlist.title)
                  .put("description", playlist.description)
                  .put("author", playlist.author)
                  .put("iconPath", playlist.iconPath)
                  .put("category", playlist.category)
                  .put("tracks", tracks);
            } catch (JSONException e) {
                // Marks the failure first, then turns the JSON error into the IOException callers
                // already handle.
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Builds a playlist of the given id and title with tracks from parallel arrays
     */
    public static class PlaylistExpander {
        String description;
        String author;
        String iconPath;
        String category;
        private final Playlist playlist = new Playlist();
        /**
         * Shares the loader's states, but only PENDING, RUNNING, FINISHED and CANCELLED are ever
         * set here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /**
         * id and title go into the playlist at once, while the other describing fields wait in
         * this expander until build.
         */
        PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and type of the same index
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING, so a later call never undoes a cancel or a
            // finish.
            if (isPending())
                state = PlaylistLoader.State.RUNNING;
            // titles, descriptions and trackTypes need at least files.length entries; with 3 files
            // and 2 titles, two tracks are added and then index 2 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return The playlist, or null once cancelled
         */
        Playlist build() {
            // Once cancelled, no playlist is given out, even if tracks were already added.
            if (isCancelled())
                return null;
            state = PlaylistLoader.State.FINISHED;
            // Copied on every build, so fields changed after one build show up in the next; each
            // build returns the same Playlist instance.
            playlist.description = description;
            playlist.author = author;
            playlist.iconPath = iconPath;
            playlist.category = category;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
