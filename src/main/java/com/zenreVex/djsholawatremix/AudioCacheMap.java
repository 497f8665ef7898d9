package com.zenreVex.djsholawatremix;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread-safe map of cached tracks: web address -> CacheItem. Every change is reported to
 * statusListener with the item's state after the change. Downloaded files live in one folder,
 * set once by init(Context).
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /** A map that stands for "no cache"; nobody writes to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static volatile File directory;

    public volatile StatusListener statusListener;
    public volatile CacheListener cacheListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * Sets the folder of the downloaded files: the app's music folder on external storage, or a
     * folder in its private files when there is no external storage.
     */
    public static void init(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        directory = dir;
    }

    public String getDirectory() {
        File dir = directory;
        return (dir != null) ? dir.getAbsolutePath() : "";
    }

    /**
     * @return a path in the cache folder for the web address; the same address always gets the
     *         same path
     */
    public String createPath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getAbsolutePath();
    }

    /**
     * Stores the file of the item; the path must be in the cache folder, only its name is kept.
     */
    public void setPath(String uri, String path) {
        String fileName = (path != null) ? new File(path).getName() : "";
        CacheItem.CacheState state;
        synchronized (items) {
            CacheItem item = obtain(uri);
            if (fileName.equals(item.fileName)) {
                return;
            }
            item.fileName = fileName;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    /**
     * @param key a web address in the map, or a bare file name as found in CacheItem.fileName
     * @return the full path of the file, "" if there is none
     */
    public String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        String fileName;
        synchronized (items) {
            CacheItem item = items.get(key);
            fileName = (item != null) ? item.fileName : null;
        }
        if (fileName == null && key.indexOf('/') < 0 && key.indexOf('\\') < 0) {
            fileName = key;
        }
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    public void setFlag(String uri, boolean flag) {
        CacheItem.CacheState state;
        synchronized (items) {
            CacheItem item = obtain(uri);
            if (item.pinned == flag) {
                return;
            }
            item.pinned = flag;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (items) {
            obtain(uri).state = status;
        }
        notifyStatus(uri, status);
    }

    public CacheItem.CacheState getStatus(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            return (item != null) ? item.state : CacheItem.CacheState.NONE;
        }
    }

    public void setProgress(String uri, int progress) {
        CacheItem.CacheState state;
        synchronized (items) {
            CacheItem item = obtain(uri);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    /**
     * @return a copy of the item, or an empty item if the address is not in the map
     */
    public CacheItem getItem(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            return (item != null) ? new CacheItem(item) : CacheItem.empty();
        }
    }

    public boolean hasItem(String uri) {
        synchronized (items) {
            return items.containsKey(uri);
        }
    }

    /**
     * @return true if the track is kept for offline play
     */
    public boolean isInCache(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            return item != null && item.pinned;
        }
    }

    /**
     * Copies every item of the other map into this one; on the same address the other map's item
     * wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other.items) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (items) {
            items.putAll(copies);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject itemJson = new JSONObject();
                itemJson.put("state", item.state.name());
                itemJson.put("pinned", item.pinned);
                itemJson.put("fileName", item.fileName);
                itemJson.put("progress", item.progress);
                json.put(entry.getKey(), itemJson);
            }
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject itemJson = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(itemJson.optString("state", "NONE"));
            } catch (IllegalArgumentException unknownState) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.pinned = itemJson.optBoolean("pinned");
            item.fileName = itemJson.optString("fileName", "");
            item.progress = itemJson.optInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
