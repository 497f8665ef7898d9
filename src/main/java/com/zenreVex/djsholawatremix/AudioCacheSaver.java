package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the private file
 * of that name and broadcasts (locally) SAVED, CANCELLED (no map registered) or ERROR with
 * FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.zenreVex.djsholawatremix.";
    private static final int NOTIFICATION_ID = 0x5A7E0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a short cache file job, on the channel AudioCacheService creates.
     */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to a new file first, so a failed write leaves the old file whole.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File target = context.getFileStreamPath(filename);
        File temp = File.createTempFile(filename + ".save", ".tmp", target.getParentFile());
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(map.toJson().toString().getBytes("UTF-8"));
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            temp.delete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
