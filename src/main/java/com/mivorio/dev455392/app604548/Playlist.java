/*
 * Holds a fixed list of AudioItem tracks together with changeable play state: the current index,
 * the shuffle and repeat modes, and an order array that maps play positions to item indices. next
 * and previous move through play positions and translate them through that order whenever it
 * matches the list, and calling shuffle() makes or drops the order for the current mode.
 * PlaylistBuilder turns a screen's entry arrays into a Playlist, fetching and parsing M3U and PLS
 * files from assets or over HTTP. PlaylistLoader writes a Playlist to a private JSON file and
 * rebuilds it, order included. Both helpers keep volatile state so another thread can cancel or
 * watch them.
 */
package com.mivorio.dev455392.app604548;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its play order, current track and modes. Screens build it from
 * their four string arrays (files, titles, descriptions, track types); a playlist manager expands
 * the M3U/PLS entries of those arrays in the background and keeps the result as JSON in the app's
 * files (PlaylistLoader).
 */
public class Playlist {

    private static final String TAG = "Playlist";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Who made the playlist: AUTOMATIC = built from a screen's resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the current track moves on: a user's request, or the end of the track playing. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Compared by matches(); may be null, and PlaylistLoader writes and restores it as JSON null
     * in that case.
     */
    public final String id;
    public final String name;
    /** Asset folder of the playlist's asset tracks: its name. */
    public final String folder;
    /**
     * Null is allowed and is saved as JSON null.
     */
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** Index into the items of the current track, -1 when there is none. */
    public int currentIndex = -1;
    /** The service's playback state when a screen last handed this playlist over. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * An unmodifiable copy fixed at construction, so item indices and the shuffle order stay valid
     * for the playlist's whole life.
     */
    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode (play position to item index), made by shuffle(). */
    private int[] order;

    /**
     * Copies the items, so later changes to the caller's list do not reach the playlist; the
     * folder is always the name.
     */
    Playlist(String id, String name, PlaylistSource source, ShuffleMode shuffleMode, RepeatMode repeatMode,
             List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.source = source;
        // Null modes, such as from a builder whose modes were never set, fall back to SEQUENTIAL
        // and OFF.
        this.shuffleMode = shuffleMode == null ? ShuffleMode.SEQUENTIAL : shuffleMode;
        this.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /** True when the screen's arrays hold a playlist entry (M3U or PLS) that must be expanded. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // files drives the count; when types is shorter, null is passed as the type and fromString
        // works from the file alone.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromString(i < types.length ? types[i] : null, files[i]).isPlaylist()) return true;
        }
        return false;
    }

    /** Marks in the debug log that a screen compares its playlist with the service's. */
    public static void logState() {
        Log.d(TAG, "comparing playlists");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, for example 5 on a 3-item list, clears the current track to -1
        // instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false even while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that isSameAs reports wins, so with duplicates the lowest index is
            // returned.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** The same playlist (same id), maybe another copy of it. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very instance. */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    public boolean hasSameShuffleOrder(Playlist other) {
        // Arrays.equals is true for two null orders, so two unshuffled playlists count as having
        // the same order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order for SHUFFLE mode, the current track first. */
    public void shuffle() {
        // Outside SHUFFLE the order is dropped, so next and previous walk the items by index.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            order = null;
            return;
        }
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) indices.add(i);
        }
        Collections.shuffle(indices);
        // With no current track (-1), every index is shuffled and none is moved to the front.
        if (isValidIndex(currentIndex)) indices.add(0, currentIndex);
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) order[i] = indices.get(i);
    }

    private boolean shuffled() {
        // An order whose length differs from the item count, such as one restored from a stale
        // file, is ignored, and play falls back to index order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int indexAt(int position) {
        // Maps a play position to an item index; without a usable order they are the same number.
        return shuffled() ? order[position] : position;
    }

    private int positionOf(int index) {
        // Linear search over the order, the inverse of indexAt; -1 when the index is not in the
        // order.
        if (!shuffled()) return index;
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) return p;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and the
     * last track goes round to the first only with ALL_TRACKS; a manual move always goes round.
     * Returns false when there is no next track (the current one is kept).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        boolean manual = reason == AdvanceReason.MANUAL;
        // ONE_TRACK repeats only at the end of a track; a manual next still moves on.
        if (!manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        // With no current track, play starts at position 0. Example: SHUFFLE order [2, 3, 0, 1]
        // with current 3 gives position 1 + 1 = 2, so the next item is 0.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // Example: 3 items, current position 2, END_OF_TRACK and OFF give position 3 >= 3, so
            // the method returns false and currentIndex stays 2; with ALL_TRACKS or MANUAL it
            // wraps to position 0.
            if (!manual && repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; the first goes round to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        // With no current track, -1 selects the last position. Example: order [2, 3, 0, 1] with
        // current 2 is position 0, which wraps to position 3, item 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : -1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * JSONObject.put with a null value drops the key, so JSON null is written instead and the key
     * stays in the file.
     */
    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Missing keys and JSON null both read back as a Java null, not as text.
     */
    private static String stringOrNull(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Keeps a playlist in a JSON file in the app's private files, with the time it was written
     * (timestamp). load reads the file and its time; read then makes the playlist.
     */
    public static class PlaylistLoader {

        /** What the loader is doing; CANCEL, set from another thread, stops a load. */
        public enum StoreOperation { NONE, LOAD, SAVE, CANCEL }

        /**
         * Set by load and save and by any thread that cancels; volatile so the working thread sees
         * CANCEL.
         */
        public volatile StoreOperation operation = StoreOperation.NONE;
        /** When the loaded file was written, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by any failed load, read or save; nothing in this class clears it.
         */
        private volatile boolean failed;
        /**
         * Supplied to the constructor for save, or made by read.
         */
        private Playlist playlist;
        /**
         * The parsed file from the last completed load; read requires it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return operation == StoreOperation.LOAD;
        }

        public boolean isSaving() {
            return operation == StoreOperation.SAVE;
        }

        public boolean isCancelled() {
            return operation == StoreOperation.CANCEL;
        }

        public boolean isFailed() {
            return failed;
        }

        private void finish(StoreOperation running) {
            // Clears only its own operation, so a CANCEL set while it ran stays visible
            // afterwards.
            if (operation == running) operation = StoreOperation.NONE;
        }

        /** Reads the file and its time. Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier operation, so a CANCEL set before the call is lost; only a
            // cancel during the read counts.
            operation = StoreOperation.LOAD;
            try {
                FileInputStream in = context.openFileInput(filename);
                String text;
                try {
                    text = new String(readAll(in), UTF_8);
                } finally {
                    in.close();
                }
                // A cancel skips parsing without throwing: json and timestamp keep their earlier
                // values, and operation is left at CANCEL.
                if (isCancelled()) return;
                json = new JSONObject(text);
                // A file that is not JSON or has no numeric timestamp fails here and is reported
                // as not a playlist file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
                throw new IOException("not a playlist file: " + filename, e);
            } catch (IOException e) {
                // FileNotFoundException, the case of a missing file, passes through as itself, so
                // callers can tell it apart from a bad file.
                failed = true;
                throw e;
            } finally {
                finish(StoreOperation.LOAD);
            }
        }

        /** The playlist of the file that load read. */
        public Playlist read(Context context) throws IOException {
            // load must have succeeded first; a cancelled first load also leaves json null.
            if (json == null) throw new IOException("no playlist file loaded");
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(stringOrNull(entry, "uri"), stringOrNull(entry, "title"),
                            stringOrNull(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = stringOrNull(entry, "artist");
                    item.album = stringOrNull(entry, "album");
                    item.year = stringOrNull(entry, "year");
                    items.add(item);
                }
                String source = stringOrNull(json, "source");
                // Stored here as well, so a later save on this loader writes the playlist that was
                // just read.
                playlist = new Playlist(stringOrNull(json, "id"), stringOrNull(json, "name"),
                        source == null ? null : PlaylistSource.valueOf(source),
                        ShuffleMode.valueOf(json.getString("shuffleMode")),
                        RepeatMode.valueOf(json.getString("repeatMode")), items);
                // Taken as written and not checked against the items; getItem still returns null
                // for an out-of-range value.
                playlist.currentIndex = json.getInt("currentIndex");
                // Restored as saved rather than reshuffled, so a shuffled play order survives a
                // restart; when the key is absent the order stays null.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    playlist.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) playlist.order[i] = order.getInt(i);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("bad playlist file", e);
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, either from the constructor or from an earlier read.
            operation = StoreOperation.SAVE;
            try {
                JSONObject out = new JSONObject();
                // The time of writing, which load later returns in timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", orNull(playlist.id));
                out.put("name", orNull(playlist.name));
                out.put("source", orNull(playlist.source == null ? null : playlist.source.name()));
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                // Written only for a shuffled playlist; read then leaves order null for a
                // sequential one.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) order.put(index);
                    out.put("order", order);
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", orNull(item.uri));
                    entry.put("title", orNull(item.title));
                    entry.put("description", orNull(item.description));
                    entry.put("type", item.type.name());
                    entry.put("artist", orNull(item.artist));
                    entry.put("album", orNull(item.album));
                    entry.put("year", orNull(item.year));
                    items.put(entry);
                }
                out.put("items", items);
                // MODE_PRIVATE replaces any earlier content of the file.
                FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(UTF_8));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("cannot write playlist", e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                finish(StoreOperation.SAVE);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream, holding the whole content in memory, in chunks of up to 8192
        // bytes.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Builds a playlist from track entries (file, title, description, type). An M3U or PLS entry,
     * an asset in the playlist's folder or an http URL, is replaced by the tracks it lists.
     * cancel() from another thread stops build(), which then returns null.
     */
    public static class PlaylistBuilder {

        private enum State { STARTED, RUNNING, FINISHED, CANCELLED }

        /**
         * Matches lines such as "File2=a.mp3" in any case, capturing the key, the entry number and
         * the value; other PLS lines do not match and are skipped.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(file|title|length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

        private final Context context;
        public String id;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * An index into the expanded items, not into the entries; it is checked only when build
         * finishes.
         */
        public int currentIndex = -1;
        /**
         * Each entry is {file, title, description, type}, with nulls where an array was short.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile so a cancel() from another thread is seen between entries.
         */
        private volatile State state = State.STARTED;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(Context context, String id, String name) {
            this(context);
            this.id = id;
            this.name = name;
        }

        /** Adds the entries of four parallel string arrays of the resources. */
        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            return addTracks(context.getResources().getStringArray(filesId), context.getResources().getStringArray(titlesId),
                    context.getResources().getStringArray(descriptionsId), context.getResources().getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the entry count; shorter or null title, description or type arrays give
            // null fields.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** Set up, not yet building. */
        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** The playlist, or null when cancelled or when a listed playlist cannot be read. */
        public Playlist build() {
            if (isCancelled()) return null;
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] entry : entries) {
                // Cancellation is checked once per entry, so a slow download is not cut short,
                // only what follows it.
                if (isCancelled()) return null;
                AudioItem.TrackType type = AudioItem.TrackType.fromString(entry[3], entry[0]);
                if (!type.isPlaylist()) {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    continue;
                }
                try {
                    // Listed tracks are added in place of the playlist entry. Example: entries
                    // [a.mp3, list.m3u with 3 tracks, b.mp3] give 5 items, with b.mp3 at index 4.
                    String text = new String(open(entry[0]), UTF_8);
                    if (type == AudioItem.TrackType.M3U) readM3u(text, entry, items);
                    else readPls(text, entry, items);
                } catch (IOException e) {
                    Log.w(TAG, "cannot expand " + entry[0], e);
                    // One unreadable list ends the whole build, not just that entry; a CANCELLED
                    // state is kept so a canceller still sees it.
                    if (!isCancelled()) state = State.FINISHED;
                    return null;
                }
            }
            if (isCancelled()) return null;
            Playlist playlist = new Playlist(id, name, source, shuffleMode, repeatMode, items);
            // The index is checked against the final expanded count, so one that is too large
            // becomes -1.
            playlist.setCurrentIndex(currentIndex);
            // Runs after the current index is set so that, in SHUFFLE, the current track comes
            // first in the order.
            playlist.shuffle();
            state = State.FINISHED;
            return playlist;
        }

        private byte[] open(String file) throws IOException {
            InputStream in;
            if (AudioItem.isUrl(file)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Both timeouts are 15 seconds, so an unreachable server fails the build with an
                // IOException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(TextUtils.isEmpty(name) ? file : name + "/" + file);
            }
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        }

        /** An entry of a listed playlist: a URL, or a path beside the playlist file. */
        private static String resolve(String playlistFile, String entry) throws IOException {
            if (AudioItem.isUrl(entry)) return entry;
            // A relative entry is resolved against the playlist's URL, so a bare file name lands
            // in the same directory as the list.
            if (AudioItem.isUrl(playlistFile)) return new URL(new URL(playlistFile), entry).toString();
            // Keeps the list's directory part. Example: "lists/x.pls" with entry "a.mp3" gives
            // "lists/a.mp3"; without a '/', lastIndexOf gives -1 and the entry is returned
            // unchanged.
            return playlistFile.substring(0, playlistFile.lastIndexOf('/') + 1) + entry;
        }

        /** A URL listed with a negative length is a live stream. */
        private static void addListed(List<AudioItem> items, String[] entry, String uri, String title, String length) {
            AudioItem.TrackType type = AudioItem.TrackType.fromString(null, uri);
            // Example: "-1" counts as a live stream, but only for a type that fromString reports
            // as REMOTE.
            if (type == AudioItem.TrackType.REMOTE && length != null && length.trim().startsWith("-")) {
                type = AudioItem.TrackType.LIVE_STREAM;
            }
            // An empty listed title falls back to the entry's title; the description is always the
            // entry's.
            items.add(new AudioItem(uri, TextUtils.isEmpty(title) ? entry[1] : title, entry[2], type));
        }

        private static void readM3u(String text, String[] entry, List<AudioItem> items) throws IOException {
            String title = null;
            String length = null;
            BufferedReader reader = new BufferedReader(new StringReader(text));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    // Example: "#EXTINF:-1,My Radio" gives length "-1" and title "My Radio";
                    // without a comma the whole text is the length and there is no title.
                    length = comma < 0 ? info : info.substring(0, comma);
                    title = comma < 0 ? null : info.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Blank lines and other # lines are skipped; every remaining line is a track
                    // path or URL.
                    addListed(items, entry, resolve(entry[0], line), title, length);
                    // The EXTINF data applies only to the next track line, so it is cleared here.
                    title = null;
                    length = null;
                }
            }
        }

        private static void readPls(String text, String[] entry, List<AudioItem> items) throws IOException {
            // A TreeMap keeps entries sorted by number, so File10 comes after File2 whatever the
            // line order is.
            Map<Integer, String[]> listed = new TreeMap<Integer, String[]>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            for (String line; (line = reader.readLine()) != null; ) {
                Matcher matcher = PLS_LINE.matcher(line.trim());
                if (!matcher.matches()) continue;
                Integer number = Integer.valueOf(matcher.group(2));
                String[] fields = listed.get(number);
                if (fields == null) listed.put(number, fields = new String[3]);
                String key = matcher.group(1).toLowerCase(Locale.US);
                // A repeated key for the same number overwrites the earlier value.
                fields["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = matcher.group(3).trim();
            }
            for (String[] fields : listed.values()) {
                // A number that has only a title or length and no file adds no track.
                if (fields[0] != null) addListed(items, entry, resolve(entry[0], fields[0]), fields[1], fields[2]);
            }
        }
    }
}
