package com.prinelin.alan;

/**
 * A playable stream: its final URL and, for one asked of a server, its content type.
 */
public class StreamInfo {
    public final String url;
    public final String contentType;

    public StreamInfo(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }
}
