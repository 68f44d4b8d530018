/*
 * A plain holder of four public strings; the player screen and AudioService read url and title,
 * and the list also shows description.
 */
package com.prinelin.alan;

/**
 * One sound of a playlist.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
