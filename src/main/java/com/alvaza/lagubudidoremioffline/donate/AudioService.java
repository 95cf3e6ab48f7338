/*
 * Control runs from play through playSource to PlaybackControl.prepare, which leaves the state
 * Preparing until the subclass's onPrepared moves it on, and the completion listener stops
 * everything at the end of a track. trackIndex and playlistChanged are static so the playlist side
 * can reset them without a service instance, and they are volatile because they may be written on
 * other threads than the one that reads them. Every path that starts sound asks for focus first
 * and does nothing without it, and stop releases the player, the focus and the notification
 * together.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the current playlist's tracks, or an address, while it holds audio focus, with a
 * foreground notification. Subclasses give the actions and the focus requests, and are told what
 * happens through the on* hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	/**
	 * Preparing lies between prepare returning and the prepared callback.
	 */
	public enum PlayState {
		Stopped, Preparing, Playing, Paused
	}

	public enum FocusState {
		FOCUSED, NO_FOCUS
	}

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_player";

	// The track of the current playlist that PLAY starts; a new playlist starts at its first.
	private static volatile int trackIndex = 0;
	/**
	 * Set by onPlaylistLoaded and cleared by playTrack; while set, PLAY starts the new playlist's
	 * track instead of resuming.
	 */
	private static volatile boolean playlistChanged = false;

	/**
	 * Starting Stopped with no focus means the first PLAY asks for focus and creates a player.
	 */
	protected PlayState playState = PlayState.Stopped;
	protected FocusState focusState = FocusState.NO_FOCUS;
	protected FocusListener focusListener;
	protected PlaybackControl player;

	private String title = "";
	private Notification notification;

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mediaplayer) {
			// The subclass hears of completion before stop calls onAudioStopped.
			onAudioCompleted();
			stop();
		}
	};

	/**
	 * Hears focus changes and asks the AudioManager for focus; each request is true when granted.
	 */
	protected class FocusListener implements AudioManager.OnAudioFocusChangeListener {

		private AudioManager audioManager() {
			return (AudioManager) getSystemService(AUDIO_SERVICE);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only a full gain counts as focus; every transient loss, ducking included, pauses
			// like a permanent one.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.FOCUSED;
			} else {
				// Any loss pauses; the next play asks for focus again.
				focusState = FocusState.NO_FOCUS;
				pause(true);
			}
		}

		boolean requestFocus(int streamType) {
			// The stream-type request is the one for releases before API 26.
			return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * The AudioFocusRequest form exists only from API 26.
		 */
		boolean requestFocusWith(AudioFocusRequest request) {
			return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusWith(AudioFocusRequest request) {
			return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
	}

	abstract int getServiceType();

	abstract int getPlayerType();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	abstract AudioFocusRequest buildAudioFocusRequest();

	// Sets focusState to FOCUSED when focus is granted.
	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	protected abstract void onDataSource(String source);

	protected abstract void onAudioPaused();

	protected abstract void onAudioResumed();

	protected abstract void onAudioStopped();

	protected abstract void onAudioCompleted();

	protected abstract void onTimeChanged(String title, long millis);

	// The playlist manager tells of a new current playlist, so the next PLAY starts its first track.
	static void onPlaylistLoaded(Playlist playlist) {
		// The next PLAY starts from the first track.
		trackIndex = 0;
		playlistChanged = true;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusListener = new FocusListener();
		// Channels exist only from API 26; low importance posts the notification without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// Releases the player and gives up focus, so neither outlives the service.
		stop();
		super.onDestroy();
	}

	protected AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	protected void setPlayState(PlayState state) {
		playState = state;
	}

	public String getTitle() {
		return title;
	}

	protected void updateNotification(String text) {
		// Only builds the notification; showNotification posts it. Ongoing keeps it from being
		// swiped away, and alert-once keeps rebuilt notifications from sounding again.
		notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(text)
				.setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).setOnlyAlertOnce(true).build();
	}

	protected void showNotification() {
		// Before the first updateNotification there is nothing to show, and the service does not
		// go to the foreground.
		if (notification != null) {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	private boolean hasFocus() {
		// Focus is asked for on every call, and the result is read only from focusState, which the
		// subclass sets; a request that doesn't change it leaves the earlier value.
		requestAudioFocus();
		return focusState == FocusState.FOCUSED;
	}

	// Playback starts when the player is prepared; onPrepared then tells the subclass.
	private void playSource(String title, String source) {
		if (player != null) {
			// The old player is released before it is replaced, so two never play at once.
			player.release();
		}
		this.title = title;
		player = new PlaybackControl(getAudioAttributes(), this, completionListener);
		try {
			player.prepare(source);
			// Set only after prepare returns; when prepare throws, stop resets everything instead.
			setPlayState(PlayState.Preparing);
			onDataSource(source);
		} catch (IOException e) {
			stop();
		}
	}

	private void playTrack() {
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		// Cleared even when there is nothing to play, so an empty playlist doesn't keep forcing a
		// restart.
		playlistChanged = false;
		if (playlist != null && !playlist.tracks.isEmpty()) {
			// The index wraps: with 3 tracks, a trackIndex of 4 plays track 1.
			Playlist.Track track = playlist.tracks.get(trackIndex % playlist.tracks.size());
			playSource(track.title, track.file);
		}
	}

	// Starts the current track, resumes a paused one, and leaves one that is playing.
	void play(Intent intent) {
		if (!hasFocus()) {
			return;
		}
		// A new playlist or no player starts the current track; a player that is Preparing or
		// Playing on the same playlist is left alone.
		if (playlistChanged || player == null) {
			playTrack();
		} else if (playState == PlayState.Paused) {
			player.start();
			setPlayState(PlayState.Playing);
			showNotification();
			onAudioResumed();
		}
	}

	void playUrl(Intent intent) {
		if (hasFocus()) {
			// The intent's data string is both the source and the title shown.
			playSource(intent.getDataString(), intent.getDataString());
		}
	}

	void skip() {
		// The index moves even when focus is refused.
		trackIndex++;
		if (hasFocus()) {
			playTrack();
		}
	}

	void rewind() {
		// Rewinds only when PlaybackControl reports seeking is supported.
		if (player != null && player.supportsAction(PlaybackControl.Action.SEEK_TO)) {
			player.seekTo(0);
			onTimeChanged(title, 0);
		}
	}

	// Only a playing player is paused: whether or not ignoreIfStopped is asked, a stopped one is
	// left as it is. The "(Playing)" notification goes until playback resumes.
	void pause(boolean ignoreIfStopped) {
		if (playState == PlayState.Playing) {
			// A Playing state always has a player, since stop sets the state to Stopped whenever
			// it clears the player.
			player.pause();
			setPlayState(PlayState.Paused);
			// Leaving the foreground while paused lets the system stop the service, and playing
			// again puts the notification back.
			stopForeground(true);
			onAudioPaused();
		}
	}

	// pause() already leaves a player that is not playing as it is.
	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		if (playState == PlayState.Paused) {
			play(intent);
		}
	}

	void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		// These steps also run when nothing is playing, so onAudioStopped can be called twice,
		// e.g. by onDestroy after a track has completed.
		setPlayState(PlayState.Stopped);
		abandonAudioFocus();
		stopForeground(true);
		onAudioStopped();
	}
}
