/*
 * Holds the download bookkeeping for tracks in an LRU map guarded by the object's monitor. Every
 * write goes through item(), which may evict the oldest entry into a pending list. changed() or
 * deleteEvicted() then drains that list outside the lock, deleting the audio files and calling the
 * listeners. save and load share a tab-separated line format, and save writes entries oldest
 * first, so a load restores the same eviction order. mergeFrom folds another map in under the same
 * capacity rule.
 */
package com.mivorio.dev455392.app604548;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev455392.app604548.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by the track's URI. At most capacity entries are
 * kept: adding one more drops the least recently used entry and deletes its downloaded file.
 * All methods are thread-safe; the listeners are called outside the lock.
 *
 * The cache file holds one UTF-8 line per entry, least recently used first:
 * key TAB state TAB cached TAB fileName TAB progress.
 */
public class AudioCacheMap {

    /**
     * Any setter on this map creates an entry that is evicted at once, because one entry already
     * exceeds capacity 0, so the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Both listeners are read once into a local before use, so a concurrent reassignment cannot
     * change the listener between the null check and the call.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order means get and put move a key to the end, so getItem, getState, isCached and
     * getFileName also count as use, while hasEntry does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Filled under the lock and drained outside it, so file deletion and listener calls never run
     * while the lock is held.
     */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The entry for key, created when absent. Called with the lock held. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // With capacity 2 and keys a then b, adding c makes the size 3, and a, the least
            // recently used, is moved to evicted.
            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                evicted.add(eldest.next());
                eldest.remove();
            }
        }
        return item;
    }

    /** Deletes the downloaded files of evicted entries and reports each through deleteListener. */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            // Snapshot and clear under the lock; entries evicted while the files are being deleted
            // wait for the next drain.
            dropped = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            CacheItem item = entry.getValue();
            File file = new File(getDirectory(), item.fileName);
            // Only entries marked cached with a non-empty file name that exists on disk are
            // deleted and reported.
            if (item.cached && item.fileName.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    /** Called after an item changed: handles evictions, then tells the status listener. */
    private void changed(String key) {
        // Evicted files are handled first, so the status listener sees the cache after cleanup.
        deleteEvicted();
        StatusListener listener = statusListener;
        if (listener != null) {
            // The state is read again after the lock was released, so it may show a later write,
            // and an entry evicted at once reports NONE.
            listener.onStatusChanged(key, getState(key));
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a new CacheItem carrying the path, never the stored instance, and an empty
        // item when the key is absent.
        return item != null ? new CacheItem(item, getFilePath(key)) : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    public void setState(String key, CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        changed(key);
    }

    public void setProgressAndState(String key, int progress, CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            item(key).cached = downloaded;
        }
        changed(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            // A null name is stored as "", so the getters and deleteEvicted can call length()
            // without null checks.
            item(key).fileName = fileName != null ? fileName : "";
        }
        changed(key);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The local file of key in getDirectory(), or "" when it has no file name. */
    public synchronized String getFilePath(String key) {
        // Calling the synchronized getFileName again is allowed because monitors are reentrant.
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /** The audio files' directory, in the app's folder on external storage. */
    public String getDirectory() {
        // Built on every call from the external storage root, so it follows that root rather than
        // being fixed when the map is created.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev455392.app604548/cache/audio").getPath();
    }

    /** A name for the file of key that no file in getDirectory() has yet. */
    public String createFileName(String key) {
        // Checks names on disk only: if N already exists, it tries 1_N, then 2_N, until one is
        // free.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        String fileName = name;
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    /** Copies the other map's entries into this one; they replace entries with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map is snapshotted under its own lock, then copied under this one, so the
            // two locks are never held together.
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            synchronized (this) {
                // Fields are copied into this map's own item, so the two maps never share a
                // CacheItem, and entries past capacity are evicted in the order they arrive. The
                // status listener is not called for merged entries.
                copy(entry.getValue(), item(entry.getKey()));
            }
        }
        deleteEvicted();
    }

    private static void copy(CacheItem from, CacheItem to) {
        to.state = from.state;
        to.cached = from.cached;
        to.fileName = from.fileName;
        to.progress = from.progress;
    }

    public synchronized void save(OutputStream out) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Oldest entries come first in iteration, so load recreates them in the same least
            // recently used order.
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t"
                    + item.fileName + "\t" + item.progress + "\n");
        }
        // Flushes without closing; the caller owns and closes the stream.
        writer.flush();
    }

    /** Adds the entries of a file written by save. */
    public void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so "k\tNONE\tfalse\t\t0", which has an
            // empty file name, still splits into 5 fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                // Lines read before the bad one stay in the map.
                throw new IOException("Bad cache line: " + line);
            }
            synchronized (this) {
                CacheItem item = item(fields[0]);
                // An unknown state name throws IllegalArgumentException, and a non-numeric
                // progress throws NumberFormatException. Both propagate as unchecked exceptions.
                item.state = CacheState.valueOf(fields[1]);
                item.cached = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
                item.progress = Integer.parseInt(fields[4]);
            }
        }
        // Files of entries evicted while loading are deleted here, and the status listener is not
        // called.
        deleteEvicted();
    }
}
