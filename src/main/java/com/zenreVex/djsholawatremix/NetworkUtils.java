package com.zenreVex.djsholawatremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network checks for code that has no Context at hand; init(Context) gives it the app's context.
 */
public class NetworkUtils {
    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @return true if a network connection is up; true as well before init, so that callers try
     *         and report the failure instead
     */
    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return true if a cached file may count as present: the external storage holding the cache
     *         is mounted
     */
    public static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if queued downloads may start: the cache storage is mounted and a network is up
     */
    public static boolean isDownloadAllowed() {
        return isCacheAllowed() && isConnected();
    }
}
