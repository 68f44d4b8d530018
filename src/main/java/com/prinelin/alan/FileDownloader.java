/*
 * Runs each download request on the IntentService worker thread, one after another, streams the
 * response body into the target file and broadcasts every stage locally. Cancels skip the queue:
 * onStartCommand records the source URI in a concurrent set as soon as the cancel arrives, and the
 * worker checks that set before it connects and again after every buffer it writes. Each check
 * removes the URI it finds, so one cancel stops at most one request for that URI, including one
 * still waiting in the queue. Every reply copies all of the request's extras, so a listener can
 * match a reply to its request.
 */
package com.prinelin.alan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time. It reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR by local broadcast, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Source URIs with a pending cancel. onStartCommand adds to it and the worker thread reads and
     * removes from it, so it is backed by a concurrent map.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel has to reach the download that is running, so it is taken here, not queued.
        if (intent != null && "com.prinelin.alan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.prinelin.alan.extra.FROM_URI"));
        }
        // The cancel intent is still queued as usual, and onHandleIntent drops it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null intent or a queued cancel has nothing left to do, because the cancel was already
        // recorded in onStartCommand.
        if (request == null || "com.prinelin.alan.FileDownloader.action.CANCEL".equals(request.getAction())) {
            return;
        }
        String fromURI = request.getStringExtra("com.prinelin.alan.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.prinelin.alan.extra.TO_PATH"));

        // A cancel that arrived while this request waited in the queue ends it before any network
        // access, and remove also clears the mark.
        if (cancelled.remove(fromURI)) {
            send(reply("CANCELLED", request));
            return;
        }
        // An existing file counts as done unless OVERWRITE is set, so a repeated request costs no
        // traffic.
        if (file.exists() && !request.getBooleanExtra("com.prinelin.alan.extra.OVERWRITE", false)) {
            send(reply("DOWNLOADED", request));
            return;
        }
        send(reply("DOWNLOADING", request));

        HttpURLConnection connection = null;
        boolean wasCancelled = false;

        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = request.getStringExtra("com.prinelin.alan.extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();

            // Integer division keeps only the status class. For example, 500 / 100 = 5 fails,
            // while 204 / 100 = 2 passes.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromURI);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.prinelin.alan.extra.UNACCEPTABLE_MIME_TYPES");

            // Only the media type before any parameters is compared, and the comparison is
            // case-sensitive. So "text/html; charset=utf-8" matches a refused "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + ": " + fromURI);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in each
            // PROGRESS broadcast.
            long totalBytes = connection.getContentLengthLong();
            long doneBytes = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];

                // The cancel flag is tested before each read, so the loop stops right after the
                // buffer during which the cancel was seen. A read returning -1 at the end of the
                // stream also ends it.
                for (int count; !wasCancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    doneBytes += count;
                    send(reply("PROGRESS", request)
                            .putExtra("com.prinelin.alan.extra.PROGRESS_BYTES", doneBytes)
                            .putExtra("com.prinelin.alan.extra.TOTAL_BYTES", totalBytes));
                    // A cancel therefore costs at most one more buffer of up to 8192 bytes.
                    wasCancelled = cancelled.remove(fromURI);
                }
            }
            // A cancelled download leaves no partial file behind.
            if (wasCancelled) {
                file.delete();
                send(reply("CANCELLED", request));
            } else {
                send(reply("DOWNLOADED", request));
            }
        } catch (IOException e) {
            // With OVERWRITE set, a failure also removes the copy that was there before this
            // request.
            file.delete();
            send(reply("ERROR", request).putExtra("com.prinelin.alan.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is the broadcast prefix plus the result name, for example
     * "...broadcast.DOWNLOADED". The DEFAULT category lets filters that require it match.
     */
    private static Intent reply(String result, Intent request) {
        return new Intent("com.prinelin.alan.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
