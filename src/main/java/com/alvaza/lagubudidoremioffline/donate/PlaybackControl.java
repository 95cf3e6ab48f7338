/*
 * Wraps one MediaPlayer so that preparing a source also starts playback. prepare() sets the source
 * and prepares in the background, and onPrepared() marks the player ready, starts it and then
 * forwards to the caller's listener. supportsAction() uses that ready flag to gate controls, and
 * release() clears it.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The player that AudioService creates: a MediaPlayer that starts as soon as it is prepared and
 * then tells the service.
 */
public class PlaybackControl implements MediaPlayer.OnPreparedListener {

	public enum Action {
		PLAY, PAUSE, STOP, SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final MediaPlayer.OnPreparedListener preparedListener;
	private boolean prepared = false;

	// Errors end in the completion listener, as MediaPlayer does when its error listener returns
	// false.
	PlaybackControl(AudioAttributes attributes, MediaPlayer.OnPreparedListener preparedListener,
			MediaPlayer.OnCompletionListener completionListener) {
		this.preparedListener = preparedListener;
		mediaPlayer.setAudioAttributes(attributes);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(completionListener);
	}

	/**
	 * prepareAsync() returns at once; playback only begins later, in onPrepared().
	 */
	void prepare(String source) throws IOException {
		mediaPlayer.setDataSource(source);
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// The flag is set before start() and the forwarded callback, so the caller's listener
		// already sees supportsAction() return true for every action.
		prepared = true;
		mediaplayer.start();
		preparedListener.onPrepared(mediaplayer);
	}

	// Only STOP works before the player is prepared.
	public boolean supportsAction(Action action) {
		return prepared || action == Action.STOP;
	}

	public void seekTo(int millis) {
		mediaPlayer.seekTo(millis);
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void release() {
		prepared = false;
		mediaPlayer.release();
	}
}
