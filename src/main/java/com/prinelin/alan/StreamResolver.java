package com.prinelin.alan;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds what a sound's URL plays. An HTTP(S) URL's server is asked, redirects followed, for the
 * final URL and its content type; other URIs resolve to themselves. The listener hears, on the
 * main thread, onStatus for each URL asked and then onResolved once, with null where nothing
 * playable was found.
 */
public class StreamResolver {

    public interface Listener {
        void onResolved(StreamInfo streamInfo);

        void onStatus(String url, int code);
    }

    /**
     * onStatus codes beside HTTP's.
     */
    static final int UNREACHABLE = -1;
    static final int NOT_AUDIO = -3;
    private static final int MAX_REDIRECTS = 5;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Listener listener;

    public StreamResolver(Listener listener) {
        this.listener = listener;
    }

    public void resolve(final String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            mainThread.post(() -> listener.onResolved(new StreamInfo(url, null)));
            return;
        }
        new Thread(() -> {
            StreamInfo streamInfo = ask(url);

            mainThread.post(() -> listener.onResolved(streamInfo));
        }).start();
    }

    private StreamInfo ask(String url) {
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                String type = connection.getContentType();

                status(url, code);
                if (code / 100 == 3 && location != null) {
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (code / 100 == 2) {
                    if (type != null && type.startsWith("audio/")) {
                        return new StreamInfo(url, type);
                    }
                    status(url, NOT_AUDIO);
                }
                return null;
            } catch (IOException e) {
                status(url, UNREACHABLE);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    private void status(final String url, final int code) {
        mainThread.post(() -> listener.onStatus(url, code));
    }
}
