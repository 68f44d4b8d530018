/*
 * Drives SoundboardService by calling onStartCommand with its action intents and then idling the
 * main looper, and checks the result through playback and focus state, the media player's
 * position, the last foreground notification and any activity that was started. setUp gives both
 * tones a 5000 ms length, records the shadow of each MediaPlayer the service creates, and takes
 * the service from Harness. Only requests for LOW carry a title, so notification text reads "Low",
 * with " (playing)" added while it plays.
 */
package com.prinelin.alan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String LOW = "android.resource://com.prinelin.alan/raw/tone_low";
    private static final String HIGH = "android.resource://com.prinelin.alan/raw/tone_high";
    private final Harness harness = new Harness();
    private SoundboardService service;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        for (String sound : new String[] {LOW, HIGH}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Holds the shadow of the most recently created player, so the checks always look at the
        // newest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = harness.service(SoundboardService.class);
    }

    private void send(String action, String sound) {
        // Title "Low" is added only when the LOW constant itself is passed; other sounds get a
        // null title, and a null sound gives no data URI.
        service.onStartCommand(new Intent("com.prinelin.alan.soundboard.action." + action, sound == null ? null : Uri.parse(sound),
                harness.app, SoundboardService.class).putExtra(AudioService.EXTRA_TITLE, sound == LOW ? "Low" : null), 0, 1);
        // Runs the main-thread work the command posted, such as the player's prepare and start
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText() {
        // Reads EXTRA_TEXT from the last notification that the service put in the foreground.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void playRunsInTheForegroundWithItsActions() {
        send("PLAY", LOW);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertTrue(player.isReallyPlaying());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        // Focus is checked both on the service and in the last request made to the shadow
        // AudioManager.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(harness.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        assertEquals("Low (playing)", notificationText());
        // Five actions are expected on the playing notification.
        assertEquals(5, shadowOf(service).getLastForegroundNotification().actions.length);
    }

    @Test
    public void playAgainAndRewindStartFromZero() {
        send("PLAY", LOW);
        // Advancing the looper clock by 1500 ms moves the shadow player's position forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.getCurrentPositionRaw() >= 1500);
        // Playing the same sound again restarts it from 0 and keeps the state Playing.
        send("PLAY", LOW);
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // REWIND also sets the position back to 0.
        send("REWIND", null);
        assertEquals(0, player.getCurrentPositionRaw());
    }

    @Test
    public void pauseGoOnAndStop() {
        // With nothing playing, PAUSE_IF_PLAYING leaves the state Stopped and shows no
        // notification.
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(shadowOf(service).getLastForegroundNotification());

        send("PLAY", LOW);
        send("PAUSE", null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // Pausing gives up audio focus, and the notification drops " (playing)".
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertEquals("Low", notificationText());
        send("PLAY_IF_PAUSED", null);
        assertTrue(player.isReallyPlaying());
        assertEquals("Low (playing)", notificationText());
        send("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        // STOP releases focus and takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipMovesThroughThePlaylist() {
        Playlist playlist = new Playlist("p", "p");

        playlist.items.add(new AudioItem(LOW, "Low", "", "sound"));
        playlist.items.add(new AudioItem(HIGH, "High", "", "sound"));
        // The playlist goes to AudioService statically, and SKIP moves through it.
        AudioService.onPlaylistLoaded(playlist);
        send("PLAY", LOW);
        send("SKIP", null);
        assertEquals("High", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        // A SKIP past the last item stops playback.
        send("SKIP", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void urlOpensAViewer() {
        // The URL action opens its data URI with ACTION_VIEW.
        send("URL", "https://example.org/sound");
        Intent started = shadowOf(harness.app).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/sound", started.getDataString());
        // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void noisyOutputAndLostFocusPause() {
        send("PLAY", LOW);
        // This is a global broadcast, so idling the looper is what delivers it to the service's
        // receiver.
        harness.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        send("PLAY_IF_PAUSED", null);
        // A transient focus loss pauses playback, and regaining focus resumes it.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void nullOrUnknownIntentsChangeNothing() {
        // A null intent and an unknown action must both leave the service stopped, with no
        // notification and no activity started.
        service.onStartCommand(null, 0, 1);
        send("UNKNOWN", LOW);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(harness.app).getNextStartedActivity());
    }
}
