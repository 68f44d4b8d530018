package com.prinelin.alan;

/**
 * Given a track's tags on the main thread, or null where it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo result);
}
