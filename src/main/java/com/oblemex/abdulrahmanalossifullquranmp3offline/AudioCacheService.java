/*
 * Keeps a per-file map of audio track cache state and moves downloads and map persistence out to
 * worker services, relaying their results to the rest of the app as local broadcasts. A download
 * marks the track QUEUED, raises a foreground notification and starts FileDownloader. The
 * FileDownloader receiver then updates the map, counts the download off and, once none remain,
 * saves the map and drops the notification. Saving and loading happen in AudioCacheSaver and
 * AudioCacheLoader, which are handed only a filename; the map itself is shared through the static
 * registry. Unsaved changes are tracked by comparing two timestamps.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers can bind for direct calls through CacheBinding, since onBind hands out a ServiceBinder
 * around this instance. They can also send action intents, which onStartCommand routes to the same
 * methods.
 */
public class AudioCacheService extends Service implements CacheBinding {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The map counts as dirty while this is later than lastSaveTime. It is stamped by every status
     * change, by playback position updates and by completed loads or merges.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the filename in savingFilename. A cancelled or
     * failed save leaves the map dirty, so the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Filename of the save in flight, or "" when none. startSaver refuses to start a second save
     * for the same name until a saver result clears it.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or "" when none. It keeps startLoader from starting a
     * duplicate load, and only results for this name are acted on in the CANCELLED and error
     * paths.
     */
    private String loadingFilename;
    /**
     * Filename that cacheMap belongs to; "" means no file has been chosen yet. Download requests
     * carry it, so their results can be matched back to the active map.
     */
    private String currentFilename = "";
    /**
     * When non-empty, a loader is started for this name as soon as the running save ends, whether
     * it succeeds, is cancelled or fails. It is cleared once that load starts.
     */
    private String pendingFilename = "";
    /**
     * Registry of maps keyed by cache filename, shared by every instance and by static callers.
     * The worker services receive only a filename, so a map must be registered under that name
     * before a saver runs. Created lazily on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast with a
     * message naming the file.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String fromUri, String file, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, file);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * Built in the field initializer so a map exists before onCreate; onCreate swaps in a fresh
     * one if this is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private CacheBinding.StatusCallback statusListener;
    /**
     * Every status change in the active map flows through here. It stamps lastChangeTime so the
     * next saveIfChanged writes the map, broadcasts STATUS_CHANGE with the state's enum name and
     * the track URI, and then forwards to statusListener if one is set.
     */
    private CacheBinding.StatusCallback statusCallbackHolder = new CacheBinding.StatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.STATUS", status.name())
                    .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILE", fromUri));
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Number of downloads holding the foreground notification. It goes up once per started
     * download and down once per finish, cancel or error of a queued or current-file download. It
     * is clamped at zero, and reaching zero triggers a save and removes the notification.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. download() returns early for these, and the finish paths use
     * membership to decide whether to count down. It is reset to null whenever it empties.
     */
    private Set<String> queuedUris;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry, and a second registration
     * under the same name replaces the first.
     */
    public static void registerMap(String filename, AudioCacheMap m) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (m != null) {
                    cacheMaps.put(filename, m);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before anything has been registered.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The cached file of a track in any registered map, or null: for the services that play or
     * copy a track without knowing which screen's map holds it.
     */
    public static String getCachedPath(String uri) {
        // The first registered map that reports the URI as cached supplies the path.
        // ConcurrentHashMap has no defined iteration order, so if two maps both cache the URI,
        // either path may be returned.
        if (uri != null && cacheMaps != null) {
            for (AudioCacheMap m : cacheMaps.values()) {
                if (m.isCached(uri)) {
                    return m.getPath(uri);
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to be set first, because the receiver registrations below and the status callback
        // both send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // download() and delete() consult NetworkState.isConnected(), so it needs a context before
        // any request arrives.
        NetworkState.context = getApplicationContext();
        File cacheDir = getExternalFilesDir(null);
        // Audio goes in an "audio" folder under app-specific external storage, or under internal
        // files when getExternalFilesDir returns null (no usable external storage). The directory
        // is a static, so every map shares it.
        AudioCacheMap.directory = new File(cacheDir != null ? cacheDir : getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id "audio_cache" must match
        // the one used in notificationBuilder(), and the channel is set up to stay silent,
        // unbadged and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifyOverlayChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notifyOverlayChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifyOverlayChannel.setShowBadge(false);
            notifyOverlayChannel.enableLights(false);
            notifyOverlayChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifyOverlayChannel);
        }
        // The EMPTY placeholder must not receive callbacks or entries, so a private map takes its
        // place.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusCallback = statusCallbackHolder;
        // The worker services report back only through these local broadcasts. Each registration
        // here is matched by an unregister in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting from "" rather than null means startSaver's equals check compares
                // against "no save running".
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reason as savingFilename: startLoader compares against an empty string, not
                // null.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because it is dereferenced here without a null
        // check.
        String action = intent.getAction();
        // START only needs the service to exist, so that onCreate has registered the receivers and
        // set up the map.
        if (action.equals("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
            // With no FILENAME extra, the current file is saved. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED=true skips the save unless lastChangeTime is later than
            // lastSaveTime; without that extra the save always runs.
            if (!intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        } else if (action.equals("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DOWNLOAD")) {
            // Download the file to be cached
            download(intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI"), intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.OVERWRITE", false), intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI"));
        }
        // A service killed by the system is not restarted with a null intent. Work is resumed only
        // by the next explicit start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistering first means worker results that arrive after this point are no longer
        // applied to this instance's map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap and currentFilename are still set, because startSaver registers
        // that map under that name for the saver to find.
        saveIfChanged();
        // The map may outlive the service in the static registry, so its callbacks are cut to stop
        // it reaching into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: a change stamped at 5000 with the last save at 4000 gives true; after a SAVED at
     * 6000 it gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for both the initial foreground notification and the progress updates.
     * Each use changes only the content text and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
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

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            // startSaver does nothing when currentFilename is empty or a save of it is already
            // running.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Stores a persistent "notfound_<filename>" flag in preferences named after this class.
     * mergeCache reads it and will never again start a merge load for that name. apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context c, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, because the saver is
     * passed only the name. Recording savingFilename drops repeat saves of the same name until the
     * saver reports back. On API 26 and up the platform requires a service started this way to
     * call startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap m) {
        if (filename != null && filename.length() > 0 && m != null && !filename.equals(savingFilename)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, m);
            i.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * An unregistered filename gets a fresh empty map, registered at once and filled by a loader;
     * the loader's LOADED result later calls back here with save=true. A registered map is rewired
     * to this service's callbacks. With save=true it also absorbs the outgoing map through merge,
     * when that map is a different object.
     */
    private void setCurrent(String filename, boolean save) {
        AudioCacheMap m = getMap(filename);
        if (m == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusCallbackHolder;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            m.listener = mapListener;
            m.statusCallback = statusCallbackHolder;
            if (save && cacheMap != null && m != cacheMap) {
                m.merge(cacheMap);
            }
            cacheMap = m;
        }
        // Updated in both branches, so download requests started from now on are tagged with the
        // new file.
        currentFilename = filename;
    }

    private void addQueued(String uri) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<>();
        }
        queuedUris.add(uri);
    }

    final boolean isQueued(String uri) {
        // False for a null URI or when nothing is queued, since queuedUris is null whenever it is
        // empty.
        return queuedUris != null && uri != null && queuedUris.contains(uri);
    }

    /**
     * Sends ERROR with a message in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastError(String uri, String clearDirectory) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE", clearDirectory)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILE", uri));
    }

    /**
     * Sends ERROR with no message and an empty FILE, for failures that belong to no single track,
     * such as a failed save or load.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILE", ""));
    }

    final void broadcastDeleted(String uri, String file) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", uri)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH", file));
    }

    final void broadcastDownloaded(String uri, String file) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", uri)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH", file));
    }

    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME", filename));
    }

    /**
     * Unlike mergeCache, this path records loadingFilename, so the loader's CANCELLED and error
     * results for the name are acted on. A normal LOADED result is applied only while the name is
     * still currentFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);
            // A started load satisfies any pending request for the same file, so it is not started
            // again when a save ends.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME", filename));
    }

    /**
     * Package-private and assigned in onCreate. Every broadcast and receiver registration goes
     * through it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Public methods
     */

    public final void mergeCache(String filename) {
        // filename must not be null, because its length is read directly. The loader is started in
        // MERGE_AND_DELETE mode, and its LOADED result is handled in the merge branch of
        // AudioCacheLoaderReceiver. This start does not set loadingFilename.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Names flagged by markNotFound are skipped for good, and merging the current file
            // into itself is pointless.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME", filename);
                i.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * filename must not be null. Example with current "a" and a request for "b": the map for "a"
     * is registered and saved, then setCurrent("b", false) switches over, either to a registered
     * "b" map or to a fresh one plus a loader. If no file was current yet, the existing map is
     * merged into the new file's map instead of being saved. An equal name is a no-op.
     */
    public final void setCacheFilename(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    // Just set the current file and load new map
                    setCurrent(filename, true);
                    return;
                }
                registerMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // When cacheMap is null nothing is saved first, and the switch happens without
            // merging.
            setCurrent(filename, false);
        }
    }

    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }
    
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent toRun) {
        // A request for a URI that is already in flight reports success without starting a second
        // download.
        if (isQueued(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file still exists is reported as ALREADY_IN_CACHE and marked
            // READY, with no network use. If the file has gone missing, the code falls through and
            // downloads it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toFile = cacheMap.getPath(fromUri);
                if (new File(toFile).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", fromUri)
                            .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH", toFile));
                    return true;
                }
            }
            // Offline requests return false and change nothing, so no count, notification or queue
            // entry is left behind.
            if (NetworkState.isConnected()) {
                Notification notification = notificationBuilder().setContentText("").build();
                // Each started download adds one to activeDownloads. startForeground with the same
                // id updates the single notification instead of adding another, and its text stays
                // empty until the first PROGRESS broadcast fills it in.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created before createPath assigns the target file. The path is
                // stored in the map and then read back for TO_PATH, so the map and the downloader
                // agree on where the file goes.
                new File(cacheMap.getDirectory()).mkdirs();
                String toFile = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toFile);
                // AUDIO_CACHE_FILENAME tags the download with the current file. The receiver
                // compares it with currentFilename to tell results for the active map from results
                // for a file that has since been switched away.
                Intent downloaderService = new Intent(this, FileDownloader.class)
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", fromUri)
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH", cacheMap.getPath(fromUri))
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", autoPlay)
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename)
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (toRun != null) {
                    downloaderService.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT", toRun);
                }
                downloaderService.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderService.putStringArrayListExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderService);
                // The URI is queued only after the downloader starts, so repeat calls return early
                // from here on.
                addQueued(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING tracks are cancelled. The outcome comes back as a FileDownloader
     * CANCELLED broadcast, which counts the download off.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                startService(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", fromUri)
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename));
            }
        }
    }

    /**
     * Returns false unless there is a map, a non-empty cached URI and a network connection. A path
     * that is null or empty still returns true without changing anything.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkState.isConnected() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is removed asynchronously. Only a successful delete clears the
                    // cached flag, resets the status to READY and broadcasts DELETED; a failure
                    // broadcasts ERROR with the path.
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                    return true;
                } else {
                    // The file is already gone, so the entry is cleared at once and no broadcast
                    // is sent.
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fInfo) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fInfo);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns "" when there is no map, so callers need not null-check the result.
     */
    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    public final void setLength(String uri, int length) {
        if (cacheMap != null) {
            cacheMap.setLength(uri, length);
        }
    }

    /**
     * Playback position does not go through the status callback, so the change is stamped here to
     * make the next saveIfChanged persist it.
     */
    public final void setPlaybackPosition(String uri, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(uri, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final void setCached(String uri, boolean length) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, length);
        }
    }

    /**
     * Applies FileDownloader results to the active map. A result is used when its download was
     * tagged with currentFilename, or when the active map already has the URI; anything else only
     * leads, on DOWNLOADED, to the updater path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheServiceFilename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUDIO_CACHE_FILENAME");
            // A null tag is never current, so such results depend on the URI already being in the
            // active map.
            boolean currentResource = cacheServiceFilename != null && cacheServiceFilename.equals(currentFilename);
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI");
                // Marking the URI queued here also covers downloads that download() did not queue
                // itself, so later requests for it return early.
                if (uri != null && uri.length() > 0 && (currentResource || cacheMap.hasItem(uri))) {
                    String toFile = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addQueued(uri);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI", uri)
                            .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH", toFile));
                }
            }
            // This is a plain if, not else if; since the action can match only one string, at most
            // one branch still runs.
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentResource || cacheMap.hasItem(uri)) {
                        String toFile = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners reacting
                        // to the DOWNLOADED status see the track as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false)) {
                            // Autoplay only fires when the request set AUTOPLAY and supplied a
                            // PendingIntent. A cancelled PendingIntent is ignored.
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Evaluated before the URI leaves the queue, because isQueued would be
                        // false afterwards.
                        boolean countDown = currentResource || isQueued(uri);
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, toFile);
                        // Example: with two downloads running, the first result leaves the count
                        // at 1 and changes nothing else. The second brings it to 0, saves any
                        // changes and removes the notification.
                        if (countDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was tagged with another cache file, or with none. When that tag
                    // is non-empty, AudioCacheUpdater is started to record the path in that file,
                    // and its reply arrives in AudioCacheUpdaterReceiver.
                    if (!currentResource) {
                        final String path = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH");
                        if (cacheServiceFilename != null && !cacheServiceFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterService = new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among
                                // them, are copied onto the updater request before KEY, PATH and
                                // the filename are set.
                                updaterService.putExtras(intent.getExtras());
                            }
                            updaterService.putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUDIO_CACHE_FILENAME", cacheServiceFilename)
                                    .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.KEY", uri)
                                    .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentResource || cacheMap.hasItem(uri))) {
                    long progress = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TOTAL_BYTES", 0L);
                    String toFile = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TO_PATH");
                    String title = "";
                    if (toFile != null) {
                        title = toFile;
                        // The notification shows only the file name. Example: "/x/audio/t1.mp3"
                        // becomes "t1.mp3", a path with only backslashes is split on the last one,
                        // and a path with no separator is shown whole.
                        int slash = toFile.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toFile.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            title = toFile.substring(slash + 1);
                        }
                    }
                    Notification progressNotification = notificationBuilder().setContentText(title)
                            .setProgress((int) max, (int)progress, false).build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentResource || cacheMap.hasItem(uri))) {
                    // Unlike DOWNLOADED, no broadcast is sent for a cancel, but the count-down
                    // logic is the same.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (currentResource || isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentResource || cacheMap.hasItem(uri))) {
                    // The downloader's message is passed on when present; otherwise the generic
                    // ERROR is sent.
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastError(uri, message);
                    } else {
                        broadcastError();
                    }
                    if (currentResource || isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the filename in savingFilename; results for any other name are
     * ignored. Every outcome frees the save slot and starts a pending load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME", filename));
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loads. A MERGE_AND_DELETE load folds another file's map into the active
     * one and retires that file. A normal load installs the map for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.MERGE_AND_DELETE", false)) {
                        boolean notFound = false;
                        // The merge happens only if the loaded file is not current and its map has
                        // been registered. If neither holds, nothing is changed or broadcast.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap m = getMap(filename);
                            if (m != null) {
                                if (m != null) {
                                    m.listener = mapListener;
                                    m.statusCallback = statusCallbackHolder;
                                    // The loaded map takes in the entries of the active map and
                                    // then becomes the active map. It is re-registered under
                                    // currentFilename, so the merged result is saved under the
                                    // current name.
                                    if (m != cacheMap && cacheMap != null) {
                                        m.merge(cacheMap);
                                    }
                                    cacheMap = m;
                                    registerMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That file is deleted asynchronously, and the
                                // result is not checked.
                                File cacheFile = getFileStreamPath(filename);
                                String fullPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    fileDeleter.execute(fullPath);
                                }
                                // Flagging the old name and dropping it from the registry keeps
                                // mergeCache from loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                notFound = true;
                            }
                        }
                        if (notFound) {
                            lastChangeTime = System.currentTimeMillis(); // Ensure a save
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With save=true, the map that was active while loading (and may hold
                        // changes made in the meantime) is merged into the loaded map when they
                        // are different objects.
                        setCurrent(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // Ensure a save
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
                // A missing file in merge mode is flagged so mergeCache never tries it again. In
                // normal mode, only the load being tracked reports an error.
                if (intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
                // Failures of merge loads are not reported.
                if (!intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into a cache file other
     * than the current one. SAVED fires autoplay and broadcasts DOWNLOADED whether or not the key
     * was queued. Every outcome for a queued key removes it from the queue and counts it off.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PATH");
                    if (intent.getBooleanExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY", false)) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // The count goes down only for keys still queued here, so a key already
                    // counted off by the FileDownloader receiver is not counted again.
                    if (isQueued(key)) {
                        if (queuedUris != null) {
                            queuedUris.remove(key);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The app is still told the track finished, even though this instance was
                        // not tracking it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.KEY");
                // A cancelled update for a key queued here counts off the download, with no
                // broadcast.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.KEY");
                // A failed update for a key queued here counts off the download, and no error is
                // broadcast.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
