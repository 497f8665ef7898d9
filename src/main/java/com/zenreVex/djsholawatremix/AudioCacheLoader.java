/*
 * Runs each load request on the IntentService worker thread: onHandleIntent reads the named file
 * through readFile, hands the parsed map to AudioCacheService, and answers every non-null intent
 * with one local broadcast whose action ends in the result. readFile is also used by
 * AudioCacheUpdater to read the file when no map is registered for it.
 */
package com.zenreVex.djsholawatremix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the private file FILENAME, registers it with
 * AudioCacheService.registerCache and broadcasts (locally) LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.zenreVex.djsholawatremix.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * @throws FileNotFoundException if there is no such file
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        // The whole file is gathered in memory before decoding, so a multibyte UTF-8 character
        // split across two 8192-byte reads is still decoded whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheService.registerCache(filename, readFile(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException notFound) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PREFIX + "extra.FILENAME", filename);
        // The flag is not used here; it is only passed back from the request, false when absent.
        broadcastIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
