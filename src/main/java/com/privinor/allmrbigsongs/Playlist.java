package com.privinor.allmrbigsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A page's list of tracks, with the current track and the order in which next/previous move
 * through it. The page and AudioService share one instance while the service plays it.
 */
@SuppressWarnings("WeakerAccess")
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves on: a user's next button, or the end of the current track (where
     * ONE_TRACK repeats the track).
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Where a playlist comes from. The pages build theirs from their resource arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Shared random source of shuffle(); created by ensureInitialized().
     */
    private static Random random;

    public String id;
    public String title;
    /**
     * Asset sub-folder of the ASSET tracks; empty or null when they lie at the top of the assets.
     */
    public String folder;
    public String description;
    public String category;
    public String creator;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Index of the current track, or -1 before any track was chosen.
     */
    private int currentIndex = -1;
    /**
     * Play order (a permutation of the item indexes) made by shuffle(); null until then. It is
     * followed only while shuffleMode is SHUFFLE.
     */
    private List<Integer> order;

    public static void ensureInitialized() {
        synchronized(Playlist.class) {
            if(random == null) {
                random = new Random();
            }
        }
    }

    /**
     * True when any entry of the page's arrays is a remote playlist, which only EXPAND can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        for(int i = 0; i < types.length && i < files.length; i++) {
            if(AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if(index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for(int i = 0; i < items.size(); i++) {
            if(AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for(int i = 0; i < items.size(); i++) {
            if(uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whichever instance holds it (the page's own, the service's,
     * one loaded from the file).
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The very same instance.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * True when the other playlist already plays in this one's order: the same instance, or
     * the same shuffled order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && order != null && order.equals(other.order));
    }

    /**
     * Makes a new random play order. The current track comes first, so shuffling does not
     * change what plays now.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> newOrder = new ArrayList<>(items.size());
        for(int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder, random);
        if(isValidIndex(currentIndex)) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Position of each step in the play order: item index at the given position.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private void ensureOrder() {
        if(shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) {
            shuffle();
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past
     * the last track ALL_TRACKS starts over, otherwise the index stays and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if(items.isEmpty()) {
            return false;
        }
        if(reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ensureOrder();
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if(position >= items.size()) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
     * last one, otherwise the index stays and false is returned.
     */
    public boolean previous() {
        if(items.isEmpty()) {
            return false;
        }
        ensureOrder();
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if(position < 0) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a Playlist: on a page from its resource arrays (fromResources), in a playlist
     * manager from the same arrays with the remote playlists fetched and put in their place
     * (expand). The manager's worker thread runs expand while the main thread may cancel it.
     */
    public static class PlaylistExpander {

        private static final int STATE_PENDING = 0;
        private static final int STATE_RUNNING = 1;
        private static final int STATE_DONE = 2;
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;
        /**
         * A remote playlist larger than this is refused.
         */
        private static final int MAX_PLAYLIST_BYTES = 512 * 1024;

        public String playlistId;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * Page that built the playlist.
         */
        public String activityClassName;
        public String description;
        public String category;
        public String creator;
        public String artwork;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = STATE_PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * Connection being read by expand, disconnected by cancel() to end a blocked read.
         */
        private HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four arrays (a remote playlist entry stays one track).
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for(int i = 0; i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the entries like fromResources, but fetches every remote playlist entry over HTTP
         * and adds its tracks in its place. Returns this; build() then gives null if a fetch
         * failed, and isCancelled() tells whether cancel() stopped it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = STATE_RUNNING;
            try {
                for(int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = entry(files, titles, descriptions, trackTypes, i);
                    if(item.type == AudioItem.TrackType.PLAYLIST) {
                        List<AudioItem> tracks = parsePlaylist(item.uri, fetch(item.uri), item.description);
                        if(tracks.isEmpty()) {
                            throw new IOException("No tracks in " + item.uri);
                        }
                        items.addAll(tracks);
                    }
                    else {
                        items.add(item);
                    }
                }
            } catch(IOException e) {
                if(!cancelled) {
                    e.printStackTrace();
                }
                failed = true;
            } catch(RuntimeException e) {
                // cancel() disconnecting a request mid-way makes the connection throw unchecked
                if(!cancelled) {
                    throw e;
                }
            } finally {
                state = STATE_DONE;
            }
            return this;
        }

        /**
         * The playlist, or null when expand failed or was cancelled.
         */
        public Playlist build() {
            if(failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.creator = creator;
            playlist.artwork = artwork;
            if(shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if(repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            synchronized(this) {
                if(connection != null) {
                    connection.disconnect();
                }
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == STATE_RUNNING;
        }

        /**
         * Made but not yet expanding.
         */
        public boolean isPending() {
            return state == STATE_PENDING;
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            AudioItem.TrackType type = i < types.length ? AudioItem.TrackType.parse(types[i]) : null;
            if(type == null) {
                type = files[i].startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
            }
            return new AudioItem(i < titles.length ? titles[i] : files[i], files[i],
                    i < descriptions.length ? descriptions[i] : "", type);
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            synchronized(this) {
                if(cancelled) {
                    throw new IOException("Cancelled");
                }
                connection = conn;
            }
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                if(code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while((n = in.read(buffer)) != -1 && !cancelled) {
                        out.write(buffer, 0, n);
                        if(out.size() > MAX_PLAYLIST_BYTES) {
                            throw new IOException("Playlist too large: " + url);
                        }
                    }
                } finally {
                    in.close();
                }
                if(cancelled) {
                    throw new IOException("Cancelled");
                }
                return out.toString("UTF-8");
            } finally {
                synchronized(this) {
                    connection = null;
                }
                conn.disconnect();
            }
        }

        /**
         * Tracks of an .m3u (#EXTINF titles) or .pls (FileN/TitleN) playlist; entries relative to
         * the playlist's URL are resolved against it. Each track is a remote file.
         */
        static List<AudioItem> parsePlaylist(String url, String text, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            URL base = new URL(url);
            String line;
            if(url.toLowerCase().endsWith(".pls") || text.trim().toLowerCase().startsWith("[playlist]")) {
                List<String> files = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                while((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if(eq <= 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim().toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    for(String prefix : new String[]{"file", "title"}) {
                        if(key.startsWith(prefix) && key.length() > prefix.length()) {
                            int n;
                            try {
                                n = Integer.parseInt(key.substring(prefix.length()));
                            } catch(NumberFormatException e) {
                                continue;
                            }
                            List<String> list = prefix.equals("file") ? files : titles;
                            while(list.size() < n) {
                                list.add(null);
                            }
                            if(n > 0) {
                                list.set(n - 1, value);
                            }
                        }
                    }
                }
                for(int i = 0; i < files.size(); i++) {
                    if(files.get(i) != null) {
                        tracks.add(track(base, files.get(i), i < titles.size() ? titles.get(i) : null, description));
                    }
                }
            }
            else {
                String title = null;
                while((line = reader.readLine()) != null) {
                    line = line.trim();
                    if(line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if(!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(track(base, line, title, description));
                        title = null;
                    }
                }
            }
            return tracks;
        }

        private static AudioItem track(URL base, String location, String title, String description) throws IOException {
            String uri = new URL(base, location).toString();
            if(title == null || title.isEmpty()) {
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            return new AudioItem(title, uri, description, AudioItem.TrackType.REMOTE);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The manager's worker
     * thread loads or saves while the main thread may set abortMode to ABORT.
     */
    public static class PlaylistStore {

        public enum AbortMode {
            NONE, ABORT
        }

        private static final String KEY_SAVED = "saved";
        private static final String KEY_TRACKS = "tracks";

        public volatile AbortMode abortMode = AbortMode.NONE;
        /**
         * Time of the save that wrote the loaded file, in ms since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist sets hasFailed(); an abort sets isCancelled().
         */
        public void load(Context context, String fileName) throws IOException {
            loading = true;
            try {
                InputStream in = context.openFileInput(fileName);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[8192];
                    int n;
                    while((n = reader.read(buffer)) != -1) {
                        if(abortMode == AbortMode.ABORT) {
                            cancelled = true;
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                try {
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong(KEY_SAVED);
                    json.getJSONArray(KEY_TRACKS);
                } catch(JSONException e) {
                    json = null;
                    failed = true;
                }
            } finally {
                loading = false;
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist toPlaylist(Context context) {
            if(json == null) {
                return null;
            }
            Playlist result = new Playlist();
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.folder = json.optString("folder", null);
            result.description = json.optString("description", null);
            result.category = json.optString("category", null);
            result.creator = json.optString("creator", null);
            result.artwork = json.optString("artwork", null);
            JSONArray tracks = json.optJSONArray(KEY_TRACKS);
            for(int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                if(track == null) {
                    continue;
                }
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                        track.optString("description", null), AudioItem.TrackType.parse(track.optString("type", null)));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                result.items.add(item);
            }
            return result;
        }

        /**
         * Writes the playlist with the time of this save. The file is written under a temporary
         * name and renamed, so an abort or failure leaves the old file as it was.
         */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            File tmp = new File(context.getFilesDir(), fileName + ".tmp");
            try {
                String text;
                try {
                    text = toJson().toString();
                } catch(JSONException e) {
                    throw new IOException(e);
                }
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if(abortMode == AbortMode.ABORT) {
                    cancelled = true;
                    return;
                }
                if(!tmp.renameTo(new File(context.getFilesDir(), fileName))) {
                    throw new IOException("Cannot write " + fileName);
                }
            } finally {
                tmp.delete();
                saving = false;
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put(KEY_SAVED, System.currentTimeMillis());
            object.put("id", playlist.id);
            object.put("title", playlist.title);
            object.put("folder", playlist.folder);
            object.put("description", playlist.description);
            object.put("category", playlist.category);
            object.put("creator", playlist.creator);
            object.put("artwork", playlist.artwork);
            JSONArray tracks = new JSONArray();
            for(AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("uri", item.uri);
                track.put("description", item.description);
                track.put("type", item.type != null ? item.type.name().toLowerCase() : null);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            object.put(KEY_TRACKS, tracks);
            return object;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
