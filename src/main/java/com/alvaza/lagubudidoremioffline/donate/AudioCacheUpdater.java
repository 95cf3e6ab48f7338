/*
 * A registered map is changed in place, so a map the app already holds sees the update too;
 * otherwise a new map is read from the file, changed and written back. The request's extras are
 * all copied into the result broadcast, so listeners get KEY, AUDIO_CACHE_FILENAME and the rest
 * back unchanged.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Records a finished download in a cache file that is not the one AudioCacheService serves: the
// item under KEY is marked downloaded in the map of AUDIO_CACHE_FILENAME, read from its file unless
// it is registered, and the file is saved. SAVED or ERROR carries the request's extras back.
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Evictions while reading past capacity delete the files of the downloaded items
                // dropped, with no one told.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // the file is written new
                }
            }
            // Marked downloaded before the status change, so a status callback on a registered map
            // already sees the item as cached.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A malformed file makes read throw before this point, so that file is left as it was
            // and ERROR is sent.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.alvaza.lagubudidoremioffline.donate.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
