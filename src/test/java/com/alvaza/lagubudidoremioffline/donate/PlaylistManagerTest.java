/*
 * Runs PlaylistManager one intent at a time on the test thread and checks both its local
 * broadcasts and the sequence of statuses it writes to its preferences file. A preference listener
 * adds one trail entry per change: the status read back, followed by L, E or S for each job
 * reported as running. The current playlist is static state, set through setCurrentPlaylist and
 * reset in setUp, so tests do not see one another's playlists. run() clears the records, handles
 * the intent, idles the main looper so broadcasts arrive, and returns the last broadcast.
 */
package com.alvaza.lagubudidoremioffline.donate;

import static com.alvaza.lagubudidoremioffline.donate.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alvaza.lagubudidoremioffline.donate.Playlist.PlaylistStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Four parallel resource arrays, in the same order as the keys in expand(); index i of each
     * array describes the same track.
     */
    private static final int[] ARRAYS = {R.array.playlist_files, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_track_types};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final List<String> trail = new ArrayList<>();
    private OnSharedPreferenceChangeListener watch;

    @Before
    public void setUp() {
        // The current playlist is static and outlives earlier tests, so it is cleared before each
        // test.
        setCurrentPlaylist(null);
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            f.addAction(a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
        // Every preference change adds one entry, such as "LOADING L" while a load runs or "FRESH"
        // once none runs.
        watch = (p, k) -> trail.add(readStatus(app) + (isLoading(app) ? " L" : "")
            + (isExpanding(app) ? " E" : "") + (isSaving(app) ? " S" : ""));
        // Kept in a field because SharedPreferences holds its change listeners only weakly, so an
        // unreferenced lambda could be collected and stop recording.
        app.getSharedPreferences(PREF_FILE, 0).registerOnSharedPreferenceChangeListener(watch);
    }

    private static Intent in(String action) {
        return new Intent(action);
    }

    private static Intent load(String name) {
        return in(ACTION_LOAD).putExtra(EXTRA_FILENAME, name);
    }

    private static Intent expand() {
        Intent i = in(ACTION_EXPAND);
        String[] keys = {EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
            EXTRA_TRACK_TYPES_RES_ID};
        for (int k = 0; k < 4; k++) {
            i.putExtra(keys[k], ARRAYS[k]);
        }
        return i;
    }

    private static IntentServiceController<PlaylistManager> svc(Intent i) {
        return Robolectric.buildIntentService(PlaylistManager.class, i).create();
    }

    private Intent run(IntentServiceController<?> c) {
        got.clear();
        trail.clear();
        c.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the intent produced no broadcast, since the list is then empty.
        return got.get(got.size() - 1);
    }

    private Intent run(Intent i) {
        return run(svc(i));
    }

    /**
     * Makes an empty playlist with id "id" and name "name" current, then saves it under the given
     * file name, requiring a SAVED broadcast.
     */
    private void saved(String name) {
        setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        assertEquals(BROADCAST_PLAYLIST_SAVED, run(in(ACTION_SAVE).putExtra(EXTRA_FILENAME, name)).getAction());
    }

    private static void is(Intent b, String action, String status) {
        assertEquals(action, b.getAction());
        assertEquals(status, b.getStringExtra(EXTRA_STATUS));
    }

    /**
     * The track count must equal the length of the files array, and each track's file, title,
     * description and type must match the same index in the four arrays.
     */
    private void hasAppTracks(Playlist p) {
        String[][] a = new String[4][];
        for (int k = 0; k < 4; k++) {
            a[k] = app.getResources().getStringArray(ARRAYS[k]);
        }
        assertEquals(a[0].length, p.tracks.size());
        for (int i = 0; i < a[0].length; i++) {
            Playlist.Track t = p.tracks.get(i);
            assertArrayEquals(new String[] {a[0][i], a[1][i], a[2][i], a[3][i]},
                new String[] {t.file, t.title, t.description, t.type});
        }
    }

    @Test
    public void loadMakesFreshSavedPlaylistCurrent() {
        saved("p");
        setCurrentPlaylist(null);
        Intent b = run(load("p"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, b.getAction());
        assertEquals("p", b.getStringExtra(EXTRA_FILENAME));
        assertEquals("id", b.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("name", getCurrentPlaylist().name);
        // A load of a file just saved passes through one LOADING change, which marks the load as
        // running, and ends FRESH.
        assertEquals("[LOADING L, FRESH]", trail.toString());
    }

    @Test
    public void loadOlderThanMaxAgeIsStaleButNeverThroughCreateLoadIntent() throws Exception {
        saved("p");
        setCurrentPlaylist(null);
        // Sleeping 5 ms makes the saved file older than the 1 ms limit, so the load ends STALE and
        // leaves no current playlist.
        Thread.sleep(5);
        is(run(load("p").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)), BROADCAST_PLAYLIST_NOT_LOADED, "STALE");
        assertNull(getCurrentPlaylist());
        Path f = new File(app.getFilesDir(), "p").toPath();
        String s = Files.readString(f);
        // Sets the stored timestamp to 1; the check on the next line makes sure the pattern really
        // matched.
        Files.writeString(f, s.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1"));
        assertNotEquals(s, Files.readString(f));
        // Even with a timestamp of 1, the intent from createLoadIntent still loads the playlist.
        assertEquals(BROADCAST_PLAYLIST_LOADED, run(createLoadIntent(app, "p")).getAction());
        assertEquals("id", getCurrentPlaylist().id);
    }

    @Test
    public void loadOfMissingOrUnreadableFileLoadsNothing() throws Exception {
        // A missing file is reported as NOT_FOUND, but unreadable content is reported with status
        // LOADING, and in both cases nothing becomes current.
        is(run(load("none")), BROADCAST_PLAYLIST_NOT_LOADED, "NOT_FOUND");
        try (FileOutputStream o = app.openFileOutput("bad", 0)) {
            o.write("garbage".getBytes());
        }
        is(run(load("bad")), BROADCAST_PLAYLIST_NOT_LOADED, "LOADING");
        assertNull(getCurrentPlaylist());
        PlaylistStore store = new PlaylistStore();
        store.load(app, "bad");
        // Loading the same garbage straight through PlaylistStore leaves it in FAILED.
        assertEquals(PlaylistStore.LoaderState.FAILED, store.state);
    }

    @Test
    public void expandBuildsOneTrackPerFileFromAppArraysAndSaves() {
        setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        // Expanding with EXTRA_SAVE_AFTER_EXPANDING sends EXPANDED first and SAVED last, and the
        // trail shows the save starting only after expansion ends.
        Intent b = run(expand().putExtra(EXTRA_FILENAME, "x").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
        assertEquals("id", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, b.getAction());
        assertEquals("[EXPANDING L E S, EXPANDED, SAVING S, SAVED]", trail.toString());
        hasAppTracks(getCurrentPlaylist());
        setCurrentPlaylist(null);
        // Reading the saved file back must give the same tracks taken from the app arrays.
        run(createLoadIntent(app, "x"));
        hasAppTracks(getCurrentPlaylist());
    }

    @Test
    public void saveWritesCurrentPlaylist() {
        saved("s");
        assertEquals("s", got.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals("[SAVING S, SAVED]", trail.toString());
        assertTrue(new File(app.getFilesDir(), "s").length() > 0);
    }

    @Test
    public void missingNameOrPlaylistIsError() {
        // An empty file name fails the load, and expanding fails because setUp left no current
        // playlist.
        is(run(load("")), BROADCAST_ERROR, "ERROR_LOADING");
        is(run(expand()), BROADCAST_ERROR, "ERROR_EXPANDING");
        // Saving with no current playlist fails and creates no file.
        is(run(in(ACTION_SAVE).putExtra(EXTRA_FILENAME, "s")), BROADCAST_ERROR, "ERROR_SAVING");
        assertFalse(new File(app.getFilesDir(), "s").exists());
        setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        // Saving with a playlist but no file name also fails.
        is(run(in(ACTION_SAVE)), BROADCAST_ERROR, "ERROR_SAVING");
    }

    @Test
    public void cancelEndsLoadOrExpandAsCancelled() {
        saved("p");
        Playlist before = getCurrentPlaylist();
        String[] ends = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        Intent[] jobs = {createLoadIntent(app, "p"), expand()};
        for (int k = 0; k < 2; k++) {
            IntentServiceController<PlaylistManager> c = svc(jobs[k]);
            // The cancel command is delivered before the handler runs, so the job ends as
            // cancelled with a single broadcast and that status stored.
            c.get().onStartCommand(in(ACTION_CANCEL), 0, 1);
            is(run(c), BROADCAST_ERROR, ends[k]);
            assertEquals(1, got.size());
            assertEquals(ends[k], readStatus(app).name());
        }
        // Neither cancelled job replaced the playlist made current by saved().
        assertSame(before, getCurrentPlaylist());
    }
}
