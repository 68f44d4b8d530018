/*
 * Keeps one record per URI (path, progress, completion flag, status) in an access-ordered map, so
 * each lookup through get moves the item to the end and eviction takes the one touched longest
 * ago. Setters create a placeholder item for an unknown URI, and that insertion can push another
 * item out; a completed item that is pushed out has its file handed to FileDeleteTask. writeTo and
 * readFrom turn the whole map into one JSON object and back.
 */
package com.prinelin.alan;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by URI, least recently used first. Past its capacity the
 * eldest item is dropped and its downloaded file deleted. Its methods are synchronized, since the
 * helper services read and write maps on their worker threads.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    /**
     * Receives the evicted item's URI, its path and the success flag that FileDeleteTask reports.
     */
    public interface OnFileDeletedListener {
        void onFileDeleted(String fileURI, String path, boolean success);
    }

    /**
     * With capacity 0, any item put into it is evicted at once, since size 1 already exceeds 0, so
     * this map stays empty even when a setter is called on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloaded files are kept; AudioCacheService sets it when it is created.
     */
    static String directory = "";

    /**
     * Copied into a local at eviction time, so the delete callback reports to the listener that
     * was set then, even if this field changes later.
     */
    OnFileDeletedListener deleteListener;
    /**
     * Called from setStatus while the map's lock is still held and on the caller's thread; null
     * means nobody is told.
     */
    StatusListener statusListener;
    private final int capacity;

    public AudioCacheMap(int capacity, OnFileDeletedListener deleteListener) {
        // The third argument turns on access order: get, a put on an existing key and every setter
        // move an item to the end, which leaves the least recently used item at the head.
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // LinkedHashMap calls this after each insertion, and returning true removes the head.
        // Example: with capacity 2 holding a then b, adding c gives size 3 > 2, so a goes.
        if (size() <= capacity) {
            return false;
        }
        final String fileURI = eldest.getKey();
        final String path = eldest.getValue().path;
        final OnFileDeletedListener listener = deleteListener;

        // Only a finished download with a recorded path has a file to delete; the entry leaves the
        // map whether or not that deletion later succeeds.
        if (eldest.getValue().complete && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (listener != null) {
                        listener.onFileDeleted(fileURI, path, success);
                    }
                }
            }).execute(path);
        }
        return true;
    }

    /**
     * Not synchronized itself, but every caller is a synchronized setter, so the lookup and the
     * insertion happen under the map's lock.
     */
    private CacheItem item(String fileURI) {
        CacheItem item = get(fileURI);

        if (item == null) {
            item = new CacheItem();
            put(fileURI, item);
        }
        return item;
    }

    /**
     * Unlike the setters, this never inserts: an unknown URI gets CacheItem.empty() and the map is
     * left as it is, though a hit still moves the item to the end.
     */
    public synchronized CacheItem getItem(String fileURI) {
        CacheItem item = get(fileURI);

        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean containsItem(String fileURI) {
        return containsKey(fileURI);
    }

    public synchronized CacheItem.CacheStatus getStatus(String fileURI) {
        return getItem(fileURI).status;
    }

    public synchronized void setStatus(String fileURI, CacheItem.CacheStatus status) {
        item(fileURI).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fileURI, status);
        }
    }

    public synchronized void setComplete(String fileURI, boolean complete) {
        item(fileURI).complete = complete;
    }

    public synchronized void setProgress(String fileURI, int progress) {
        item(fileURI).progress = progress;
    }

    /**
     * Progress is set before the status, so a status listener already sees the new progress.
     */
    public synchronized void updateItem(String fileURI, int progress, CacheItem.CacheStatus status) {
        setProgress(fileURI, progress);
        setStatus(fileURI, status);
    }

    public synchronized void setPath(String fileURI, String path) {
        item(fileURI).path = path;
    }

    /**
     * The path recorded for the item, or "" when none was.
     */
    public synchronized String getItemPath(String fileURI) {
        return getItem(fileURI).path;
    }

    /**
     * Where the item's file is, or is to be downloaded to.
     */
    public synchronized String getFilePath(String fileURI) {
        String path = getItemPath(fileURI);

        // Example: with no recorded path and directory /d, the URI a/b.mp3 gives /d/a_b.mp3.
        return (path.length() > 0 ? path : getDownloadPath(fileURI));
    }

    /**
     * True for an item whose download completed.
     */
    public synchronized boolean hasCachedFile(String fileURI) {
        return getItem(fileURI).complete;
    }

    public String getDirectory() {
        return directory;
    }

    public String getDownloadPath(String fileURI) {
        return new File(directory, fileURI.replaceAll("[^\\w.-]", "_")).getPath();
    }

    /**
     * Takes in the other map's items that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock, taken by the method, comes before the other map's lock. Each item is
        // put as the same CacheItem object, so both maps then share it. Going past capacity evicts
        // items and can delete their files.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
                putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, CacheItem> entry : entrySet()) {
                CacheItem item = entry.getValue();

                // The status is stored by its enum name, which readFrom turns back with valueOf.
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("progress", item.progress)
                        .put("complete", item.complete)
                        .put("status", item.status.name()));
            }
            // Files.write with no options creates or truncates the file, so the old contents are
            // replaced whole.
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so callers catch only IOException; a JSON error arises before Files.write,
            // so the file is left untouched.
            throw new IOException(e);
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        // The map gets the service's default capacity and no delete listener, so a file holding
        // more items than that loses the ones read first, and completed items among them have
        // their files deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A missing field or a wrong type makes JSONObject throw JSONException, and an
                // unknown status name makes valueOf throw IllegalArgumentException; both surface
                // as IOException.
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();

                item.path = value.getString("path");
                item.progress = value.getInt("progress");
                item.complete = value.getBoolean("complete");
                item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
                cache.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}
