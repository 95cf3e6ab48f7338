/*
 * Checks SoundboardService playback using Robolectric's MediaPlayer and AudioManager shadows, and
 * reads the title of its last foreground notification. Before each test a two-track playlist,
 * a.mp3 then b.mp3, titled A and B, is made current and handed to AudioService. start() creates
 * the service with its first command and send() sends later commands to the same instance, each
 * followed by idling the main looper so posted work runs. The create listener keeps every
 * MediaPlayer the service builds, so the newest one is the player under test.
 */
package com.alvaza.lagubudidoremioffline.donate;

import static com.alvaza.lagubudidoremioffline.donate.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import com.alvaza.lagubudidoremioffline.donate.AudioService.PlayState;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String URL = "http://127.0.0.1/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ShadowAudioManager audio;
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String s : new String[] {"a.mp3", "b.mp3", "track_1.mp3", URL}) {
            // Each source is given a 10000 ms duration and 0 ms preparation delay, so preparing
            // finishes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new MediaInfo(10000, 0));
        }
        // Records every MediaPlayer created, in creation order; mp() takes the latest.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        Playlist playlist = new Playlist.PlaylistExpander("p", "P").setTracks(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        setCurrentPlaylist(playlist);
        AudioService.onPlaylistLoaded(playlist);
    }

    private Intent intent(String action) {
        return new Intent("com.alvaza.lagubudidoremioffline.donate.soundboard.action." + action)
                .setClass(app, SoundboardService.class);
    }

    private void start(String action) {
        // The first command uses start id 1; the service is built with the action intent so that
        // create and startCommand both see it.
        controller = Robolectric.buildService(SoundboardService.class, intent(action)).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    private void send(String action) {
        // Later commands reuse the controller with start id 2.
        controller.withIntent(intent(action)).startCommand(0, 2);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(mp());
    }

    private MediaPlayer mp() {
        return players.get(players.size() - 1);
    }

    /**
     * The title shown while playing, such as "A (Playing)"; it throws if no foreground
     * notification was posted.
     */
    private String text() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void assertPlaying(String text) {
        assertEquals(PlayState.Playing, service.playState);
        assertEquals(State.STARTED, player().getState());
        assertEquals(text, text());
    }

    private void assertPaused() {
        assertEquals(PlayState.Paused, service.playState);
        assertEquals(State.PAUSED, player().getState());
    }

    private void advance() {
        // Advances the main looper by 500 ms so the shadow player's position moves forward, and
        // asserts that it did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(mp().getCurrentPosition() > 0);
    }

    @Test
    public void playRequestsFocusPlaysAndReplaysFromZero() {
        // Overrides a.mp3 with a 100 ms preparation delay, so the service stays in Preparing until
        // 100 ms of looper time pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.mp3"), new MediaInfo(10000, 100));
        start("PLAY");
        assertSame(service.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(PlayState.Preparing, service.playState);
        assertEquals(State.PREPARING, player().getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertPlaying("A (Playing)");
        advance();
        // PLAY while playing reuses the one player and starts over from position 0.
        send("PLAY");
        assertEquals(1, players.size());
        assertEquals(0, mp().getCurrentPosition());
        assertPlaying("A (Playing)");
    }

    @Test
    public void focusRefusedPlaysNothing() {
        // With focus refused, neither PLAY nor SKIP creates a player or posts a notification.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        start("PLAY");
        send("SKIP");
        assertEquals(PlayState.Stopped, service.playState);
        assertTrue(players.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseActionsActOnlyInTheirState() {
        // PAUSE while stopped does nothing.
        start("PAUSE");
        assertEquals(PlayState.Stopped, service.playState);
        assertTrue(players.isEmpty());
        send("PLAY");
        advance();
        // PLAY_IF_PAUSED while playing leaves the position alone, and PAUSE_IF_PLAYING pauses.
        send("PLAY_IF_PAUSED");
        assertTrue(mp().getCurrentPosition() > 0);
        send("PAUSE_IF_PLAYING");
        assertPaused();
        send("PLAY_IF_PAUSED");
        assertPlaying("A (Playing)");
        send("PAUSE");
        assertPaused();
    }

    @Test
    public void skipPlaysNextTrackAndRewindGoesToZero() {
        start("PLAY");
        // SKIP moves to the second track, and REWIND then returns it to position 0.
        send("SKIP");
        assertEquals(DataSource.toDataSource("b.mp3"), player().getDataSource());
        assertPlaying("B (Playing)");
        advance();
        send("REWIND");
        assertEquals(0, mp().getCurrentPosition());
    }

    @Test
    public void stopGivesBackFocusAndNotification() {
        start("PLAY");
        send("STOP");
        assertEquals(PlayState.Stopped, service.playState);
        // STOP releases the player, which ends in END, abandons the same focus request it made,
        // and removes the foreground notification.
        assertEquals(State.END, player().getState());
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void urlPlaysIntentData() {
        // The URL action plays the intent's data, and the title is the URL itself.
        controller = Robolectric.buildService(SoundboardService.class,
                intent("URL").setData(Uri.parse(URL))).create().startCommand(0, 1);
        service = controller.get();
        idle();
        assertEquals(DataSource.toDataSource(URL), player().getDataSource());
        assertPlaying(URL + " (Playing)");
    }

    @Test
    public void noisyOutputAndFocusLossPause() {
        start("PLAY");
        // Audio becoming noisy pauses playback, and so does a permanent focus loss reported
        // through the focus listener.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertPaused();
        send("PLAY");
        assertPlaying("A (Playing)");
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPaused();
    }

    @Test
    public void bindGivesTheService() {
        start("PAUSE");
        assertSame(service, ((ServiceBinder<?>) service.onBind(intent("PLAY"))).getService());
    }

    @Test
    public void expandedPlaylistStartsAtItsFirstTrack() {
        // Skipping first puts playback on the second track of the old playlist, so the check shows
        // that expansion restarts at the first track of the new one.
        start("PLAY");
        send("SKIP");
        Robolectric.buildIntentService(PlaylistManager.class,
                new Intent(ACTION_EXPAND)
                        .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types))
                .create().handleIntent();
        send("PLAY");
        assertEquals(DataSource.toDataSource("track_1.mp3"), player().getDataSource());
        assertPlaying("Track 1 (Playing)");
    }

    @Test
    public void receiverIsDeclared() throws Exception {
        // The receiver class must be declared in the manifest for the package manager to find it.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, SoundboardIntentReceiver.class), 0));
    }
}
