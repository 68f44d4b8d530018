/*
 * Holds a playlist's metadata and its AudioItem list, with helpers that build or persist one.
 * Serializer writes a playlist as one JSON object with the same fields plus an items array, or
 * reads such a file back; read must come first, because getPlaylist parses the text that read
 * keeps. Expander builds a playlist from four parallel arrays instead. Both keep their progress in
 * volatile state that another thread can poll. PlaylistStorage and PlaylistExpander only call the
 * same work under other method names.
 */
package com.prinelin.alan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of sounds, stored as JSON in the app's private files.
 */
public class Playlist {
    public final String id;
    public String name;
    public String title;
    public String subtitle;
    public String author;
    public String artwork;
    public String description;
    public String category;
    /**
     * The list object never changes, but its contents are filled by callers, by getPlaylist or by
     * Expander.build.
     */
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads (read, then getPlaylist) or writes one playlist file.
     */
    static class Serializer {

        /**
         * A new Serializer is PENDING until its first read or write. finish leaves CANCELLED in
         * place rather than turning it into DONE.
         */
        enum State {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * This is volatile so a thread polling isReading, hasFailed and the like sees the latest
         * value the working thread set.
         */
        volatile State state = State.PENDING;
        /**
         * When the file read last changed.
         */
        long timestamp;
        /**
         * Only the one-argument constructor sets this. write reads its fields, so a Serializer
         * made without a playlist can only read.
         */
        private Playlist playlist;
        /**
         * The raw file contents that read keeps for getPlaylist to parse.
         */
        private String text;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when the app has no file of that name
         */
        void read(Context context, String filename) throws IOException {
            // The state changes before the existence check, so a missing file leaves it READING
            // rather than FAILED.
            state = State.READING;
            // getFileStreamPath resolves the name in the app's private files directory, the same
            // place openFileOutput writes to.
            File file = context.getFileStreamPath(filename);

            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // The whole file is decoded as UTF-8, the encoding write uses.
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            timestamp = file.lastModified();
            finish();
        }

        Playlist getPlaylist(Context context) throws IOException {
            try {
                // Only id and items are required, because getString and getJSONArray throw when
                // they are absent. Any JSONException sets FAILED and is rethrown as an
                // IOException. A successful parse leaves the state as read left it.
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
                JSONArray items = json.getJSONArray("items");

                result.title = json.optString("title", null);
                result.subtitle = json.optString("subtitle", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // Each item must have a url, while a missing title, description or trackType
                    // comes back as null.
                    result.items.add(new AudioItem(item.getString("url"), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                return result;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            JSONArray items = new JSONArray();
            String json;

            // The JSON is built completely before the file is opened, so a JSONException here
            // leaves the old file contents untouched.
            try {
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // put with a null value leaves the key out, so unset fields are absent from the
                // file and come back as null through getPlaylist's optString fallbacks.
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("items", items).toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier contents. An IOException while writing propagates
            // with the state still WRITING.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            finish();
        }

        private void finish() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * The Serializer under the names the other playlist manager uses.
     */
    static class PlaylistStorage extends Serializer {
        /**
         * A copy of timestamp taken by open.
         */
        long lastModified;

        PlaylistStorage() {
        }

        PlaylistStorage(Playlist playlist) {
            super(playlist);
        }

        void open(Context context, String filename) throws IOException {
            read(context, filename);
            lastModified = timestamp;
        }

        Playlist readPlaylist(Context context) throws IOException {
            return getPlaylist(context);
        }

        void save(Context context, String filename) throws IOException {
            write(context, filename);
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * True only while a read or write is under way. Both PENDING and a finished state give
         * false.
         */
        boolean isRunning() {
            return isReading() || isWriting();
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    static class Expander {
        final String id;
        String name;
        String title;
        String subtitle;
        String author;
        String artwork;
        String description;
        String category;
        /**
         * pending is true until expand starts and running is true while it works. cancel may set
         * cancelled from another thread to stop the loop between items.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * This stays null until expand receives arrays of equal length, which is how build
         * recognises a rejected input.
         */
        private List<AudioItem> items;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Arrays of unequal length give no items, so build() gives no playlist.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // For example, three files with two titles leave items null and build returns null.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                items = new ArrayList<>();
                // A cancel ends the loop early, and build then returns null, so a partial list is
                // never handed out.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            running = false;
            return this;
        }

        Playlist build() {
            if (items == null || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);

            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            // addAll copies the item references into the playlist's own list. A later expand
            // assigns a fresh list and does not touch this one.
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * The Expander under the names the other playlist manager uses.
     */
    static class PlaylistExpander extends Expander {

        /**
         * Unlike Expander's constructor, this one takes the name, and the title is left null.
         */
        PlaylistExpander(String id, String name) {
            super(id, null);
            this.name = name;
        }

        /**
         * It is overridden only to narrow the return type, so a call can chain straight into
         * getPlaylist.
         */
        @Override
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            super.expand(files, titles, descriptions, trackTypes);
            return this;
        }

        Playlist getPlaylist() {
            return build();
        }
    }
}
