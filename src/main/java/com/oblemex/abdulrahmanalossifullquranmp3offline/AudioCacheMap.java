/*
 * Keeps the cache state of each track by URI and converts it to and from JSON. Entries are created
 * on first write through item(), while reads of an unknown URI return CacheItem.empty() or
 * defaults without adding one. Items store a bare file name that is joined with the static
 * directory whenever a path is asked for. setStatus calls statusCallback outside the lock, and
 * merge always locks the other map before this one.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's items by track URI. Status changes go to statusCallback; a cached file that
 * is dropped with setCached(uri, false) is deleted and the result goes to listener. Its methods
 * are synchronized, since AudioCacheSaver writes a map out on its own thread.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String fromUri, String file, boolean deleted);
    }

    /**
     * Shared instance with no listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * The folder of the cached files, set by AudioCacheService when it is created.
     */
    static String directory = "";

    MapListener listener;
    CacheBinding.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the URI's item, adding a new CacheItem when there is none; every setter goes through
     * it, so writing any field of an unknown URI creates its entry.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    final String getDirectory() {
        return directory;
    }

    /**
     * The file for a URI: its last segment, made unique by the URI's hash.
     */
    final String createPath(String uri) {
        // Example: for a URI ending in /a%20b.mp3 the name becomes a_20b.mp3, since each character
        // outside letters, digits, dot, underscore and dash turns into an underscore. The result
        // is directory/hexhash-a_20b.mp3, so URIs with the same last segment get different files
        // unless their hashes collide.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(uri.hashCode()) + "-" + name).getPath();
    }

    final synchronized void setPath(String uri, String path) {
        // Only the last segment of the path is kept, and getPath later puts it back under
        // directory, so a path outside the cache folder is not stored as given.
        item(uri).fileName = new File(path).getName();
    }

    /**
     * The full path of an item's file. A key that is no item is taken as a file name in the cache
     * directory, such as CacheItem.fileName.
     */
    final synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // A null or empty name gives an empty string rather than the directory itself; setCached
        // relies on this to skip deletion.
        return name == null || name.length() == 0 ? "" : new File(directory, name).getPath();
    }

    final synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    final synchronized void setCached(final String uri, boolean cached) {
        CacheItem item = item(uri);
        final String path = getPath(uri);
        // A file is deleted only when the item goes from cached to not cached and the file exists.
        // FileDeleter does the deletion, and the listener, if set, receives the URI, path and
        // result later.
        if (item.cached && !cached && path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onDeleted(boolean deleted) {
                    if (listener != null) {
                        listener.onDeleteResult(uri, path, deleted);
                    }
                }
            }).execute(path);
        }
        // The flag changes at once, before any deletion has finished.
        item.cached = cached;
    }

    final synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * The whole method is not synchronized. The callback is read under the lock and called after
     * the lock is released, so it may call back into this map. An unchanged state returns with no
     * callback, and a new state also creates the item.
     */
    final void setStatus(String uri, CacheItem.CacheState state) {
        CacheBinding.StatusCallback callback;
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.state == state) {
                return;
            }
            item.state = state;
            callback = statusCallback;
        }
        if (callback != null) {
            callback.onStatusChanged(uri, state);
        }
    }

    final synchronized void setLength(String uri, int length) {
        item(uri).length = length;
    }

    final synchronized void setPlaybackPosition(String uri, int position) {
        item(uri).position = position;
    }

    /**
     * Takes in the other map's items; where both hold a URI, the other map's item wins, but keeps
     * this map's file when the other item never had one.
     */
    final void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // The other map's CacheItem object itself goes in here, so both maps share
                    // that object afterwards.
                    CacheItem old = items.put(entry.getKey(), item);
                    // Example: this map holds a URI with file x.mp3 marked cached, and the other
                    // holds the same URI with an empty file name. The result takes state, length
                    // and position from the other item but keeps x.mp3 and this map's cached flag.
                    if (old != null && item.fileName.length() == 0) {
                        item.fileName = old.fileName;
                        item.cached = old.cached;
                    }
                }
            }
        }
    }

    final synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each URI becomes an object with file, cached, state as its enum name, length and
            // position, which are the same keys fromJson reads.
            json.put(entry.getKey(), new JSONObject().put("file", item.fileName).put("cached", item.cached)
                    .put("state", item.state.name()).put("length", item.length).put("position", item.position));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            // getJSONObject throws JSONException when a value is not an object, so one bad entry
            // fails the whole load.
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            // Missing keys fall back to an empty file name, false, state NONE and zero length and
            // position. A state name that is not in CacheState makes valueOf throw
            // IllegalArgumentException.
            item.fileName = o.optString("file");
            item.cached = o.optBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
            item.length = o.optInt("length");
            item.position = o.optInt("position");
        }
        return map;
    }
}
