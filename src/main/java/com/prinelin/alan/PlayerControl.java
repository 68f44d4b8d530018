package com.prinelin.alan;

import android.media.MediaPlayer;

/**
 * What can be done with the sound that AudioService's MediaPlayer has prepared.
 */
public class PlayerControl {

    public enum Capability {
        PAUSE, SEEK_TO
    }

    private final MediaPlayer player;

    PlayerControl(MediaPlayer player) {
        this.player = player;
    }

    /**
     * Every prepared sound can pause; only one of known length (not a live stream) can seek.
     */
    public boolean supports(Capability capability) {
        return capability != Capability.SEEK_TO || player.getDuration() > 0;
    }

    public void seekTo(int millisecs) {
        player.seekTo(millisecs);
    }
}
