/*
 * A missing map counts as ERROR, and the file is opened only once a map exists, so an unknown name
 * never truncates a file. The service goes to the foreground before any work and leaves it after
 * the broadcast. AudioCacheUpdater shows the same notification.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the AudioCacheMap registered under FILENAME to that file in the app's private files and
// reports SAVED or ERROR. It is started as a foreground service, so it shows a notification while
// it works.
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioService's 1 and AudioCacheUpdater's 3, so the services' notifications
     * don't replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // on the channel that AudioCacheService creates
    static Notification foregroundNotification(Context context) {
        // From API 26 on, a notification whose channel id doesn't exist is not shown, so
        // "audio_cache" must match the channel that AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            // MODE_PRIVATE replaces whatever the file held before.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcastIntent = new Intent("com.alvaza.lagubudidoremioffline.donate.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // true removes the notification as well as leaving the foreground.
        stopForeground(true);
    }
}
