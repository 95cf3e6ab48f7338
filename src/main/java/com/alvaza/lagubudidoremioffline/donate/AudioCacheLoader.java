/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread. The new
 * map is registered only after the whole file has been read, so a missing or malformed file leaves
 * any map already registered under that name untouched. MERGE_AND_DELETE is not acted on here; it
 * is passed through to the broadcast for whoever listens.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads an audio cache file from the app's private files into an AudioCacheMap, registers the map
// with AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
        String result = "LOADED";
        // With a null listener, evictions while reading past capacity go unreported, but the files
        // of evicted downloaded items are still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.alvaza.lagubudidoremioffline.donate.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME", filename);
        // An absent flag is echoed back as false.
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.alvaza.lagubudidoremioffline.donate.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
