package com.privinor.allmrbigsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: one {@link CacheItem} per remote URI. It travels whole between
 * {@link AudioCacheService}, {@link AudioCacheLoader} and {@link AudioCacheSaver} as a Parcelable
 * extra, and is stored as JSON. The methods are synchronized because the pages' sync tasks change
 * the map from background threads.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheMap implements CacheSession, Parcelable {

    /**
     * Stands for "no map loaded"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Not parcelled or stored: the service attaches it again to every map it loads.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized CacheItem getItem(String file) {
        final CacheItem item = items.get(file);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on the external storage, which is where the app keeps its downloads.
     */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.privinor.allmrbigsongs/files/audio_cache").getPath();
    }

    @Override
    public synchronized void setProgress(String file, int value) {
        obtain(file).progress = value;
    }

    @Override
    public void setProgress(String file, int value, CacheItem.CacheState state) {
        setProgress(file, value);
        setState(file, state);
    }

    @Override
    public void setState(String file, CacheItem.CacheState state) {
        final CacheListener changeListener;
        synchronized (this) {
            final CacheItem item = obtain(file);
            if (item.state == state) {
                return;
            }
            item.state = state;
            changeListener = listener;
        }
        // Told outside the lock: the service's listener sends a broadcast.
        if (changeListener != null) {
            changeListener.onStateChanged(file, state);
        }
    }

    @Override
    public synchronized void setPath(String file, String path) {
        obtain(file).path = path;
    }

    @Override
    public synchronized void setDownloaded(String file, boolean value) {
        obtain(file).cached = value;
    }

    @Override
    public synchronized boolean contains(String file) {
        return items.containsKey(file);
    }

    @Override
    public synchronized boolean hasFile(String file) {
        final CacheItem item = items.get(file);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String file) {
        return getItem(file).state;
    }

    @Override
    public synchronized String getPath(String file) {
        return getItem(file).path;
    }

    /**
     * The last path segment of the URI, prefixed with the URI's hash so that equal names from
     * different URIs do not share a file.
     */
    @Override
    public String getName(String file) {
        final String segment = Uri.parse(file).getLastPathSegment();
        return Integer.toHexString(file.hashCode()) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    @Override
    public String createPath(String file) {
        return new File(getDirectory(), getName(file)).getPath();
    }

    private CacheItem obtain(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = CacheItem.empty();
            items.put(file, item);
        }
        return item;
    }

    public synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("state", item.state.name())
                    .put("cached", item.cached)
                    .put("path", item.path)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * @throws IllegalArgumentException for an unknown state name
     */
    public static AudioCacheMap fromJson(String json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        final JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = map.obtain(object.getString("uri"));
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
            item.path = object.getString("path");
            item.progress = object.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.obtain(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
