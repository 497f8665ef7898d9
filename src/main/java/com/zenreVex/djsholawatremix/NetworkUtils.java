package com.zenreVex.djsholawatremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
     * @return true if a cached file may count as present; the cache has no switch, so this holds
     *         wherever the file itself is still there (callers check that)
     */
    public static boolean isCacheAllowed() {
        return true;
    }

    /**
     * @return true if queued downloads may start: a network connection is up
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
