package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = web address, PATH = file) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: the item is pinned and set to
 * DOWNLOADED, and the file saved. Broadcasts (locally) SAVED, CANCELLED or ERROR with the extras
 * of the start intent (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.zenreVex.djsholawatremix.";
    private static final int NOTIFICATION_ID = 0x5A7E0002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result;
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())
                || filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                // A map still registered for the file is the one the service saves later: update it.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, filename);
                    } catch (FileNotFoundException notFound) {
                        map = new AudioCacheMap(null);
                    }
                }

                map.setFlag(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
