/*
 * Serves download requests on the IntentService's single worker thread; each request carries a
 * source URI, a target path and a TIMESTAMP. Every step is reported as a local broadcast that
 * copies the request's identifying extras. CANCEL intents are caught in onStartCommand on the main
 * thread and stored in cancelTimes, which the worker checks before connecting and after each
 * buffer read. The broadcasts come in order: DOWNLOADING, PROGRESS at most every half second, a
 * final PROGRESS, then DOWNLOADED; otherwise CANCELLED or ERROR ends the request.
 */
package com.evrelor.ib;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time; the others wait in the queue.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR
 * (ERROR_MESSAGE), each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. A failed, refused or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL is also queued by super.onStartCommand, and onHandleIntent drops it there.
     */
    static final String ACTION_CANCEL = "com.evrelor.ib.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last CANCEL for each source URI. It stops the download of that URI that
     * is running or queued, and any other started before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, on the main thread, so that the worker sees it while it is busy
     * with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.evrelor.ib.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it stops every request
                // of that URI stamped up to now.
                cancelTimes.put(fromUri, intent.getLongExtra("com.evrelor.ib.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel stamped 1000 stops requests stamped 900 and 1000, but not one stamped
        // 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra("com.evrelor.ib.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.evrelor.ib.extra.TO_PATH");
        // The default 0 means any recorded cancel for the URI stops an unstamped request.
        long timestamp = intent.getLongExtra("com.evrelor.ib.extra.TIMESTAMP", 0);
        File file = null;
        HttpURLConnection connection = null;
        try {
            // Checked before anything is opened; file is still null here, so the catch below
            // leaves the existing target alone.
            if (!intent.getBooleanExtra("com.evrelor.ib.extra.OVERWRITE", false)
                    && new File(toPath).exists()) throw new IOException(toPath + " already exists");
            if (isCancelled(fromUri, timestamp)) {
                // The entry is removed once it has stopped a request.
                cancelTimes.remove(fromUri);
                send(result(intent, "CANCELLED"));
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 30 s for the connection and for each read; a timeout surfaces as an IOException and
            // is reported as ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.evrelor.ib.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx passes: 200 and 206 continue, while 304 and 404 become ERROR with the
            // status line as the message.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup; a missing
            // type is looked up as null.
            if (type != null) type = type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused =
                    intent.getStringArrayListExtra("com.evrelor.ib.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // getContentLength gives -1 when the length is unknown, which is sent as a TOTAL_BYTES
            // of 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            send(result(intent, "DOWNLOADING"));
            file = new File(toPath);
            long progressBytes = 0;
            long progressTime = SystemClock.uptimeMillis();
            boolean cancelled = false;
            // Both streams are closed before the file is deleted or the result is broadcast.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked for each buffer, so a cancel takes effect within one read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two PROGRESS broadcasts a second, and one at the end.
                    if (SystemClock.uptimeMillis() - progressTime >= 500) {
                        progressTime = SystemClock.uptimeMillis();
                        send(progress(intent, progressBytes, totalBytes));
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed so a cancelled download leaves nothing behind.
                file.delete();
                cancelTimes.remove(fromUri);
                send(result(intent, "CANCELLED"));
            } else {
                // A last PROGRESS with the exact byte count always precedes DOWNLOADED.
                send(progress(intent, progressBytes, totalBytes));
                send(result(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // file is set just before the stream opens, so an error before that leaves any
            // existing target untouched, while an error after it deletes the partial or
            // overwritten file.
            if (file != null) file.delete();
            Intent error = result(intent, "ERROR");
            error.putExtra("com.evrelor.ib.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent progress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra("com.evrelor.ib.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.evrelor.ib.extra.TOTAL_BYTES", totalBytes);
        return intent;
    }

    private Intent result(Intent request, String what) {
        // Example: what "ERROR" gives the action com.evrelor.ib.FileDownloader.broadcast.ERROR.
        Intent intent = new Intent("com.evrelor.ib.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrelor.ib.extra.FROM_URI",
                request.getStringExtra("com.evrelor.ib.extra.FROM_URI"));
        intent.putExtra("com.evrelor.ib.extra.TO_PATH",
                request.getStringExtra("com.evrelor.ib.extra.TO_PATH"));
        intent.putExtra("com.evrelor.ib.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.evrelor.ib.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.evrelor.ib.extra.AUTOPLAY",
                request.getBooleanExtra("com.evrelor.ib.extra.AUTOPLAY", false));
        PendingIntent autoPlayIntent =
                request.getParcelableExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT");
        // The request's PendingIntent is passed through, so receivers get back what the requester
        // supplied.
        intent.putExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT", autoPlayIntent);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
