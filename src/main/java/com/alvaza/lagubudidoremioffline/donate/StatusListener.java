/*
 * Declares only the nested callback, which receives a file name together with that cache item's
 * new status.
 */
package com.alvaza.lagubudidoremioffline.donate;

// Marks a component that reports cache item status changes through a StatusCallback.
public interface StatusListener {
    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
