/*
 * Holds a playlist as public fields and moves it between memory and a private app file as a single
 * JSON line. PlaylistLoader reads or writes that file and records its progress in a state field
 * other threads may poll; PlaylistBuilder assembles a new playlist from caller-set fields and a
 * track list. Null strings and arrays are left out of the JSON on save and come back null on load,
 * so a round trip keeps them null.
 */
package com.drarivex.diamondplatnumzsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: per track its file (a URI), title, description and type.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    /**
     * files, titles, descriptions and trackTypes are read together by index, one entry per track.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /**
     * Grows by the track count each time PlaylistBuilder.setTracks runs.
     */
    public int lastTrackNo;
    public int[] trackNosOfArtwork;
    public int lastAlbumArtNo;
    public int flags;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from a file, or saves the one it is given, as one line of JSON.
     */
    public static class PlaylistLoader {
        public enum State { WAITING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so threads other than the one loading or saving can poll it.
         */
        public volatile State state = State.WAITING;
        /**
         * The loaded file's time of last modification, in milliseconds.
         */
        public long lastModified;
        /**
         * load replaces it only after every field has parsed, so a failed load keeps the earlier
         * playlist; it is null until a load succeeds or a playlist is given.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Requires id, title, lastTrackNo, lastAlbumArtNo and flags; a missing one throws
         * JSONException, which ends as FAILED and an IOException. The arrays and description are
         * optional.
         */
        public void load(Context context, String filename) throws IOException {
            start();
            try (InputStream in = context.openFileInput(filename)) {
                // Only the first line is read, which holds the whole object because save writes it
                // without line breaks.
                JSONObject object = new JSONObject(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine());
                Playlist loaded = new Playlist(object.getString("id"), object.getString("title"));
                // An absent description stays null instead of becoming text.
                loaded.description = object.optString("description", null);
                loaded.files = strings(object.optJSONArray("files"));
                loaded.titles = strings(object.optJSONArray("titles"));
                loaded.descriptions = strings(object.optJSONArray("descriptions"));
                loaded.trackTypes = strings(object.optJSONArray("trackTypes"));
                loaded.lastTrackNo = object.getInt("lastTrackNo");
                JSONArray artwork = object.optJSONArray("trackNosOfArtwork");
                if (artwork != null) {
                    loaded.trackNosOfArtwork = new int[artwork.length()];
                    for (int i = 0; i < artwork.length(); i++) {
                        loaded.trackNosOfArtwork[i] = artwork.getInt(i);
                    }
                }
                loaded.lastAlbumArtNo = object.getInt("lastAlbumArtNo");
                loaded.flags = object.getInt("flags");
                playlist = loaded;
                // Taken from the same private file openFileInput read, and only after parsing
                // succeeded.
                lastModified = context.getFileStreamPath(filename).lastModified();
                finish();
            } catch (JSONException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Returns the held instance itself, not a copy, or null if none was given or loaded.
         */
        public Playlist build(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject object = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("files", array(playlist.files))
                        .put("titles", array(playlist.titles))
                        .put("descriptions", array(playlist.descriptions))
                        .put("trackTypes", array(playlist.trackTypes))
                        .put("lastTrackNo", playlist.lastTrackNo)
                        .put("trackNosOfArtwork", playlist.trackNosOfArtwork == null ? null : new JSONArray(playlist.trackNosOfArtwork))
                        .put("lastAlbumArtNo", playlist.lastAlbumArtNo)
                        .put("flags", playlist.flags);
                // One line with no newline, matching load's readLine.
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * start changes only WAITING and finish only RUNNING, so a state a caller set directly on
         * the public field, such as CANCELLED, is left as it is.
         */
        private void start() {
            if (state == State.WAITING) {
                state = State.RUNNING;
            }
        }

        private void finish() {
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        public boolean isWaiting() {
            return state == State.WAITING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the id and title it is given, the fields the caller sets and the
     * tracks it is handed.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        public String description;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public int lastTrackNo;
        public int[] trackNosOfArtwork;
        public int lastAlbumArtNo;
        public int flags;
        /**
         * Uses the loader's states: setTracks moves it to RUNNING, build to FINISHED and cancel to
         * CANCELLED.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.WAITING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The tracks become these, numbered on from lastTrackNo.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files must not be null, since its length is read, and all four arrays are kept by
            // reference. For example, lastTrackNo 5 and three files give 8; a second call adds its
            // own length again while replacing the arrays.
            if (state == PlaylistLoader.State.WAITING) {
                state = PlaylistLoader.State.RUNNING;
            }
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            lastTrackNo += files.length;
            return this;
        }

        public Playlist build() {
            // Copies the array references, so the playlist and the builder share arrays, and later
            // changes made through either show in both.
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.lastTrackNo = lastTrackNo;
            playlist.trackNosOfArtwork = trackNosOfArtwork;
            playlist.lastAlbumArtNo = lastAlbumArtNo;
            playlist.flags = flags;
            // A cancelled builder stays CANCELLED, but build still returns the playlist.
            if (state != PlaylistLoader.State.CANCELLED) {
                state = PlaylistLoader.State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            // Sticks: no later setTracks or build moves the state away from CANCELLED.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isQueued() {
            return state == PlaylistLoader.State.WAITING;
        }

        public boolean isFinished() {
            return state == PlaylistLoader.State.FINISHED;
        }
    }

    private static JSONArray array(String[] strings) throws JSONException {
        // null stays null, and put with a null value leaves the key out of the JSON.
        return strings == null ? null : new JSONArray(strings);
    }

    private static String[] strings(JSONArray array) throws JSONException {
        // A missing array gives null; an empty one gives an empty array.
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }
}
