/*
 * Its fields are public and unguarded: AudioCacheMap does the locking. empty() gives a new
 * detached item on each call, never a shared one, so changes made to one affect nothing else.
 */
package com.alvaza.lagubudidoremioffline.donate;

// One entry of an AudioCacheMap, keyed by the URI the audio is downloaded from.
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public Status status = Status.READY;
    public boolean downloaded;
    public int limit;
    public String tempPath = "";

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
