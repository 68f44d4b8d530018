/*
 * Drives one MediaPlayer through Stopped, Preparing, Playing and Paused. play resets the player,
 * sets the data source and prepares it asynchronously with this service as the prepared listener;
 * pause, playIfPaused, rewind and skip act only from the states they check. Each pause or resume
 * posts the foreground notification again, with five buttons that start this same service class,
 * and stop removes it. The static playlist is shared by all instances, and skip is the only method
 * here that reads it.
 */
package com.prinelin.alan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one sound at a time with a MediaPlayer, in the foreground with a notification whose
 * actions come back to the service. Subclasses give the actions, the focus handling and the hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum FocusState {
        FOCUSED, NO_FOCUS
    }

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    static final String EXTRA_TITLE = "com.prinelin.alan.extra.TITLE";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlist whose items SKIP moves through, set by the playlist managers.
     */
    private static volatile Playlist playlist;

    FocusState focusState = FocusState.NO_FOCUS;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl control;
    FocusListener focusListener = new FocusListener();
    private MediaPlayer player;
    /**
     * Kept after stop, so a later play intent without data prepares this sound again from the
     * start.
     */
    private Uri currentUri;
    private String currentTitle = "";
    /**
     * Read only by updateNotification, which uses it as the notification's text.
     */
    private String statusText = "";

    /**
     * Requests and abandons audio focus, each answering whether it was granted, and pauses on a
     * loss of focus and goes on when it comes back.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The form for older Android versions, which registers this listener for the given stream;
         * the AudioFocusRequest forms carry their listener inside the request.
         */
        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * A gain resumes only a paused sound. A loss pauses without abandoning focus, so this
         * listener stays registered to hear the gain. Other positive values are ignored.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every kind of loss is negative.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                playIfPaused(null);
            } else if (focusChange < 0) {
                pause(false);
            }
        }
    }

    abstract AudioFocusRequest buildFocusRequest();

    abstract void requestFocus();

    abstract void releaseFocus();

    /**
     * The AudioAttributes usage.
     */
    abstract int getMediaType();

    /**
     * The AudioAttributes content type.
     */
    abstract int getSourceType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onTitleChanged(String newTitle);

    protected abstract void onProgressChanged(String titleSavedKey, long position);

    protected abstract void onPaused();

    protected abstract void onResumed();

    protected abstract void onStopped();

    protected abstract void onCompleted();

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void updatePlaylist(Playlist updated) {
        playlist = updated;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        // Completion resets the player through stop before the subclass's onCompleted runs, so
        // that hook sees the Stopped state.
        player.setOnCompletionListener(mediaPlayer -> {
            stop();
            onCompleted();
        });
        control = new PlayerControl(player);
        // updateNotification posts to CHANNEL_ID, so the channel has to exist first; creating it
        // again on a later onCreate is allowed for an existing ID.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        // stop comes first because it may call player.reset, and a released MediaPlayer accepts no
        // more calls.
        stop();
        player.release();
        super.onDestroy();
    }

    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getMediaType())
                .setContentType(getSourceType())
                .build();
    }

    /**
     * Prepares the intent's sound (its data, with an optional EXTRA_TITLE); onPrepared starts it.
     * Without data, or with the sound already prepared, the current sound goes on.
     */
    void play(Intent intent) {
        // Example: a PLAY intent without data resumes song.mp3 if it is paused, and prepares it
        // again if it is stopped.
        Uri uri = (intent.getData() != null ? intent.getData() : currentUri);
        String title = intent.getStringExtra(EXTRA_TITLE);

        if (uri == null) {
            return;
        }
        // A repeated request for the same URI while Preparing also lands here and does nothing,
        // since playIfPaused acts only on Paused.
        if (uri.equals(currentUri) && playbackState != PlaybackState.Stopped) {
            playIfPaused(intent);
            return;
        }
        if (title != null || !uri.equals(currentUri)) {
            currentTitle = (title != null ? title : String.valueOf(uri.getLastPathSegment()));
            onTitleChanged(currentTitle);
        }
        currentUri = uri;
        try {
            player.reset();
            player.setAudioAttributes(buildAudioAttributes());
            player.setDataSource(this, uri);
            // The state is set before prepareAsync, so the prepared callback already finds
            // Preparing.
            playbackState = PlaybackState.Preparing;
            player.prepareAsync();
        } catch (IOException e) {
            // stop resets the player and removes the notification; currentUri and the title
            // already name the new sound.
            stop();
        }
    }

    /**
     * Playing starts the prepared player (asking for focus first), Paused pauses it.
     */
    void setPlaybackState(PlaybackState state) {
        // requestFocus returns nothing, so start follows whatever the subclass did about focus;
        // any other state only sets the field.
        playbackState = state;
        if (state == PlaybackState.Playing) {
            requestFocus();
            player.start();
        } else if (state == PlaybackState.Paused) {
            player.pause();
        }
    }

    /**
     * releaseFocus is false when the focus listener calls this, so the listener can still hear the
     * gain; pauseIfPlaying passes true.
     */
    void pause(boolean releaseFocus) {
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            if (releaseFocus) {
                releaseFocus();
            }
            // onProgressChanged gets the current title as its key and the position in
            // milliseconds.
            onProgressChanged(currentTitle, player.getCurrentPosition());
            setStatusText(currentTitle);
            updateNotification();
            onPaused();
        }
    }

    /**
     * pause acts only on a sound that is playing.
     */
    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * The intent is not used; only a Paused player resumes, so from Stopped or Preparing nothing
     * happens.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            setStatusText(currentTitle + " (" + getString(R.string.audio_notification_playing) + ")");
            updateNotification();
            onResumed();
        }
    }

    /**
     * The hooks run each time, even when the player is already stopped: focus is released, the
     * notification is removed and onStopped is called. Only the reset is skipped.
     */
    void stop() {
        if (playbackState != PlaybackState.Stopped) {
            player.reset();
            playbackState = PlaybackState.Stopped;
        }
        releaseFocus();
        stopForeground(true);
        onStopped();
    }

    void rewind() {
        if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) && control.supports(PlayerControl.Capability.SEEK_TO)) {
            control.seekTo(0);
        }
    }

    /**
     * Plays the playlist's item after the current sound (its first, for a sound not in it), or
     * stops where there is none.
     */
    void skip() {
        // Read once into a local, so a playlist swapped in by another thread cannot change the
        // list during the search.
        Playlist current = playlist;
        int next = 0;

        if (current != null && currentUri != null) {
            // The loop does not stop at a match, so for a URL listed twice the last occurrence
            // decides. Example: with items a, b, c, playing b gives next 2 (c), and playing c
            // gives 3, which stops. A URI not in the list gives 0, the first item; an empty list
            // stops.
            for (int i = 0; i < current.items.size(); i++) {
                if (currentUri.toString().equals(current.items.get(i).url)) {
                    next = i + 1;
                }
            }
        }
        if (current == null || next >= current.items.size()) {
            stop();
        } else {
            AudioItem item = current.items.get(next);

            play(new Intent(getPlayAction(), Uri.parse(item.url)).putExtra(EXTRA_TITLE, item.title));
        }
    }

    void openUrl(Intent intent) {
        try {
            // A service has no task of its own to start an activity into, so
            // FLAG_ACTIVITY_NEW_TASK is needed.
            startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Nothing on the device opens it
        }
    }

    void setStatusText(String text) {
        statusText = text;
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Shows the title and status text, with the service's actions, as the foreground notification.
     */
    void updateNotification() {
        // The two arrays are matched by index, so an action added to one needs its icon at the
        // same place in the other.
        String[] actions = {getRewindAction(), getPlayAction(), getPauseAction(), getSkipAction(), getStopAction()};
        int[] icons = {android.R.drawable.ic_media_rew, android.R.drawable.ic_media_play, android.R.drawable.ic_media_pause,
                android.R.drawable.ic_media_next, android.R.drawable.ic_menu_close_clear_cancel};
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentTitle)
                .setContentText(statusText)
                .setOnlyAlertOnce(true);

        for (int i = 0; i < actions.length; i++) {
            // The label is the action's text after its last dot, so an action ending in
            // .action.PLAY shows PLAY. Each PendingIntent gets request code i and targets
            // getClass(), the running subclass.
            builder.addAction(icons[i], actions[i].substring(actions[i].lastIndexOf('.') + 1),
                    PendingIntent.getService(this, i, new Intent(actions[i], null, this, getClass()), PendingIntent.FLAG_IMMUTABLE));
        }
        // Calling startForeground again with the same ID replaces the notification that is shown.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
