/*
 * Keeps an in-memory map of audio downloads, holding a status, flag and path per uri, and saves
 * and loads that map under a filename through separate loader and saver services. It drives a
 * downloader service for the files themselves. Requests come in as start-command actions or as
 * AudioCacheApi calls on a bound instance. Results come back as local broadcasts to four inner
 * receivers registered in onCreate; these update the current map and send AudioCache broadcasts of
 * their own. A static filename-to-map registry is where startSaving places a map before a save and
 * where switchCache and mergeLoadedCache look up loaded maps. loadingFilename and savingFilename
 * filter out stale results. The pending uri set and pendingCount keep the service in the
 * foreground until every download it started has resolved.
 */
package com.zenreVex.djsholawatremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance. Started clients send action intents
 * that onStartCommand dispatches to the same methods the AudioCacheApi exposes.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // <editor-fold defaultstate="collapsed" desc="static members">
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Registers an external cache dictionary, or removes it when the cache is null
     */
    public static void registerCache(String filename, AudioCacheMap cache){
        // A null or empty filename is ignored, so no map is ever registered under an empty name.
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }

            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    // Removing a name that has no entry leaves the registry unchanged.
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns an external cache dictionary, or null if none is registered for the filename
     */
    public static AudioCacheMap getCache(String filename){
        // Stays null when the filename is empty or the registry was never created, so callers must
        // treat null as "not loaded".
        AudioCacheMap cache = null;

        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches != null) {
                cache = audioCaches.get(filename);
            }
        }

        return cache;
    }

    /**
     * Writes the boolean "notfound_<filename>" into this service's private preferences file, which
     * is named after the class. mergeAndDelete reads the same key to skip loading a file that the
     * loader reported missing or that was already merged. apply() writes asynchronously, but later
     * reads through the same SharedPreferences see the new value.
     */
    private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="private fields">
    private NotificationManager notificationManager;
    /**
     * The onCreate null checks and the onDestroy resets use this field and the other receiver
     * fields, so each receiver is registered and unregistered exactly once per instance.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Uris with a download in flight. The set is created lazily and set back to null each time it
     * empties, so null means nothing is pending. download() returns early for a uri already in it.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() that have not yet been resolved by a DOWNLOADED, CANCELLED
     * or ERROR result. Each decrement clamps it at zero.
     */
    private int pendingCount;
    /**
     * File the current map belongs to. The empty start value means no file is chosen yet;
     * setCurrentFile then keeps the entries recorded so far instead of saving them.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save finishes. The saver receiver and loadFile clear it
     * after use.
     */
    private String nextFilename = "";

    /**
     * Turns the map's delete callbacks into a DELETED broadcast or an ERROR broadcast with a
     * message. switchCache and mergeLoadedCache attach it to each map they make current.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map, replaced by switchCache and mergeLoadedCache and set to null in onDestroy.
     * This is why every API method checks it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File whose save is in progress, or empty. Saver results for any other name are ignored, and
     * startSaving skips a second save of the same name until this is cleared.
     */
    private String savingFilename;
    /**
     * savingStartTime is taken when a save starts and copied into lastSaveTime only when that save
     * reports SAVED. A cancelled or failed save therefore leaves hasChanged() true.
     */
    private long savingStartTime;
    private long lastSaveTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose load is in progress, or empty. loadFile skips a repeat request for it, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFilename;
    /**
     * Built once and reused, so the foreground notification and later progress updates share the
     * same title, icon and channel.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener. When set, it receives each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private StatusListener listener;
    /**
     * Attached to the current map. Every status change stamps lastChangeTime, which drives
     * hasChanged() and so decides whether saves and ONLY_IF_CHANGED requests do any work. It then
     * broadcasts the status name and uri.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILE", uri);

            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="internal properties">
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on each status change and after each load or merge. Compared against lastSaveTime by
     * hasChanged().
     */
    private long lastChangeTime;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="internal methods">
    private boolean hasChanged() {
        // Example: a save starts at 1000 and reports SAVED, so lastSaveTime becomes 1000. A status
        // change at 1500 makes this true. With both values still at zero on a fresh instance, it
        // is false.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra. Receivers can tell it apart
     * from broadcastErrorMessage by the missing message.
     */
    final void broadcastError(){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILE", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uri, String path){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a plain load has become the current map, and after a merge-and-delete load has
     * been merged into it.
     */
    final void broadcastLoaded(final String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both for results handled directly by FileDownloaderReceiver and for results completed
     * through AudioCacheUpdater, with the source uri and the target path.
     */
    final void broadcastDownloaded(final String uri, final String path){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ArraySet keeps each uri once, so adding a uri that is already pending has no effect.
     */
    private void addPendingDownload(String uri){
        if(pendingDownloads == null){
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Safe to call with a null uri or before any download was started; both cases return false.
     */
    final boolean isPendingDownload(String uri){
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * With no map registered under the filename, this installs a fresh map, registers it and
     * starts a background load. With merging on, the fresh map first takes the entries of the
     * outgoing cache. When LOADED later arrives for the current file, this method runs
     * again with merging on. Entries recorded in the interim map are then merged into the map
     * registered under the name at that point.
     */
    private void switchCache(String filename, boolean mergeOutgoingCache){
        // A registered map means the file was loaded already; none means this call must start a
        // load.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);

        if(cacheMap == null){
            AudioCacheMap outgoingCache = cache;
            // The fresh map stands in until the loader reports LOADED. Status changes made
            // meanwhile land in it and are merged later.
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;

            if(mergeOutgoingCache && outgoingCache != null){
                cache.mergeFrom(outgoingCache);
            }

            // Registering the interim map under the name also makes a later setCurrentFile away
            // from this file find and save it.
            AudioCacheService.registerCache(filename, cache);

            // loadFile skips the request when a load of this same name is already running.
            loadFile(filename);
        }
        else{
            // A registered map may not carry this service's listeners. Reattaching them makes its
            // changes stamp lastChangeTime and send broadcasts.
            cacheMap.cacheListener = cacheListener;
            cacheMap.statusListener = statusListener;

            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if(mergeOutgoingCache && cache != null && cacheMap != cache){
                cacheMap.mergeFrom(cache);
            }

            cache = cacheMap;
        }

        // Set in both branches. FileDownloaderReceiver compares each result's AUDIO_CACHE_FILENAME
        // with this value to decide whether the result belongs to the current map.
        currentFilename = filename;
    }

    /**
     * Merges the current cache into a cache that was loaded for merging, makes the result the current cache
     * and deletes the loaded cache's file
     * @return true if a loaded cache was found for the filename
     */
    private boolean mergeLoadedCache(String filename){
        // Refuses the current file itself, and empty names, so the current map is never merged
        // into and then deleted as its own source.
        if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)){
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);

            if(cacheMap != null){
                cacheMap.cacheListener = cacheListener;
                cacheMap.statusListener = statusListener;

                if(cacheMap != cache && cache != null){
                    cacheMap.mergeFrom(cache);
                }

                cache = cacheMap;
                // The merged map replaces the current file's registry entry, so the next save of
                // the current file writes the merged entries.
                AudioCacheService.registerCache(currentFilename, cache);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the saved map for this filename is looked for.
                File cacheFile = getFileStreamPath(filename);
                String absolutePath = cacheFile.getAbsolutePath();

                if(cacheFile.exists()){
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // the result of the deletion is ignored
                        }
                    }).execute(absolutePath);
                }

                // Marking the name as not found makes a later mergeAndDelete for it skip starting
                // the loader again.
                markNotFound(this, filename);

                // Drops the source entry so getCache no longer returns the merged-away map under
                // its old name.
                if(audioCaches != null){
                    audioCaches.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Saves under currentFilename. startSaving ignores an empty name, so nothing is written before
     * a current file has been chosen.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * The "audio_cache" id must match the channel created in onCreate on API 26 and later. Ongoing
     * and alert-once keep the frequent progress rebuilds from sounding or being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="background processes">
    /**
     * Starts the AudioCacheLoader service which loads the cache from a file
     * @param filename The name of the file to load
     */
    final void loadFile(final String filename){
        // Null and empty names start nothing. Only LOADED for the current file, CANCELLED,
        // FILE_NOT_FOUND and ERROR clear loadingFilename, which lets the same name be loaded
        // again.
        if(filename != null && filename.length() >  0) {
            if(!filename.equals(loadingFilename)){
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILENAME", filename);
                // Recorded before startService, so a repeated call for the same name is skipped
                // while the load runs.
                loadingFilename = filename;

                this.startService(loaderIntent);

                // A file that was queued to load after a save is now loading, so the queue entry
                // is dropped.
                if(filename.equals(nextFilename)){
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Starts the Save Cache operation
     */
    private void startSaving(String filename, AudioCacheMap cache){
        // Nothing happens for a null or empty name or a null map.
        if(filename != null && filename.length() > 0 && cache != null){
            if(!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, so the saver's
                // lookup by FILENAME finds this exact map.
                AudioCacheService.registerCache(filename, cache);
                saverIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILENAME", filename);
                savingFilename = filename;
                // The start time, not the finish time, becomes lastSaveTime on SAVED, so changes
                // made during the save still count as unsaved.
                savingStartTime = System.currentTimeMillis();

                // ContextCompat calls startForegroundService on API 26 and later, where the
                // started service must itself call startForeground soon after, and calls
                // startService on older versions.
                android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="service callbacks">
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, giving clients direct access to
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration below and every broadcast goes
        // through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel for API26+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // An existing map is kept unless it is null or the AudioCacheMap.EMPTY instance, which is
        // replaced by a fresh map carrying the delete listener.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }

        cache.statusListener = statusListener;

        // Listens for the downloader's five result actions. Each filter also lists
        // CATEGORY_DEFAULT, which is the category the downloader broadcasts carry in this design.
        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenreVex.djsholawatremix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenreVex.djsholawatremix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenreVex.djsholawatremix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenreVex.djsholawatremix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenreVex.djsholawatremix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenreVex.djsholawatremix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Cleared on registration so no stale name makes startSaving skip a save.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Cleared for the same reason, so loadFile does not skip the first load.
                loadingFilename = "";
            }
        }

        // The updater reports on downloads that finished for a file other than the current one;
        // see AudioCacheUpdaterReceiver.
        if(updaterReceiver == null){
            IntentFilter filter = new IntentFilter("com.zenreVex.djsholawatremix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenreVex.djsholawatremix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenreVex.djsholawatremix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no result can arrive after the map is detached
        // and cleared below.
        if(fileDownloaderReceiver != null){
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, because startSaving needs the map and registers it
        // for the saver.
        saveIfChanged();

        if(cache != null) {
            // The map may stay in the static registry after this instance is gone. Clearing its
            // listeners stops it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.cacheListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions fall through and do nothing. START and SET_ITEM are accepted, but
        // neither does anything beyond starting the service.
        final String action = intent.getAction();

        if (action.equals("com.zenreVex.djsholawatremix.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.zenreVex.djsholawatremix.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");

            // An empty or missing FILENAME extra falls back to the current file. If both are
            // empty, startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the start
            // of the last completed save.
            if (intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.zenreVex.djsholawatremix.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");

            // The same fallback as SAVE_CACHE. If both names are empty, loadFile starts nothing.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0){
                filename = currentFilename;
            }

            this.loadFile(filename);
        } else if (action.equals("com.zenreVex.djsholawatremix.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.zenreVex.djsholawatremix.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing AUTOPLAY_INTENT to null, so a
            // bare DOWNLOAD intent is a plain non-overwriting download.
            download(
                    intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.zenreVex.djsholawatremix.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, instead of onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="AudioCacheApi Implementation">
    @Override
    public final void setItemFlag(String uri, boolean flag) {
        // The API methods below act on whichever map is current at call time. Once onDestroy has
        // nulled it, they do nothing or return empty defaults.
        if (cache != null) {
            cache.setFlag(uri, flag);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void updateProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }

        // Callers get CacheItem.empty() rather than null when no map is current.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }

        return false;
    }

    @Override
    public final boolean isInCache(String uri) {
        if (cache != null) {
            return cache.isInCache(uri);
        }

        return false;
    }

    @Override
    public final String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }

        return "";
    }

    /**
     * Saves the current map under the given name, whatever file it was loaded for. setCurrentFile
     * calls this before switching away.
     */
    private void saveCache(final String filename) {
        startSaving(filename, cache);
    }

    @Override
    public final void setCurrentFile(final String filename) {
        // Example: current "a", request "b": the map is registered and saved as "a", then
        // switchCache("b", false) finds or loads "b". With no current name, switchCache merges so
        // entries made before any file was chosen survive. A null map skips straight to
        // switchCache("b", false).
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFilename)) { // if the requested file is not the current file
                    if (currentFilename != null && currentFilename.length() > 0) { // if the current filename is valid
                        registerCache(currentFilename, cache); // add the current cache to the static dictionary
                        saveCache(currentFilename); // and save it to the file system
                    } else { // otherwise, if the current filename is not valid
                        switchCache(filename, true);
                        return;
                    }
                } else { // otherwise, if the requested file already is the current file
                    return;
                }
            }

            // switch the current cache and start loading the requested file in the background
            switchCache(filename, false);
        }
    }

    @Override
    public final void mergeAndDelete(final String filename) {
        // if a valid filename has been specified and the AudioCacheLoader didn't flag it as not found previously
        if (filename.length() > 0) {
            // The loader is started with MERGE_AND_DELETE set. Its LOADED result goes to
            // mergeLoadedCache, and its FILE_NOT_FOUND result marks the name so this load is not
            // tried again.
            boolean markedNotFound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // and if it's not the current file
            if(!markedNotFound && !filename.equals(currentFilename)) {
                // restore its last saved cache from the file system
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILENAME", filename);
                loaderIntent.putExtra("com.zenreVex.djsholawatremix.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
	    // A uri already in flight reports success without starting a second download or raising
	    // pendingCount.
	    if(isPendingDownload(uri)){
		    return true;
	    }

	    if(cache != null && uri != null && uri.length() > 0){
		    // Without overwrite, a cached entry whose file still exists is reported as
		    // ALREADY_IN_CACHE and set READY. If the file is gone, the code falls through and
		    // downloads it again.
		    if(!overwrite && cache.isInCache(uri)){
			    String existingPath = cache.getPath(uri);

				if(new File(existingPath).exists()){
					cache.setStatus(uri, CacheItem.CacheState.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri);
					broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.TO_PATH", existingPath);

					broadcastManager.sendBroadcast(broadcastIntent);

					return true;
				}
		    }

		    // Offline requests return false and leave the map unchanged, so no QUEUED status is
		    // recorded.
		    if(NetworkUtils.isConnected()){
			    cache.setStatus(uri, CacheItem.CacheState.QUEUED);

	            File parentDir = new File(cache.getDirectory());
	            // The result of mkdirs is not checked; a directory that already exists is fine.
	            parentDir.mkdirs();

	            // The path is stored in the map before the downloader starts, so isInCache and
	            // getPath see it while the download runs. The intent below reads it back from the
	            // map.
	            String downloadPath = cache.createPath(uri);
	            cache.setPath(uri, downloadPath);

			    Intent downloadIntent = new Intent(this, FileDownloader.class);
			    downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.TO_PATH", cache.getPath(uri));
	            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.ACCEPT_HEADER", "audio/*");

		        downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", autoplay);
		        // Tags the download with the file that was current when it started. The receiver
		        // uses this tag to decide between updating the current map and handing the result
		        // to AudioCacheUpdater.
		        downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
	            downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.TIMESTAMP", System.currentTimeMillis());

		        if(autoplayIntent != null){
			        downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT", autoplayIntent);
		        }

				downloadIntent.putExtra("com.zenreVex.djsholawatremix.extra.OVERWRITE", overwrite);
	            // Responses of type text/html are rejected, since a server can answer an audio
	            // request with an HTML page.
	            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
	            unacceptableMimeTypes.add("text/html");

	            downloadIntent.putStringArrayListExtra("com.zenreVex.djsholawatremix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		        Notification notification = getNotificationBuilder().setContentText("").build();
		        // pendingCount is raised only for a download that is started. Each DOWNLOADED,
		        // CANCELLED or ERROR result for a pending uri lowers the count, and the foreground
		        // notification is removed only when the count reaches zero.
		        pendingCount++;
		        // Uses the same notification id that PROGRESS updates later post to, so those
		        // updates replace this notification instead of adding new ones.
		        startForeground(R.id.audio_download_notification, notification);

			    startService(downloadIntent);
			    // Added after the downloader starts. A second download() call for this uri will
			    // now return at the pending check.
			    addPendingDownload(uri);

			    return true;
		    }
	    }

	    // Reached for a null or empty uri, a null map, or no network connection.
	    return false;
    }

    @Override
    public final boolean downloadFile(String uri) {
	    // A plain download: no overwrite, no autoplay.
	    return download(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
	    if(cache != null && uri != null && uri.length() > 0){
		    // Only QUEUED or DOWNLOADING entries are cancelled; any other status is a no-op. The
		    // outcome arrives later as the downloader's CANCELLED broadcast.
		    CacheItem.CacheState status = cache.getStatus(uri);
		    if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING){
			    Intent cancelIntent = new Intent("com.zenreVex.djsholawatremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			    cancelIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri); // put the media URI into that Intent as an extra
                cancelIntent.putExtra("com.zenreVex.djsholawatremix.extra.TIMESTAMP", System.currentTimeMillis());
	            // Carries the current filename like download() does, so FileDownloaderReceiver can
	            // match the cancellation to the current map.
	            cancelIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
			    startService(cancelIntent); // ask the download service to cancel
		    }
	    }
    }

    @Override
    public final boolean deleteCached(final String uri) {
		// Returns false without changing anything when the uri is not cached.
		if(cache != null && uri != null && uri.length() > 0){
	    	// For a cached uri whose file exists, deletion runs through FileDeleteTask. Only on
	    	// success is the flag cleared, the status set to READY and DELETED sent. A failed
	    	// delete sends ERROR with a message instead.
	    	if(cache.isInCache(uri)){
			    final String path = cache.getPath(uri);

			    if(path != null && path.length() > 0){
					if(new File(path).exists()){
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean result) {
								if(result){
									cache.setFlag(uri, false);
									cache.setStatus(uri, CacheItem.CacheState.READY);

									broadcastDeleted(uri, path);
								}
								else{
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);

						return true;
					}

					// The file is already gone, so the entry is reset at once without sending
					// DELETED. An empty path still returns true with no change.
					cache.setFlag(uri, false);
					cache.setStatus(uri, CacheItem.CacheState.READY);
			    }

			    return true;
		    }
	    }

	    return false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="BroadcastReceivers">
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadBroadcastAction = intent.getAction();
            String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while this same file was current.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            //  Broadcasted downloading
            if("com.zenreVex.djsholawatremix.FileDownloader.broadcast.DOWNLOADING".equals(downloadBroadcastAction)){
                String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
	                    String path = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.TO_PATH");

	                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
	                    // The uri is added even if this instance did not start it. The set ignores
	                    // duplicates.
	                    addPendingDownload(uri);

	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.DOWNLOADING");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FROM_URI", uri);
	                    broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.TO_PATH", path);

	                    broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // Broadcasted file downloaded
            if ("com.zenreVex.djsholawatremix.FileDownloader.broadcast.DOWNLOADED".equals(downloadBroadcastAction)) {
				String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.hasItem(uri)) {
						String path = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.TO_PATH");

						// Flag true and DOWNLOADED is the pair that deleteCached later resets to
						// false and READY.
						cache.setFlag(uri, true);
						cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

						// Autoplay fires only when the download asked for it. A PendingIntent
						// cancelled by its creator is skipped silently.
						if(intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", false)){
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT");

							if(autoplayIntent != null){
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cancelEx) {
									// ignore a cancelled autoplay intent
								}
							}
						}

                        // Must be computed before the uri is removed from the set below;
                        // afterwards isPendingDownload would return false.
                        boolean pending = (isCurrent || isPendingDownload(uri));

                        if (pendingDownloads != null) {
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);

						// Example: two downloads start, so pendingCount is 2. The first DOWNLOADED
						// lowers it to 1 and the notification stays. The second lowers it to 0,
						// saves if anything changed, and stopForeground(true) removes the
						// notification.
						if(pending) {
                            pendingCount--;

                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
						}
					}

					// A result for another file is passed to AudioCacheUpdater with the original
					// extras plus the filename, KEY and PATH. Its outcome returns through
					// AudioCacheUpdaterReceiver. This can run after the block above when the
					// current map also holds the uri.
					if(!isCurrent){
						String path = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.TO_PATH");
						if(filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
							Intent updateFlagsIntent = new Intent("com.zenreVex.djsholawatremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if(intent != null){
								updateFlagsIntent.putExtras(intent.getExtras());
							}

							updateFlagsIntent.putExtra("com.zenreVex.djsholawatremix.extra.AUDIO_CACHE_FILENAME", filename);
							updateFlagsIntent.putExtra("com.zenreVex.djsholawatremix.extra.KEY", uri);
							updateFlagsIntent.putExtra("com.zenreVex.djsholawatremix.extra.PATH", path);

							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateFlagsIntent);
						}
					}
            	}
            }

            // Broadcasted processing download
            if("com.zenreVex.djsholawatremix.FileDownloader.broadcast.PROGRESS".equals(downloadBroadcastAction)){
                String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        // Both values default to 0 when missing. They are cast to int for
                        // setProgress, which takes ints.
                        long progress = intent.getLongExtra("com.zenreVex.djsholawatremix.extra.PROGRESS_BYTES", 0);
                        long maxProgress = intent.getLongExtra("com.zenreVex.djsholawatremix.extra.TOTAL_BYTES", 0);
                        String currentTo = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.TO_PATH");
                        String fileName = "";

                        // Shows only the last path segment, for example "/dir/song.mp3" becomes
                        // "song.mp3". A backslash is used only when no '/' is present, and a null
                        // path gives empty text.
                        if(currentTo != null) {
                            fileName = currentTo;
                            int fileSeperator = fileName.lastIndexOf('/');
                            if (fileSeperator < 0) {
                                fileSeperator = fileName.lastIndexOf('\\');
                            }

                            if (fileSeperator >= 0) {
                                fileName = fileName.substring(fileSeperator + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)maxProgress, (int)progress, false)
                                .build();

                        // Posting under the foreground notification's id updates the progress in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Process the broadcasted download cancellation
            if("com.zenreVex.djsholawatremix.FileDownloader.broadcast.CANCELLED".equals(downloadBroadcastAction)){
                String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        // The status change reaches clients through the STATUS_CHANGE broadcast.
                        // No separate cancelled broadcast is sent from here.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        // Computed before the set is changed, as in DOWNLOADED. Unlike there, the
                        // uri is removed from the set only when the result counts as pending.
                        boolean pending = (isCurrent || isPendingDownload(uri));

                        if(pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            pendingCount--;

                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Process the broadcasted download error
            if("com.zenreVex.djsholawatremix.FileDownloader.broadcast.ERROR".equals(downloadBroadcastAction)){
                String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
						// A message from the downloader is passed on with the uri. Without one,
						// the generic ERROR carrying an empty FILE is sent.
						String errorMessage = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.ERROR_MESSAGE");
	                    if(errorMessage != null && errorMessage.length() > 0){
		                    broadcastErrorMessage(uri, errorMessage);
	                    }
	                    else {
		                    broadcastError();
	                    }

                        boolean pending = (isCurrent || isPendingDownload(uri));

                        if(pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            pendingCount--;

                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFilename count. After SAVED, CANCELLED or ERROR alike, the saving
     * slot is freed and any queued nextFilename is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String savingBroadcastAction = intent.getAction();

			if ("com.zenreVex.djsholawatremix.AudioCacheSaver.broadcast.SAVED".equals(savingBroadcastAction)) {
				String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// The save time is taken when the save started. Status changes made while
					// the save was running therefore fall after it, and hasChanged() still
					// reports them.
					lastSaveTime = savingStartTime;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zenreVex.djsholawatremix.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zenreVex.djsholawatremix.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcastIntent);

					savingFilename = "";

					// The queued load starts only after the save has ended.
					if (nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			} else if ("com.zenreVex.djsholawatremix.AudioCacheSaver.broadcast.CANCELLED".equals(savingBroadcastAction)) {
				String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			} else if ("com.zenreVex.djsholawatremix.AudioCacheSaver.broadcast.ERROR".equals(savingBroadcastAction)) {
				String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (nextFilename != null && nextFilename.length() > 0) {
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}

    /**
     * Results from plain loads and from merge-and-delete loads share these actions and are told
     * apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String loadingBroadcastAction = intent.getAction();

			if ("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.LOADED".equals(loadingBroadcastAction)) {
				String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.MERGE_AND_DELETE", false)) {
						// Nothing is broadcast when the name is the current file or when no loaded
						// map is registered under it.
						if (mergeLoadedCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						switchCache(filename, true);
						if (filename.equals(nextFilename)) {
							nextFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						// Cleared only after a successful switch, so a LOADED for a file that is
						// no longer current leaves loadingFilename set.
						loadingFilename = "";
					}
				}
			} else if ("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.CANCELLED".equals(loadingBroadcastAction)) {
				String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(loadingBroadcastAction)) {
				String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");
				// For a merge request, a missing file is only remembered, so mergeAndDelete will
				// not try it again. No error is broadcast.
				if (intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.zenreVex.djsholawatremix.AudioCacheLoader.broadcast.ERROR".equals(loadingBroadcastAction)) {
				String filename = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.MERGE_AND_DELETE", false)) {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

    /**
     * Handles the outcome of handing a download for a non-current file to AudioCacheUpdater. Each
     * result releases the uri's pending slot if it still holds one. A uri that
     * FileDownloaderReceiver already removed from the set is not counted down a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String updaterBroadcastAction = intent.getAction();

		    if("com.zenreVex.djsholawatremix.AudioCacheUpdater.broadcast.SAVED".equals(updaterBroadcastAction)) {
				String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.PATH");

					// Autoplay for a non-current download fires only after the updater reports
					// SAVED.
					if(intent.getBooleanExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY", false)){
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenreVex.djsholawatremix.extra.AUTOPLAY_INTENT");

						if(autoplayIntent != null){
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cancelEx) {
								// ignore a cancelled autoplay intent
							}
						}
					}

					boolean pending = isPendingDownload(uri);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// DOWNLOADED is sent in both branches. Only the pending branch lowers
						// pendingCount and may end the foreground state.
						broadcastDownloaded(uri, path);
						pendingCount--;

						if (pendingCount <= 0) {
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else{
						broadcastDownloaded(uri, path);
					}
				}
		    }
		    else if("com.zenreVex.djsholawatremix.AudioCacheUpdater.broadcast.CANCELLED".equals(updaterBroadcastAction)) {
			    String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.KEY");
			    if (uri != null && uri.length() > 0) {
				    boolean pending = isPendingDownload(uri);
				    if (pending) {
					    if (pendingDownloads != null) {
						    pendingDownloads.remove(uri);

						    if (pendingDownloads.isEmpty()) {
							    pendingDownloads = null;
						    }
					    }

					    pendingCount--;

					    if (pendingCount <= 0) {
						    pendingCount = 0;
						    saveIfChanged();
						    stopForeground(true);
					    }
				    }
			    }
		    }
			else if("com.zenreVex.djsholawatremix.AudioCacheUpdater.broadcast.ERROR".equals(updaterBroadcastAction)){
			    String uri = intent.getStringExtra("com.zenreVex.djsholawatremix.extra.KEY");
			    if (uri != null && uri.length() > 0) {
				    boolean pending = isPendingDownload(uri);
				    if (pending) {
					    if (pendingDownloads != null) {
						    pendingDownloads.remove(uri);

						    if (pendingDownloads.isEmpty()) {
							    pendingDownloads = null;
						    }
					    }

					    pendingCount--;

					    if (pendingCount <= 0) {
						    pendingCount = 0;
						    saveIfChanged();
						    stopForeground(true);
					    }
				    }
			    }
		    }
	    }
    }

    //</editor-fold>
}
