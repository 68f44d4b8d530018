/*
 * Soundboard playback service built on AudioService. Start commands carry action strings that
 * onStartCommand dispatches to play, pause, skip, stop, rewind and related calls. Audio focus is
 * requested and abandoned through focusListener, using a cached AudioFocusRequest on Android O and
 * later and the stream-based calls before that, with focusState recording whether focus is held. A
 * receiver registered in onCreate turns headset or Bluetooth disconnection into a pause command
 * routed through onStartCommand. Playback starts as soon as the player is prepared.
 */
package com.prinelin.alan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Built once and reused, so abandoning focus passes the same request object as requesting it.
	 */
	protected AudioFocusRequest focusRequest = null;

	public SoundboardService()
	{
	}

	@Override
	final AudioFocusRequest buildFocusRequest()
	{
		if (focusRequest == null)
		{
			// Asks for indefinite focus, accepts a delayed grant, and with willPauseWhenDucked the
			// system reports ducking to the listener instead of lowering the volume itself.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(buildAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();

		}
		return focusRequest;
	}

	@Override
	final void releaseFocus()
	{
		// abandon audio focus if we currently hold it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// focusState only drops to NO_FOCUS when abandoning succeeds; on failure it stays
			// FOCUSED.
			if (focusState == AudioService.FocusState.FOCUSED && focusListener!= null && focusListener.abandonFocus(buildFocusRequest()))
			{
				focusState = AudioService.FocusState.NO_FOCUS;
			}
		}
		else
		{
			if (focusState == AudioService.FocusState.FOCUSED && focusListener!= null && focusListener.abandonFocus())
			{
				focusState = AudioService.FocusState.NO_FOCUS;
			}
		}
	}

	@Override
	final void requestFocus()
	{
		// request audio focus, we're playing music!!
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Skipped while focus is already held, so repeated plays don't send duplicate
			// requests.
			if (focusState != AudioService.FocusState.FOCUSED && focusListener!= null && focusListener.requestFocus(buildFocusRequest()))
			{
				focusState = AudioService.FocusState.FOCUSED;
			}
		}
		else
		{
			// request audio focus, we're playing music!!
			if (focusState != AudioService.FocusState.FOCUSED &&focusListener!= null &&  focusListener.requestFocus(AudioManager.STREAM_MUSIC))
			{
				focusState = AudioService.FocusState.FOCUSED;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder wrapping this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		//Register BroadcastReceiver to know headset (or bluetooth) disconnection
		try
		{
			// Registered on the application context to match the unregister in onDestroy; any
			// failure is ignored.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver throws if the receiver isn't registered, for example when
		// registration failed in onCreate, and that is swallowed here.
		try
		{
			//Unregister BroadcastReceiver
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onPrepared (MediaPlayer mediaPlayer) //Auto play if audio is prepared
	{
		// Moving to Playing here is what makes a prepared sound start without a separate play
		// command.
		setPlaybackState(AudioService.PlaybackState.Playing);
		setStatusText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification(); //Update Notification
	}

	@Override
	protected final void onTitleChanged(String newTitle) {

	}

	@Override
	protected final void onProgressChanged(String titleSavedKey, long Position) {
	}

	@Override
	protected final void onPaused() {

	}

	@Override
	protected final void onResumed() {

	}

	@Override
	protected final void onStopped() {

	}

	@Override
	protected final void onCompleted() {

	}

	@Override
	final int getMediaType()
	{
		return AudioAttributes.USAGE_MEDIA;
	}
	@Override
	final int getSourceType()
	{
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.prinelin.alan.soundboard.action.PLAY".equals(action)) {
				play(intent);

			} else if ("com.prinelin.alan.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.prinelin.alan.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.prinelin.alan.soundboard.action.STOP".equals(action)) {
				stop();

			} else if ("com.prinelin.alan.soundboard.action.REWIND".equals(action)) {
				rewind();

			} else if ("com.prinelin.alan.soundboard.action.URL".equals(action)) {
				openUrl(intent);

			} else if ("com.prinelin.alan.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();

			} else if ("com.prinelin.alan.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);

			}
		}
		// The system won't recreate the service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public final String getPlayAction() {
		return "com.prinelin.alan.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.prinelin.alan.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.prinelin.alan.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.prinelin.alan.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.prinelin.alan.soundboard.action.REWIND";
	}

	@Override
	final void play(Intent playIntent) {
		// restart from the beginning if already playing
		if( playbackState == AudioService.PlaybackState.Playing){
			// Tapping a sound that is already playing restarts it from 0, but only when the player
			// can seek.
			if (control != null && control.supports(PlayerControl.Capability.SEEK_TO)) {
				control.seekTo(0);
			}
		}
		super.play(playIntent);
	}


	//BroadcastReceiver to handle source disconnection. Ex: headset, and bluetooth device disconnection
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			//Pause case
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Handled by calling onStartCommand directly, so the pause runs at once in this
				// instance and the extra asks that a stopped player not be treated as paused.
				Intent pauseIntent=  new Intent("com.prinelin.alan.soundboard.action.PAUSE",null,context, AudioService.class);
				pauseIntent.putExtra("com.prinelin.alan.extra.IGNORE_PAUSE_IF_STOPPED",true);
				onStartCommand(pauseIntent,0,0);
			}
		}
	};


}
