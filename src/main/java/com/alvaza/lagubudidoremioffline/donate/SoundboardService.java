/*
 * Specializes AudioService for soundboard playback. onStartCommand maps soundboard action strings
 * to the inherited play, pause, skip, stop, rewind and URL handlers, and the action getters return
 * the same strings. Audio focus goes through focusListener, with focusState tracking the result.
 * On Android O and later it uses one cached AudioFocusRequest; before O it uses the stream-based
 * calls. A receiver registered in onCreate and removed in onDestroy turns a becoming-noisy
 * broadcast into a PAUSE intent passed straight to onStartCommand. The stopped, paused, resumed
 * and completed hooks are left empty.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/**
	 * Filled lazily by buildAudioFocusRequest, so requesting and abandoning focus pass the same
	 * request object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	// Pauses playback when the audio output becomes noisy (e.g. headphones unplugged).
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent is handed directly to onStartCommand rather than sent through the
				// system, so the pause runs synchronously inside onReceive.
				Intent pauseIntent = new Intent("com.alvaza.lagubudidoremioffline.donate.soundboard.action.PAUSE", null, context,
						AudioService.class);
				pauseIntent.putExtra("com.alvaza.lagubudidoremioffline.donate.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	final void play(Intent intent) {
		// If a sound is already playing and the player can seek, it is rewound to position 0
		// before the intent reaches the base play.
		if (playState == AudioService.PlayState.Playing && player != null
				&& player.supportsAction(PlaybackControl.Action.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	protected final void onTimeChanged(String title, long millis) {
	}

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	final int getPlayerType() {
		return 2;
	}

	@Override
	protected final void onDataSource(String source) {
	}

	@Override
	public final String getPlayAction() {
		return "com.alvaza.lagubudidoremioffline.donate.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.alvaza.lagubudidoremioffline.donate.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.alvaza.lagubudidoremioffline.donate.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.alvaza.lagubudidoremioffline.donate.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.alvaza.lagubudidoremioffline.donate.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest buildAudioFocusRequest() {
		// Built once. It asks for transient focus that lets other audio duck, accepts a delayed
		// grant, and with setWillPauseWhenDucked the app handles ducking itself instead of being
		// lowered automatically.
		if (audioFocusRequest == null)
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusListener).build();
		return audioFocusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		// focusState becomes NO_FOCUS only when abandoning reports success. If focus is not held
		// or there is no listener, nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == AudioService.FocusState.FOCUSED
					&& focusListener != null && focusListener.abandonFocusWith(buildAudioFocusRequest()))
				focusState = AudioService.FocusState.NO_FOCUS;
		} else if (focusState == AudioService.FocusState.FOCUSED
				&& focusListener != null && focusListener.abandonFocus())
			focusState = AudioService.FocusState.NO_FOCUS;
	}

	@Override
	protected final void onAudioStopped() {
	}

	@Override
	protected final void onAudioPaused() {
	}

	@Override
	protected final void onAudioResumed() {
	}

	@Override
	protected final void onAudioCompleted() {
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is requested only when not already FOCUSED, so repeated plays do not
			// re-request. Before O, the request is made for STREAM_MUSIC.
			if (focusState != AudioService.FocusState.FOCUSED
					&& focusListener != null && focusListener.requestFocusWith(buildAudioFocusRequest()))
				focusState = AudioService.FocusState.FOCUSED;
		} else if (focusState != AudioService.FocusState.FOCUSED
				&& focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = AudioService.FocusState.FOCUSED;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Exceptions are swallowed so a failed registration does not stop the service from
			// being created.
			getApplicationContext().registerReceiver(noisyReceiver,
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception exception) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws, for example after
			// registration failed in onCreate. Catching it lets destruction continue.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception exception) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// Runs once MediaPlayer is prepared. The notification text is the title followed by the
		// localized playing label in parentheses.
		setPlayState(AudioService.PlayState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any unmatched action both leave playback untouched.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.PLAY".equals(action))
				play(intent);
			else if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.PAUSE".equals(action))
				pause(true);
			else if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.SKIP".equals(action))
				skip();
			else if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.STOP".equals(action))
				stop();
			else if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.REWIND".equals(action))
				rewind();
			else if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.URL".equals(action))
				playUrl(intent);
			else if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.alvaza.lagubudidoremioffline.donate.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}
}
