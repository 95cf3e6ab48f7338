/*
 * Every broadcast is built by result() and carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from
 * the request, so listeners can match it to their cache item; DOWNLOADED also carries all of the
 * request's extras. A failure at any step (connecting, an HTTP error status, a refused MIME type,
 * the copy or the move) ends in the single catch, which removes the part file and sends ERROR with
 * the exception text. The connection is disconnected in every case.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH with an HTTP GET and reports DOWNLOADING, PROGRESS, then
// DOWNLOADED or ERROR as local broadcasts. The file is written beside TO_PATH first and moved
// there only when complete, so a failed download never stands at the cache path.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent result(Intent request, String name) {
        Intent result = new Intent("com.alvaza.lagubudidoremioffline.donate.FileDownloader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI", request.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI"));
        result.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH", request.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH"));
        result.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.AUDIO_CACHE_FILENAME"));
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String toPath = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.TO_PATH");
        // The part file sits beside the target and is never at the cache path itself.
        File partFile = new File(toPath + ".part");
        // Sent before connecting, so listeners hear of the attempt even when the connection fails.
        localBroadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.alvaza.lagubudidoremioffline.donate.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Getting the response code sends the request. HttpURLConnection follows same-protocol
            // redirects by default, and other 3xx codes below 400 get through to the copy.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra("com.alvaza.lagubudidoremioffline.donate.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the type before any ";" is compared, exactly and with case: "text/html;
            // charset=utf-8" is checked as "text/html".
            if (contentType != null && unacceptableMimes != null && unacceptableMimes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type " + contentType);
            }

            // -1 when the server gives no length, and it is sent on as TOTAL_BYTES that way.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[65536];
                int count;
                // read returns -1 at end of stream and otherwise blocks for at least one byte, so
                // the loop stops only at the end.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One PROGRESS per read, with running totals; reads can return fewer than
                    // 65536 bytes, so how many broadcasts arrive depends on the stream.
                    Intent progress = result(intent, "PROGRESS");
                    progress.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.TOTAL_BYTES", totalBytes);
                    localBroadcastManager.sendBroadcast(progress);
                }
            }
            // The file appears at toPath only here, whole; renameTo gives false instead of
            // throwing, so a failed move is turned into an IOException.
            if (!partFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + partFile + " to " + toPath);
            }
            Intent downloaded = result(intent, "DOWNLOADED");
            // Added after the three result extras, overwriting them with the same values from the
            // request.
            downloaded.putExtras(intent);
            localBroadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Removes the partial data; a file already at toPath is left as it was.
            partFile.delete();
            Intent error = result(intent, "ERROR");
            // toString gives the exception class and message, e.g. "java.io.IOException: HTTP 404
            // Not Found".
            error.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.ERROR_MESSAGE", e.toString());
            localBroadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
