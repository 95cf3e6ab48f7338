/*
 * Runs the audio cache as an Android service: public methods and start actions change the current
 * AudioCacheMap or start worker services, and four inner receivers take the workers' local
 * broadcasts, update the map and rebroadcast the outcome under AudioCache actions. onCreate must
 * run before anything else, since it creates the broadcast manager, the notification channel and
 * the receivers. Maps are shared through a static registry keyed by cache filename, which
 * setCurrentFile, startSave and the loader results read and write. Downloads hold a foreground
 * notification counted by foregroundCount alongside the pendingDownloads set, and when the count
 * drops to zero any changes newer than the last save are written out. Downloads that finish for a
 * cache file that is no longer current are passed on to AudioCacheUpdater.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService holds the current AudioCacheMap, loads and saves it through AudioCacheLoader and
// AudioCacheSaver, starts downloads through FileDownloader and reports every change as a local broadcast.
public class AudioCacheService extends Service implements StatusListener {
    // stores the currently loaded audio cache filename when a new one is loaded
    String currentFilename = "";
    /**
     * savingFilename and loadingFilename each lock one operation. Each is set when a save or load
     * starts and reset to empty by the matching result, cancel or error broadcast, so a second
     * request for the same file is skipped while one is running. queuedFilename names a cache file
     * to load once the current save ends; the saver handlers load it and then clear it.
     */
    private String savingFilename, loadingFilename, queuedFilename = "";
    /**
     * Wall-clock milliseconds of the last status change or merge and of the last SAVED broadcast
     * for savingFilename. Both start at 0, so nothing counts as unsaved until the first change.
     */
    private long lastSaveTime, lastChangeTime = 0;

    // lightweight broadcast manager for in-app broadcast
    LocalBroadcastManager localBroadcastManager;

    /**
     * Registry of maps by cache filename, shared by every instance in the process and created on
     * first registration. setCurrentFile and the loader handlers look maps up here. Entries stay
     * until they are replaced or removed, so a map can outlive the service instance that
     * registered it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional second receiver of status changes. statusCallback forwards to it after broadcasting
     * and skips it while it is null.
     */
    private StatusListener.StatusCallback statusListener;

    /**
     * Used to post progress updates under the same id that startForeground uses, which replaces
     * the foreground notification in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts foreground requests still outstanding. It goes up once per download() call that
     * passes the pending check and down once per finished, cancelled or failed download, or when
     * download() returns without starting one. The notification is removed only when the count
     * reaches zero.
     */
    private int foregroundCount;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy, so a non-null field means the receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs that have been handed to FileDownloader, or reported as DOWNLOADING, and have not yet
     * finished, been cancelled or failed. The set is created on the first add and set back to null
     * whenever a removal empties it, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    // listener registered with cacheMap for file deletion broadcasts
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean result) {
            // Deletions reported by the map become the same DELETED and ERROR broadcasts that
            // deleteCache uses, with the URI as the key and the path formatted into the error
            // message.
            if (result) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // most recently loaded audio cache instance, AKA the "current" map the service is serving from
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);

    // listener registered with cacheMap for status updates
    private StatusListener.StatusCallback statusCallback = new StatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // Every status change marks the map as unsaved, and this is what gives
            // saveCurrentIfChanged and the ONLY_IF_CHANGED save something to do.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so a receiver can turn it back with
            // CacheItem.Status.valueOf; renaming a constant changes what is broadcast.
            broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            // The direct listener gets the same filename and status as the broadcast; it is
            // optional and skipped while null.
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Capacity passed to every new AudioCacheMap built here: in the field initializer, in
     * setCurrentFile and in onCreate.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Raises foregroundCount before posting. Every call reuses the same notification id, so
     * repeated calls update one notification instead of stacking several; each call is undone by
     * one releaseForeground.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored. This keeps null keys
     * and values out of the ConcurrentHashMap, which rejects both. A second map for the same
     * filename replaces the first.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // Created lazily on first registration; getCacheMap returns null until then.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Records in the private AudioCacheService preferences that a cache file is to be treated as
     * missing. It is used after a merged file is deleted and when a merge load finds no file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // mark this file as not existing in the preferences file
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // The key is notfound_ followed by the cache filename, for example
                    // notfound_songs.cache for a file named songs.cache.
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() writes to disk asynchronously and reports no failure. Later reads of
                    // these preferences see the flag at once, even though it may not yet be on
                    // disk.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the named file. The saver's SAVED, CANCELLED or ERROR broadcast
     * later clears savingFilename through AudioCacheSaverReceiver. Nothing happens for a null or
     * empty filename or a null map.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // only save if a file was passed in, if we actually have some data,
            // and if the file is not already being saved
            if (map != null) {
                // Skips a repeat save of the file already being saved. A save of a different file
                // still starts and takes over savingFilename; after that, only results for the
                // newer file are acted on.
                if (!filename.equals(savingFilename)) {
                    Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
                    // Registered before the saver starts, so getCacheMap(filename) returns this
                    // exact map from now on.
                    registerCacheMap(filename, map);
                    cacheSaverIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME", filename);
                    // Set before the saver starts, so a second startSave for the same file is
                    // skipped even if it arrives before the saver reports back.
                    savingFilename = filename;
                    // startForegroundService is needed on Android 8 and later to start a service
                    // from the background. The platform then expects the started service to call
                    // startForeground soon after.
                    ContextCompat.startForegroundService(this, cacheSaverIntent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before anything has been registered, or when no
     * map is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     * With an empty currentFilename, startSave does nothing.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Sent by download() when overwrite is false and the cached file still exists; no download is
     * started in that case.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: a change at 1000 ms and a save at 1200 ms give false. A later change at 1500 ms
     * gives true until the next SAVED broadcast moves lastSaveTime past it.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so text and progress set for one download stay on the builder
     * until changed; download() resets the text to empty before each foreground post. The channel
     * id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the text after the last forward slash or, only when there is none, after the last
     * backslash. Examples: /a/b/song.mp3 gives song.mp3; C:\music\x.mp3 gives x.mp3; a/b\c gives
     * b\c; a name with no separator is returned whole; null gives an empty string.
     */
    static String baseName(String path) {
        String result = path != null ? path : "";
        int lastChar = result.lastIndexOf('/');
        if (lastChar < 0) {
            lastChar = result.lastIndexOf('\\');
        }
        if (lastChar >= 0) {
            result = result.substring(lastChar + 1);
        }
        return result;
    }

    /**
     * ArraySet ignores duplicates, so a URI reported twice still needs only one removal.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the current map under any filename, not only currentFilename. It keeps startSave's
     * rule that a save already running for that filename is not started again.
     */
    final void saveCache(String filename) {
        // save the map
        startSave(filename, cacheMap);
    }

    /**
     * This setter and the two below forward to the current map and do nothing once onDestroy has
     * set cacheMap to null.
     */
    public final void setItemLimit(String fromUri, int itemLimit) {
        if (cacheMap != null) {
            cacheMap.setItemLimit(fromUri, itemLimit);
        }
    }

    public final void setItemStatusWithLimit(String fromUri, int itemLimit, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusWithLimit(fromUri, itemLimit, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Sent when a download finishes for the current map and, for another cache file, once
     * AudioCacheUpdater reports SAVED.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes filename the current cache. If no map is registered, a fresh empty map is registered
     * and a load is started; AudioCacheLoaderReceiver calls this method again when LOADED arrives
     * for the same filename, and whatever map is registered by then becomes current. If the
     * registry still holds the placeholder, map equals cacheMap and no merge runs.
     */
    final void setCurrentFile(String filename, boolean mergePrevious) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The fresh map takes over before the load finishes, so status changes made meanwhile
            // are recorded in it and can be merged into the loaded map when LOADED arrives with
            // mergePrevious true.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, cacheMap);

            // The load runs asynchronously; until LOADED arrives, the placeholder holds only
            // changes made after this call.
            loadCache(filename);
        }
        else {
            // onDestroy clears both listeners on the map it drops, so a map taken from the
            // registry gets them reattached before it becomes current.
            map.deleteListener = fileDeleteListener;
            map.statusCallback = statusCallback;
            // the map is already loaded, so just switch to it,
            // merging the previous cache map into it if asked to
            if (mergePrevious && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set after loadCache, which does not read it. Later downloads stamp this name into their
        // requests.
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, the file is already cached and present, or a
     * FileDownloader request was started. Returns false for a null map, a null or empty URI, or no
     * network. A started request keeps one foreground count until its DOWNLOADED, CANCELLED or
     * ERROR result, or the updater's result, releases it.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A URI that is already pending returns true without raising the count, so repeated
        // requests for the same URI hold the notification only once.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // The notification is raised before any checks; the paths that return early below
        // release it again.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // A null or empty URI falls through to the failure path at the end, which releases the
        // count raised above.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (overwrite == false) {
                // The cached copy is checked only when the caller allows reuse; with overwrite
                // true the download always goes ahead.
                if (cacheMap.isFileCached(fromUri)) {
                    // the file is marked as cached and the client doesn't want it replaced, but download it
                    // again if it doesn't actually exist
                    String cachePath = cacheMap.getCachePath(fromUri);
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        // Status is reset to READY, and the count raised above is given back at
                        // once because no work was started.
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, cachePath);
                        releaseForeground();
                        return true;
                    }
                }
            }
            // if we get this far, we will go ahead with the download request
            if (NetworkStatus.isAvailable()) {
                // QUEUED is set before the request is sent. FileDownloaderReceiver later moves the
                // item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // make sure the destination directory exists
                (new File(cacheMap.getCacheFolder())).mkdirs();
                // A new temp path is made for each request and stored on the item, where
                // getTempPathFor can read it back. The downloader itself is given the final cache
                // path.
                String tempPath = cacheMap.newTempPath(fromUri);
                cacheMap.setTempPath(fromUri, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY", autoplay);
                // The cache filename current at request time. FileDownloaderReceiver compares it
                // with currentFilename when the result arrives, to choose between updating the
                // current map and handing the result to AudioCacheUpdater.
                downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TIMESTAMP", System.currentTimeMillis());
                // add an extra for autoplay, so we will know what to call to autoplay when the file is downloaded
                if (intent != null) {
                    downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached-copy shortcut above is skipped.
                downloadIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimes = new ArrayList<String>();
                unacceptableMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.alvaza.lagubudidoremioffline.donate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                startService(downloadIntent);
                // The URI is marked pending only after the service start is requested. The
                // foreground count raised on entry stays held until a result broadcast releases
                // it.
                addPendingDownload(fromUri);
                return true;
            }
        }

        // failure result returned to denote that the file could not be downloaded
        releaseForeground();
        // Reached for a null map, a null or empty URI, or no network; the count raised on entry is
        // given back before returning false.
        return false;
    }

    // Releases one foreground request. The count is clamped at zero so a surplus release cannot
    // leave it negative; at zero, any unsaved changes are saved before the notification is removed.
    private void releaseForeground() {
        // Example: two downloads raise the count to 2. The first result brings it to 1, and the
        // notification stays. The second brings it to 0, saves any changes and removes the
        // notification. Zero and below are handled the same way.
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            // The save runs once, after the last outstanding download or request, rather than
            // after each one.
            saveCurrentIfChanged();
            // Passing true also removes the notification from the status bar.
            stopForeground(true);
        }
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheFolder() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCacheFolder();
        }
        return result;
    }

    /**
     * Starts AudioCacheLoader for the named file; null and empty names are ignored. The result
     * arrives at AudioCacheLoaderReceiver, which clears loadingFilename on a LOADED for the
     * current file, on a CANCELLED, or on an error for that file.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // don't load if it's already loading
            if (!filename.equals(loadingFilename)) {
                // get the intent ready and take note of what we're trying to load so we don't do it again
                Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME", filename);
                // Set before the start, so a repeat call for the same file is skipped while the
                // load runs.
                loadingFilename = filename;
                startService(cacheLoaderIntent);

                // if this is also the queued filename, clear it out
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Shared by deleteCache and by the map's delete listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Kept is stored as the item's downloaded flag. Passing false is the same change deleteCache
     * makes after removing a file.
     */
    public final void setItemKept(String fromUri, boolean isKept) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, isKept);
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used when loads, saves or
     * downloads fail without a message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the failing key in FILE and a readable message. The key is a URI for download and
     * delete errors.
     */
    final void broadcastErrorFor(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Shorthand for download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Removes the cached file for one item. The parameter is used as the map key, which is why
     * onStartCommand passes the FROM_URI extra here. Returns true as soon as the item is cached
     * and the network check passes, before the asynchronous delete ends; the outcome arrives later
     * as a DELETED or ERROR broadcast. If the file is already missing, the item is reset at once
     * and no broadcast is sent.
     */
    public final boolean deleteCache(final String filename) {
        if (cacheMap != null && filename != null) {
            if (filename.length() > 0) {
                if (NetworkStatus.isAvailable()) {
                    if (cacheMap.isFileCached(filename)) {
                        final String path = cacheMap.getCachePath(filename);
                        // A null or empty path still returns true, without touching the item.
                        if (path != null && path.length() > 0) {
                            // check that the file exists
                            File file = new File(path);
                            if (file.exists()) {
                                // use FileDeleteTask to handle the file deletion
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        if (result) {
                                            // The callback reads the cacheMap field when it runs,
                                            // so it updates whichever map is current at that
                                            // moment.
                                            cacheMap.setDownloaded(filename, false);
                                            cacheMap.setStatus(filename, CacheItem.Status.READY);
                                            broadcastDeleted(filename, path);
                                        } else {
                                            broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                // execute starts the deletion; the callback above receives its
                                // result.
                                deleteTask.execute(path);
                            } else {
                                // even though it may already not exist, we want to ensure that the file is no longer marked as downloaded
                                cacheMap.setDownloaded(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        // failure result returned for an empty name, an item that isn't cached, or when the status check fails
        return false;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Like the getters below, this forwards to the current map and gives false or an empty string
     * once onDestroy has dropped the map.
     */
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(fromUri);
        }
        return result;
    }

    public final boolean isFileCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isFileCached(fromUri);
        }
        return result;
    }

    /**
     * Returns the final path the downloader writes to for this URI.
     */
    public final String getCachePathFor(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCachePath(fromUri);
        }
        return result;
    }

    /**
     * Returns the temp path stored by download() for this URI.
     */
    public final String getTempPathFor(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getTempPath(fromUri);
        }
        return result;
    }

    /**
     * Sent when a load of the current file finishes, or when a merge-and-delete load has been
     * merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loader and saver cancellations both use this one CANCELLED action; only the filename tells
     * them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind hands out a new ServiceBinder built around this instance; clients reach the public
     * methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles AudioCacheLoader results. LOADED changes state only for the current file or for a
     * merge-and-delete load. CANCELLED and the error actions act only on loadingFilename, except
     * that a merge-and-delete FILE_NOT_FOUND marks the file as missing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // there are two actions we may want to take when this broadcast is received
                    // the first is to merge caches and delete the file
                    // the second is to set the cache resulting in this broadcast as the current service cache
                    if (intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.MERGE_AND_DELETE", false)) {
                        // merged stays false when the loaded file is the current file or when no
                        // map is registered for it; then nothing is broadcast.
                        boolean merged = false;

                        if (!filename.equals(currentFilename)) {
                            // merge the current cache map into the loaded one, make it current,
                            // then delete the loaded file
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = fileDeleteListener;
                                map.statusCallback = statusCallback;
                                // Changes in the current map are merged into the loaded map, not
                                // the other way round, and the loaded map then becomes current.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The loaded map is registered under currentFilename, so the next
                                // save of the current file writes the merged result. The loaded
                                // file's own entry is removed below.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files folder, so the merged source file is looked for there.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // the result is not needed
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // mark it as not existing
                                markNotFound(AudioCacheService.this, filename);
                                // drop the merged map so it isn't used again
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merged map as unsaved, so the next saveCurrentIfChanged
                            // writes it.
                            lastChangeTime = System.currentTimeMillis();
                            // The broadcast carries the merged file's name, not currentFilename.
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // if it matches the current filename, use the returned cacheMap
                        if (filename.equals(currentFilename)) {
                            // Passing true merges the placeholder map, with any changes made while
                            // the load ran, into the loaded map when the two differ.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // let everyone know the load is finished
                            broadcastLoaded(filename);
                            // Cleared last, after the map switch and the broadcast, so a new load
                            // of this file can start again.
                            loadingFilename = "";
                        }
                    }
                }
            }
            // the loader was cancelled while working on the current file
            else if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
                // Cancellations for any file other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // a file that was to be merged is marked as not found so it isn't tried again,
            // otherwise a failed load of the current file is reported as an error
            else if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Only the merge case is flagged here. The name may be null, and markNotFound
                    // ignores null and empty names.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // A failed load of the file being loaded is sent as the generic error,
                        // without the filename.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // if something goes wrong with the loader, just clear the lock so the next call will work
            else if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
                // check to make sure this is not the result of a merge and delete
                boolean mergeAndDelete = intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFilename only. Each of SAVED, CANCELLED and ERROR
     * clears the save lock and then starts the queued load, if there is one, so a load waits
     * behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
                // ignore anything but the file being saved
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Only a SAVED result moves lastSaveTime, so after a cancelled or failed save the
                // map still counts as unsaved.
                lastSaveTime = System.currentTimeMillis();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Cleared after the broadcast, so a new save of the same file can start.
                savingFilename = "";

                // load a queued file now that the save is done
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    // loadCache clears queuedFilename itself when the names match. The assignment
                    // after it covers the case where the load was skipped because that file is
                    // already loading.
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
            // save cancelled
            else if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // let anyone who may be listening know that our save was cancelled
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // let anyone who may be listening know that our save failed
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each result carries the cache filename that was current when
     * the request was made. Results for that file, or for URIs the current map knows, update the
     * current map; results for another cache file can also be handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null when the result lacks the extra, which makes isCurrentFilename false.
            String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);

            if ("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // this will kick out if I'm not the current filename and the item isn't in my cacheMap
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH");
                        // DOWNLOADING also adds the URI to the pending set, so a download() call
                        // for it during the transfer returns early. foregroundCount is not raised
                        // here.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alvaza.lagubudidoremioffline.donate.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH");
                    // A result for another cache file is handed to AudioCacheUpdater below and is
                    // only marked in the current map; its autoplay, DOWNLOADED broadcast and
                    // release follow the updater's SAVED.
                    boolean toUpdater = !isCurrentFilename && filename != null && filename.length() > 0
                            && toPath != null && toPath.length() > 0;
                    // this will kick out if I'm not the current filename and the item isn't in my cacheMap
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        // The item is marked in the current map even when the result belongs to
                        // another cache file, as long as the map knows the URI.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (!toUpdater) {
                            // autoplay the file now that it is downloaded, if asked to
                            boolean autoplay = intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY", false);
                            if (autoplay) {
                                // A cancelled PendingIntent is skipped silently; the download
                                // still counts as finished.
                                PendingIntent playIntent = intent.getParcelableExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // unable to process when playIntent is cancelled.
                                    }
                                }
                            }

                            // Worked out before the removal below. A result for the current file
                            // always releases one count; a result for another file releases one
                            // only if its URI was pending. Example: URI u requested under the
                            // current file finishes while pending, so it is removed, DOWNLOADED is
                            // sent and the count drops by one.
                            boolean wasPending = isCurrentFilename || isPendingDownload(fromUri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Sent even when the result did not come from a pending request.
                            broadcastDownloaded(fromUri, toPath);
                            if (wasPending) {
                                releaseForeground();
                            }
                        }
                    }
                    if (toUpdater) {
                        // register the downloaded file in the cache file it was requested for
                        Intent registerMapIntent = new Intent("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Every extra of the downloader's result is copied, including AUTOPLAY
                            // and AUTOPLAY_INTENT when present, so they reach the updater with the
                            // request. KEY and PATH then name the item and the file for it.
                            registerMapIntent.putExtras(intent.getExtras());
                        }
                        registerMapIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUDIO_CACHE_FILENAME", filename);
                        registerMapIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.KEY", fromUri);
                        registerMapIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.PATH", toPath);
                        // Started as a foreground service, the same way startSave starts the
                        // saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, registerMapIntent);
                    }
                }
            }
            else if ("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // this will kick out if I'm not the current filename and the item isn't in my cacheMap
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts read as 0.
                        long bytesDownloaded = intent.getLongExtra("com.alvaza.lagubudidoremioffline.donate.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.alvaza.lagubudidoremioffline.donate.extra.TOTAL_BYTES", 0);
                        String shortPath = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH");
                        if (shortPath == null) {
                            shortPath = "";
                        } else {
                            shortPath = AudioCacheService.baseName(shortPath);
                        }

                        // Byte counts are cast to int for setProgress. Example: 5,000,000 of
                        // 20,000,000 bytes shows a quarter-filled bar under the file's base name.
                        Notification updatedNotification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                                .build();
                        // Posting under the foreground id updates the existing notification in
                        // place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, updatedNotification);
                    }
                }
            }
            else if ("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // this will kick out if I'm not the current filename and the item isn't in my cacheMap
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        // Downloads get no CANCELLED broadcast of their own; only the item status
                        // changes here.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // The same release rule as for DOWNLOADED: the current file always
                        // releases, and another file releases only if its URI is pending.
                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseForeground();
                        }
                    }
                }
            }
            else if ("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // this will kick out if I'm not the current filename and the item isn't in my cacheMap
                    if (isCurrentFilename || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URI; without one,
                        // the generic error with no key is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a cache file that was
     * not current. Only SAVED broadcasts DOWNLOADED; CANCELLED and ERROR only release the pending
     * URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.PATH");
                    // Autoplay for these downloads is deferred to this point, after the updater
                    // reports SAVED.
                    boolean autoplay = intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The foreground count is released only for a pending URI; DOWNLOADED is
                    // broadcast either way.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // the updater was cancelled; release the pending download
            else if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Results for URIs that are not pending are ignored here.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }
            // if something goes wrong with the updater, release the pending download
            else if ("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Must run before any request. It creates localBroadcastManager, which every broadcast method
     * uses, as well as the notification channel and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // used for all local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8 on; on older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // if the cacheMap has not been set or is the empty map, create a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer has already built a map with fileDeleteListener. That works
            // because the field is declared above cacheMap and Java runs initializers in textual
            // order.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
        }
        // statusCallback is declared below cacheMap, so the initializer could not pass it; it is
        // attached here instead.
        cacheMap.statusCallback = statusCallback;

        // create and register the file downloader receiver
        if (downloaderReceiver == null) {
            // Each action listed here has a branch in FileDownloaderReceiver; an action added on
            // one side needs adding on the other.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // create and register the audio cache saver receiver
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.alvaza.lagubudidoremioffline.donate.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The save lock starts empty once the receiver that clears it is registered.
                savingFilename = "";
            }
        }

        // create and register the audio cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        // create and register the audio cache updater receiver
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }
    /**
     * Receivers are unregistered first, so results from running workers no longer reach this
     * instance. The final save below still starts, but its SAVED broadcast is not received here.
     */
    @Override
    public void onDestroy() {
        // unregister the receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // With the saver receiver gone, lastSaveTime is not updated after this save.
        saveCurrentIfChanged();

        // detach the listeners from the current map and drop it
        if (cacheMap != null) {
            // The map may stay in the static registry and be picked up by another instance, which
            // reattaches its own listeners in setCurrentFile or the loader handler.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        // After this, the public getters return empty results and the setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only the default handling runs; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true requests onRebind() for later clients
        return true;
    }

    /**
     * Only the default handling runs; removing the task does not save or stop anything here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry one of the four actions below; any other action
        // is ignored.
        String action = intent.getAction();
        if (action.equals("com.alvaza.lagubudidoremioffline.donate.AudioCache.action.START")) {
            // starting the service is all that is needed
        }
        else if (action.equals("com.alvaza.lagubudidoremioffline.donate.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
            // An empty filename falls back to currentFilename; if that is empty too, saveCache
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // with ONLY_IF_CHANGED set, only save when there are unsaved changes
            if (!intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // Example: with ONLY_IF_CHANGED true and no change since the last SAVED, the save
                // is skipped. Without the extra, the save always starts, subject to startSave's
                // lock.
                saveCache(filename);
            }
        }
        else if (action.equals("com.alvaza.lagubudidoremioffline.donate.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
            // if the filename is null or empty, but the current filename is not, use the current filename
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // loadCache only starts the loader. Unlike setCurrentFile, it does not make the file
            // current, so its LOADED result is applied only if the name already matches
            // currentFilename.
            loadCache(filename);
        }
        else if (action.equals("com.alvaza.lagubudidoremioffline.donate.AudioCache.action.DOWNLOAD")) {
            // The result of download() is not reported back to the sender; the outcome arrives
            // later as broadcasts.
            download(intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI"),
                     intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.alvaza.lagubudidoremioffline.donate.AudioCache.action.DELETE")) {
            // The FROM_URI extra is passed as deleteCache's key.
            deleteCache(intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver
        // this intent.
        return START_NOT_STICKY;
    }
}
