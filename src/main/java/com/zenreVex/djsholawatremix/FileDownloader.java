/*
 * Runs HTTP downloads requested through start intents on one background thread, one after another,
 * and reports each step as a local broadcast. onStartCommand registers a Download per FROM_URI in
 * the downloads map and queues it. The Download reads into a .part file, renames it to TO_PATH and
 * broadcasts the outcome. Its finally block posts back to the main thread to drop it from the map
 * and lower the running count, and the service stops itself when that count reaches zero. A cancel
 * comes from a CANCEL intent, a newer request for the same address or onDestroy.
 */
package com.zenreVex.djsholawatremix;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads web addresses over HTTP into files, one at a time, and
 * broadcasts (locally) DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries the extras of the start intent (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT ...). The CANCEL action stops the queued or running download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.zenreVex.djsholawatremix.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts while reading. With 250 ms a receiver gets at most
     * about four per second, plus one final broadcast after the read ends.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Newest Download per FROM_URI, so a CANCEL intent can find it; an entry stays until its run
     * ends.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    /**
     * Downloads queued or running. It is changed only on the main thread (onStartCommand and the
     * posted cleanup), and the service stops when it returns to 0.
     */
    private int running;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread means downloads run in the order they were queued, never two at once.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = (uri != null) ? downloads.get(uri) : null;
                if (download != null) {
                    download.cancel();
                } else {
                    // Nothing runs for it (any more): the caller still hears that it is cancelled.
                    broadcast("CANCELLED", intent, null);
                }
            } else if (uri != null && uri.length() > 0) {
                Download download = new Download(intent);
                // A second request for the same address replaces the first. The old one is
                // cancelled but still passes through run, which broadcasts CANCELLED and
                // decrements running.
                Download previous = downloads.put(uri, download);
                if (previous != null) {
                    previous.cancel();
                }
                running++;
                executor.execute(download);
            }
        }

        // Reached with running at 0 when this intent queued nothing (null intent, CANCEL, empty
        // FROM_URI) and no earlier download is left.
        if (running == 0) {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the action BROADCAST + result, for example one ending in "broadcast.PROGRESS". Extras
     * of the start intent go in first, so keys also present in extras are overwritten by extras.
     */
    final void broadcast(String result, Intent startIntent, Intent extras) {
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (startIntent.getExtras() != null) {
            broadcastIntent.putExtras(startIntent.getExtras());
        }
        if (extras != null && extras.getExtras() != null) {
            broadcastIntent.putExtras(extras.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private final class Download implements Runnable {
        private final Intent startIntent;
        private final String uri;
        /**
         * Both cross threads: cancel runs on the main thread while run and fetch run on the
         * executor thread.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent startIntent) {
            this.startIntent = startIntent;
            this.uri = startIntent.getStringExtra(PREFIX + "extra.FROM_URI");
        }

        void cancel() {
            cancelled = true;
            // Read once so the null check and the disconnect use the same connection.
            final HttpURLConnection current = connection;
            if (current != null) {
                // Closing can wait for the network, so it is done off the calling (main) thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        current.disconnect();
                    }
                }, "FileDownloader.cancel").start();
            }
        }

        @Override
        public void run() {
            try {
                // Cancelled while still queued: no connection is opened, only CANCELLED is sent.
                if (cancelled) {
                    broadcast("CANCELLED", startIntent, null);
                } else {
                    fetch();
                }
            } finally {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The two-argument remove leaves the map alone when a newer Download for
                        // the same address has already replaced this one.
                        downloads.remove(uri, Download.this);
                        running--;
                        if (running == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        }

        private void fetch() {
            String toPath = startIntent.getStringExtra(PREFIX + "extra.TO_PATH");
            if (toPath == null || toPath.length() == 0) {
                broadcastError("No file to download to");
                return;
            }

            File target = new File(toPath);
            // An existing target counts as done unless OVERWRITE is true; no request is made.
            if (target.exists() && !startIntent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                broadcast("DOWNLOADED", startIntent, null);
                return;
            }

            broadcast("DOWNLOADING", startIntent, null);

            // Data goes to toPath + ".part" and is renamed only after a full read, so the target
            // path never holds a partial file.
            File partFile = new File(toPath + ".part");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                // Published so cancel can disconnect it and end a blocking connect or read.
                connection = conn;
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                String accept = startIntent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) {
                    conn.setRequestProperty("Accept", accept);
                }

                int responseCode = conn.getResponseCode();
                if (cancelled) {
                    conn.disconnect();
                    broadcast("CANCELLED", startIntent, null);
                    return;
                }
                if (responseCode < 200 || responseCode >= 300) {
                    conn.disconnect();
                    broadcastError("HTTP " + responseCode + " " + conn.getResponseMessage());
                    return;
                }

                String mimeType = conn.getContentType();
                if (mimeType != null) {
                    // Keeps the bare type: "Audio/MPEG; charset=x" becomes "audio/mpeg", which is
                    // matched exactly, so UNACCEPTABLE_MIME_TYPES entries must be lowercase
                    // without parameters.
                    mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    ArrayList<String> unacceptable = startIntent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable != null && unacceptable.contains(mimeType)) {
                        conn.disconnect();
                        broadcastError("Unacceptable content type " + mimeType);
                        return;
                    }
                }

                // 0 stands for an unknown length
                long totalBytes = 0;
                String contentLength = conn.getHeaderField("Content-Length");
                if (contentLength != null) {
                    try {
                        // A negative length is clamped to 0, and so is an unparsable one by the
                        // catch; receivers then get TOTAL_BYTES 0.
                        totalBytes = Math.max(0, Long.parseLong(contentLength.trim()));
                    } catch (NumberFormatException badLength) {
                        totalBytes = 0;
                    }
                }

                File parent = partFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }

                long progressBytes = 0;
                long lastProgressTime = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    // cancelled is checked before each read. A read blocked when cancel
                    // disconnects throws instead, and the catch below turns that into CANCELLED.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always triggers a
                        // PROGRESS broadcast.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                            lastProgressTime = now;
                            broadcastProgress(progressBytes, totalBytes);
                        }
                    }
                } finally {
                    conn.disconnect();
                }

                if (cancelled) {
                    partFile.delete();
                    broadcast("CANCELLED", startIntent, null);
                    return;
                }

                // Sent regardless of the interval, so the last PROGRESS carries the full byte
                // count.
                broadcastProgress(progressBytes, totalBytes);

                if (target.exists()) {
                    target.delete();
                }
                if (!partFile.renameTo(target)) {
                    partFile.delete();
                    broadcastError("Unable to write " + toPath);
                    return;
                }

                broadcast("DOWNLOADED", startIntent, null);
            } catch (IOException | RuntimeException e) {
                partFile.delete();
                // Failures after a cancel, such as a read broken by disconnect, count as
                // CANCELLED, not ERROR.
                if (cancelled) {
                    broadcast("CANCELLED", startIntent, null);
                } else {
                    String message = e.getMessage();
                    // An exception without a message is reported by its class name.
                    broadcastError((message != null && message.length() > 0) ? message : e.getClass().getSimpleName());
                }
            }
        }

        private void broadcastProgress(long progressBytes, long totalBytes) {
            Intent extras = new Intent();
            extras.putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes);
            extras.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
            broadcast("PROGRESS", startIntent, extras);
        }

        private void broadcastError(String message) {
            Intent extras = new Intent();
            extras.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
            broadcast("ERROR", startIntent, extras);
        }
    }
}
