/*
 * Every accessor locks the map because worker services reach it from their own threads; even get
 * reorders an access-ordered LinkedHashMap, so reads need the lock too. Setters create an item on
 * first use through item(), so setting any field of an unknown URI adds it and may evict the least
 * recently used one. write and read are the two halves of the tab-separated file format used by
 * the loader, saver and updater services; tempPath is not written, so it does not survive a save
 * and load.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// The items of one audio cache file, keyed by the URI each is downloaded from and kept in least
// recently used order. A map that outgrows its capacity drops its least recently used item and
// deletes that item's file. Its file holds one item a line: URI, status, downloaded and limit,
// separated by tabs.
public class AudioCacheMap {
    /**
     * Told after an evicted item's file is deleted; result is also true when the file was already
     * gone.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * With capacity 0, every put is evicted straight away (size 1 > 0), so setters on EMPTY write
     * into items that are dropped at once and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // app-specific external storage, so no permission is needed from API 19 on
    private static final String CACHE_FOLDER = "Android/data/com.alvaza.lagubudidoremioffline.donate/cache/audio";

    /**
     * Set by the owning service; setStatus reads it once into a local, so a concurrent change
     * can't slip in between the null check and the call.
     */
    StatusListener.StatusCallback statusCallback;
    FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true moves an entry to the end on every get and put, so the eldest entry is
        // always the least recently used; 16 and 0.75 are the usual initial size and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With capacity 2, a third new URI makes size 3 > 2, and
                // the least recently used of the three is removed.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only downloaded items have a file at their cache path; a queued or failed item
                // is dropped with nothing deleted and no report.
                if (item.downloaded) {
                    String path = getCachePath(item.key);
                    File file = new File(path);
                    // delete returns false when no file was there too, so a file that is already
                    // missing still counts as success.
                    boolean result = file.delete() || !file.exists();
                    FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(item.key, path, result);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    // The same URI always gives the same path; the hash keeps equal base names apart.
    public String getCachePath(String fromUri) {
        // The URI's hash, as unsigned hex, comes before the base name, so two URIs whose base
        // names are the same get different paths unless their hashes collide.
        return getCacheFolder() + "/" + Integer.toHexString(fromUri.hashCode()) + "_" + AudioCacheService.baseName(fromUri);
    }

    public String newTempPath(String fromUri) {
        // The millisecond timestamp keeps successive temp paths for the same URI apart.
        return getCachePath(fromUri) + "." + System.currentTimeMillis() + ".tmp";
    }

    public synchronized void setTempPath(String fromUri, String tempPath) {
        item(fromUri).tempPath = tempPath;
    }

    public synchronized String getTempPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives "" and is not added.
        return item != null ? item.tempPath : "";
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a new detached item keyed by "", so changes made to it never reach
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isFileCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        // The callback runs outside the lock, so a slow listener doesn't block other threads that
        // use the map.
        synchronized (this) {
            item(fromUri).status = status;
        }
        StatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setItemLimit(String fromUri, int itemLimit) {
        item(fromUri).limit = itemLimit;
    }

    public void setItemStatusWithLimit(String fromUri, int itemLimit, CacheItem.Status status) {
        // The limit is set first, so a listener told of the status already sees the new limit.
        setItemLimit(fromUri, itemLimit);
        setStatus(fromUri, status);
    }

    // The other map's items replace those under the same URI.
    public synchronized void merge(AudioCacheMap other) {
        ArrayList<CacheItem> otherItems;
        synchronized (other) {
            // The other map is locked only while its values are copied, and its order is kept,
            // least recently used first.
            otherItems = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : otherItems) {
            // The same CacheItem objects are then held by both maps, and these puts may evict this
            // map's own items, deleting their files, once the union exceeds capacity.
            items.put(item.key, item);
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        // Values come out least recently used first, and read re-adds them in file order, so a
        // save and load keeps the eviction order.
        for (CacheItem item : items.values()) {
            writer.write(item.key + "\t" + item.status.name() + "\t" + item.downloaded + "\t" + item.limit + "\n");
        }
        // Flushed but not closed: the caller owns the stream and closes it.
        writer.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t");
            if (fields.length != 4) {
                throw new IOException("Malformed audio cache line: " + line);
            }
            try {
                // The item is added before its fields are parsed, so a bad status or limit leaves
                // it in the map with default values when the exception ends the read.
                CacheItem item = item(fields[0]);
                item.status = CacheItem.Status.valueOf(fields[1]);
                // parseBoolean never throws: anything other than "true", in any case, reads as
                // false.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.limit = Integer.parseInt(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed audio cache line: " + line, e);
            }
        }
    }
}
