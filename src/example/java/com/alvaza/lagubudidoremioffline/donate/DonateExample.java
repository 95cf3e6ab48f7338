/*
 * Drives the app's audio cache, playlist and soundboard services under Robolectric in three stages
 * and prints each step along with every local broadcast that comes back. The printer receiver is
 * registered before anything is sent, so broadcasts raised while a service runs appear as indented
 * lines under the step that caused them. runStartedService plays the system's part by building and
 * running whichever IntentService the last step started, and idle drains the main looper so queued
 * callbacks and broadcast deliveries happen before the next print. The download stage needs a
 * local HTTP server, which is stopped as soon as the download has run.
 */
package com.alvaza.lagubudidoremioffline.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.TreeSet;

/**
 * Runs the app under Robolectric, which stands for Android here: it sends the intents that the
 * app's screens send, runs each service that another one starts, and prints what comes back.
 * The audio file to serve is named by the system property "audio".
 */
@RunWith(RobolectricTestRunner.class)
public class DonateExample {
    /**
     * Prepended to short action names when intents are built, and stripped from printed actions,
     * so a line reads e.g. "AudioCache.broadcast.SAVED" rather than the full name.
     */
    private static final String PREFIX = "com.alvaza.lagubudidoremioffline.donate.";

    private final Application app = RuntimeEnvironment.getApplication();

    // prints every local broadcast the app sends, with its extras
    private final BroadcastReceiver printer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra key is cut after its last dot, so
            // "com.alvaza.lagubudidoremioffline.donate.extra.FILENAME" prints as
            // "FILENAME=songs.cache".
            StringBuilder line = new StringBuilder("  " + intent.getAction().replace(PREFIX, ""));
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Sorting the keys gives every printed line a fixed field order, since a Bundle's
                // key order is not defined.
                for (String key : new TreeSet<>(extras.keySet())) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
    };

    private void idle() {
        // LocalBroadcastManager delivers on the main thread, so nothing reaches the printer until
        // the main looper's queued tasks are run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Android's part: the service that the app started is run with the intent it was given.
    @SuppressWarnings("unchecked")
    private void runStartedService() throws ClassNotFoundException {
        // Takes the oldest intent passed to startService that has not been taken yet; it must name
        // its component, because the class is loaded by that name below.
        Intent intent = shadowOf(app).getNextStartedService();
        // The short class name of a class in the app's own package starts with a dot, e.g.
        // ".AudioCacheLoader", and substring(1) drops it.
        System.out.println("> " + intent.getComponent().getShortClassName().substring(1));
        // handleIntent calls onHandleIntent on this thread, so the service's work and its
        // broadcasts are finished when this returns; the cast holds only for IntentService
        // components.
        Robolectric.buildIntentService((Class<? extends IntentService>)Class.forName(intent.getComponent().getClassName()), intent)
                .create().handleIntent();
        idle();
    }

    private static Intent action(String action) {
        return new Intent(PREFIX + action);
    }

    private static void printPlayer(SoundboardService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification shows "none" when the last stopForeground asked for removal or when the
        // service never went to the foreground.
        System.out.println("  state=" + service.playState + " title=" + service.getTitle() + " notification="
                + (shadowOf(service).getNotificationShouldRemoved() || notification == null ? "none"
                        : notification.extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void run() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Filter actions must match exactly, so only these names under these prefixes get printed.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        // A broadcast matches only if the filter holds all of its categories, and the app's
        // broadcasts all add DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(printer, filter);

        // the audio cache: a song downloaded from a server on this machine, the cache saved and
        // loaded again as the current cache file
        File audio = new File(System.getProperty("audio"));
        byte[] song = Files.readAllBytes(audio.toPath());
        // Port 0 lets the OS pick a free port, which is read back for the URI; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The length is sent up front, so the downloader gets a real TOTAL_BYTES instead of
            // -1.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + audio.getName();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, action("AudioCache.action.START")).create();
        // a screen binds to the service for its API
        AudioCacheService audioCache = ((ServiceBinder<AudioCacheService>)cache.get().onBind(action("AudioCache.action.START"))).getService();
        try {
            System.out.println("Audio cache: download " + uri);
            // Each command gets its own startId (1, 2, 3); the work runs only when the service it
            // starts is run on the next line.
            cache.withIntent(action("AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 1);
            runStartedService();
        } finally {
            // In finally, so the server's thread is stopped even when the download throws.
            server.stop(0);
        }
        System.out.println("  cached=" + audioCache.isFileCached(uri) + " bytes=" + new File(audioCache.getCachePathFor(uri)).length());
        System.out.println("Audio cache: save songs.cache");
        cache.withIntent(action("AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "songs.cache")).startCommand(0, 2);
        runStartedService();
        System.out.println("Audio cache: load songs.cache as the current cache file");
        audioCache.setCurrentFile("songs.cache", false);
        cache.withIntent(action("AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "songs.cache")).startCommand(0, 3);
        runStartedService();
        System.out.println("  " + audioCache.currentFilename + ": cached=" + audioCache.isFileCached(uri) + " status=" + audioCache.getItem(uri).status);

        // the playlists: expanded from the app's own arrays and saved, then loaded again
        System.out.println("Playlists: expand songs from the app's arrays and save it to playlist.json");
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("songs", "Songs").build());
        app.startService(new Intent(PlaylistManager.ACTION_EXPAND, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "playlist.json")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // The expand intent names PlaylistManager explicitly, so this runs that class with the
        // four resource arrays and the save flag.
        runStartedService();
        System.out.println("Playlists: load playlist.json");
        app.startService(PlaylistManager.createLoadIntent(app, "playlist.json"));
        runStartedService();
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        System.out.println("  status=" + PlaylistManager.readStatus(app) + " tracks=" + playlist.tracks.size());

        // the soundboard: that playlist played, skipped, paused and stopped; Robolectric's media
        // player plays what is registered with it, so each track is registered first
        for (Playlist.Track track : playlist.tracks) {
            // Robolectric's media player refuses sources it doesn't know; MediaInfo(180000, 0) is
            // a duration of three minutes in milliseconds and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.file), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        ServiceController<SoundboardService> soundboard = Robolectric.buildService(SoundboardService.class).create();
        for (String name : new String[] {"PLAY", "SKIP", "PAUSE", "STOP"}) {
            System.out.println("Soundboard: " + name);
            // All four commands reuse startId 1 on the same service instance, so its play state
            // carries over from each command to the next.
            soundboard.withIntent(action("soundboard.action." + name)).startCommand(0, 1);
            // Lets callbacks posted by the player run before the state is printed.
            idle();
            printPlayer(soundboard.get());
        }
    }
}
