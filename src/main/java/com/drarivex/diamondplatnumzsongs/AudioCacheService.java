/*
 * Keeps an in-memory map of cached songs keyed by source URI, hands its loading and saving to
 * separate loader and saver services, and starts file downloads, tracking each until a result
 * comes back. Work arrives either as intents through onStartCommand or as direct calls from
 * clients bound through onBind. Results return as local broadcasts, which four inner receivers
 * turn into map updates and into the service's own broadcasts to the app. The state these paths
 * share includes the current map and its file name, and the names of the save and load in flight,
 * which block duplicate requests. It also includes the set of awaited download URIs and a count of
 * active downloads that holds the foreground notification. Maps reach the other services by name
 * through a static concurrent registry: startSaver registers the map before starting the saver,
 * whose intent carries only the file name.
 */
package com.drarivex.diamondplatnumzsongs;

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

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Actions read by onStartCommand; ACTION_START is accepted there without starting any work.
     */
    public static final String ACTION_START = "com.drarivex.diamondplatnumzsongs.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.drarivex.diamondplatnumzsongs.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.drarivex.diamondplatnumzsongs.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.drarivex.diamondplatnumzsongs.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.drarivex.diamondplatnumzsongs.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.drarivex.diamondplatnumzsongs.AudioCache.action.DELETE";

    /**
     * Extra keys shared by this service, the downloader, loader, saver and updater services and
     * the broadcast receivers, so sender and reader must use the same strings.
     */
    public static final String EXTRA_FILENAME = "com.drarivex.diamondplatnumzsongs.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.drarivex.diamondplatnumzsongs.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.drarivex.diamondplatnumzsongs.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.drarivex.diamondplatnumzsongs.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.drarivex.diamondplatnumzsongs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.drarivex.diamondplatnumzsongs.extra.TO_PATH";
    public static final String EXTRA_KEY = "com.drarivex.diamondplatnumzsongs.extra.KEY";
    public static final String EXTRA_PATH = "com.drarivex.diamondplatnumzsongs.extra.PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.drarivex.diamondplatnumzsongs.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.drarivex.diamondplatnumzsongs.extra.FILE";
    public static final String EXTRA_PROGRESS_BYTES = "com.drarivex.diamondplatnumzsongs.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.drarivex.diamondplatnumzsongs.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.drarivex.diamondplatnumzsongs.extra.TIMESTAMP";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.drarivex.diamondplatnumzsongs.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ACCEPT_HEADER = "com.drarivex.diamondplatnumzsongs.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.drarivex.diamondplatnumzsongs.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.drarivex.diamondplatnumzsongs.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.drarivex.diamondplatnumzsongs.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.drarivex.diamondplatnumzsongs.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Actions of the local broadcasts this service sends to the app; each carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.drarivex.diamondplatnumzsongs.AudioCache.broadcast.DELETED";

    /**
     * Passed as the first constructor argument of each AudioCacheMap the service creates, and
     * returned by getCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * Set in onCreate; used to create the notification channel and to push download progress into
     * the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily once by getNotificationBuilder and then reused, so progress updates and the
     * foreground start share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started minus downloads finished. startForegroundNotification raises it and
     * finishDownload lowers it, clamping at zero and leaving the foreground once it reaches zero.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds of the last map change, set by markUpdated and compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastUpdateTime;
    /**
     * Start time of the last save that the saver reported as SAVED; it is copied from savingTime,
     * not taken when the result arrives.
     */
    private long lastSaveTime;
    /**
     * Time at which the save now in flight was started; it only becomes lastSaveTime if that save
     * succeeds.
     */
    private long savingTime;

    /**
     * Name of the cache file currentMap belongs to; empty until changeCacheFile runs. Downloads
     * are tagged with it, and the downloader receiver compares each result's tag against it.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. startSaver refuses another save of the same name until a saver
     * result clears it; onCreate, onDestroy and each saver result set it to "".
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadCache ignores a repeat request for it, and the loader
     * receiver clears it once that load ends.
     */
    private String loadingFilename;
    /**
     * When non-empty, a file that each saver result (saved, cancelled or error) loads next and
     * then clears; loadCache and the LOADED branch also clear it once that file is loaded.
     */
    private String pendingFilename = "";
    /**
     * URIs whose download results this service awaits. The set is null rather than empty once its
     * last entry is removed, so lookups go through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, mapListener forwards each status change to it after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private AudioCacheListener.ItemListener listener;

    /**
     * Registered in onCreate and unregistered in onDestroy on the local broadcast manager; a null
     * field means that receiver is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to each map the service creates or adopts, it turns the map's deletion reports into
     * DELETED broadcasts or into ERROR broadcasts that name the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Assigned in onCreate, and every broadcast helper sends through it, so none of them can run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static registry of maps by cache file name, shared with any code in the process that calls
     * getCacheMap; ConcurrentHashMap keeps each single get, put and remove consistent across
     * threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for that name instead of storing null, and a null or empty name
     * is ignored, so the registry never holds an empty key.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered;
     * switchToFile and mergeCache treat null as a map that still has to be loaded.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Sets the flag notfound_<name> in the private preferences file AudioCacheService, which
     * mergeAndDelete reads to skip that file. apply writes to disk in the background, and the
     * in-memory preferences see the flag at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheUpdater to mark key as downloaded to path inside another cache file, and does
     * nothing unless all three strings are non-empty. The extras of the triggering intent are
     * copied first, so the three explicit extras that follow replace any of the same name.
     * ContextCompat uses startForegroundService on Android O and later and startService before it.
     */
    private void startUpdater(String filename, String key, String path, Intent autoplayIntent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (autoplayIntent != null) {
                intent.putExtras(autoplayIntent.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The map goes into the static registry under filename before the saver starts, because the
     * intent carries only the name. A request for a name already being saved is dropped rather
     * than queued, and savingTime records this save's start for markSaved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under the given name; once onDestroy has set currentMap to null,
     * startSaver ignores the call.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Used by finishDownload and onDestroy, so idle moments and shutdown only write when something
     * changed after the last successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Results for this load arrive at AudioCacheLoaderReceiver. A repeat request for the name
     * already loading is ignored, and a load that starts for pendingFilename clears it so the
     * saver receiver will not start it a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Example: a save starts at 1000 (savingTime), an item changes at 1200 (lastUpdateTime), and
     * SAVED then sets lastSaveTime to 1000. Since 1200 > 1000, hasChangedSinceSave stays true and
     * the next saveIfChanged writes again.
     */
    private void markUpdated() {
        lastUpdateTime = System.currentTimeMillis();
    }

    // Changes made while the save ran count as unsaved
    private void markSaved() {
        lastSaveTime = savingTime;
    }

    // The cache has unsaved changes when it was updated after the last save
    private boolean hasChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * deleteListener is declared above, so it is already assigned when this initializer runs;
     * mapListener is declared below and is attached in onCreate instead. The public methods check
     * for null because onDestroy drops the map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Each status change of the current map marks the cache as changed, goes out as a
     * STATUS_CHANGE broadcast and then reaches the optional listener.
     */
    private AudioCacheListener.ItemListener mapListener = new AudioCacheListener.ItemListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            markUpdated();
            broadcastStatus(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Android creates services through a public no-argument constructor, so all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, through which clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the broadcast manager, notification channel and map listener and registers the four
     * receivers, which must happen before any broadcast is sent or received.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The id audio_cache must match
        // the one in getNotificationBuilder, and the channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the AudioCacheMap.EMPTY instance, then attaches mapListener,
        // which the field initializer could not reference.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        currentMap.statusListener = mapListener;
        // Listens for FileDownloader's downloaded, downloading, progress, cancelled and error
        // broadcasts; the null check keeps this receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.diamondplatnumzsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save can be in flight right after registration, so the marker starts as an
                // empty string and no longer as null.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // Listens for AudioCacheUpdater results, which answer the startUpdater calls made for
        // downloads tagged with another cache file.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered before the map is dropped, so no late result can reach a null
     * currentMap. savingFilename is reset before saveIfChanged, so a save of the same name still
     * in flight does not block this final one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map in the static registry, so the saver can still read it
        // after currentMap is set to null below.
        saveIfChanged();
        // The map may remain in the static registry, so both listeners are detached to stop it
        // from calling into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Assumes a non-null intent with an action. START_NOT_STICKY tells the system not to recreate
     * the service after killing it, so it is never restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                // An empty or missing name falls back to currentFilename; if that is empty too,
                // saveCache ignores the request.
                String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((saveFile == null || saveFile.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0) {
                    saveFile = currentFilename;
                }
                // The flag defaults to false, so a plain save request writes the map even when
                // nothing has changed since the last save.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveCache(saveFile);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String loadFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((loadFile == null || loadFile.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0) {
                    loadFile = currentFilename;
                }
                loadCache(loadFile);
            } else if (action.equals(ACTION_SET_ITEM)) {
            } else if (action.equals(ACTION_DOWNLOAD)) {
                // The same FROM_URI extra is the map key; overwrite skips the already-cached
                // check, and autoplayIntent is forwarded to the downloader.
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(from, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                deleteDownload(from);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * This setter and the three that follow forward to the current map and do nothing after
     * onDestroy has set it to null.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemSize(String key, int value) {
        if (currentMap != null) {
            currentMap.setSize(key, value);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemCached(String key, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(key, cached);
        }
    }

    /**
     * Returns true when the URI is already awaited, already cached with its file on disk, or
     * handed to the downloader. It returns false with no broadcast when there is no map, the URI
     * is empty, or no network is available.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent
            autoplayIntent) {
        // An awaited URI is not queued a second time, because its running download will still
        // report back.
        if (isPending(from)) {
            return true;
        }
        if (currentMap != null && from != null && from.length() > 0) {
            // A cached item whose file still exists becomes READY and is announced without
            // touching the network; if the file is gone, the method falls through and downloads it
            // again.
            if (!overwrite && currentMap.isCached(from)) {
                String storedPath = currentMap.getPath(from);
                File file = new File(storedPath);
                if (file.exists()) {
                    currentMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, storedPath);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                currentMap.setStatus(from, CacheItem.Status.QUEUED);
                // The cache directory is created before the downloader runs. mkdirs also returns
                // false when the directory already exists, so its result is not checked.
                File saveDir = new File(currentMap.getCachePath());
                saveDir.mkdirs();
                // setFilename runs before getPath is read for EXTRA_TO_PATH, so the destination
                // sent to the downloader is read after the new name is stored.
                String newFileName = currentMap.createFilename(from);
                currentMap.setFilename(from, newFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(from));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The tag that lets the downloader receiver tell results for this cache file from
                // results that must go to startUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether the already-cached check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);
                // Each started download counts one active download and keeps the service in the
                // foreground. finishDownload takes that count back.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // startService only queues the request, and local broadcasts are delivered on the
                // main thread later, so the URI is already pending when the first downloader
                // broadcast is handled.
                startService(intent);
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * The directory of the current map, or "" after onDestroy.
     */
    public final String getCachePath() {
        if (currentMap != null) {
            return currentMap.getCachePath();
        }
        return "";
    }

    /**
     * Shorthand that downloads without overwriting, without autoplay and without a pending intent.
     */
    public final boolean download(String from) {
        return download(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and nothing changes here; the downloader's
     * CANCELLED broadcast later sets the status and releases the download slot.
     */
    public final void cancelDownload(String from) {
        if (currentMap != null) {
            if (from != null && from.length() > 0) {
                CacheItem.Status status = currentMap.getStatus(from);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.drarivex.diamondplatnumzsongs.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable or the item
     * is not cached. Otherwise it returns true before the deletion ends and reports the outcome by
     * broadcast.
     */
    public final boolean deleteDownload(String from) {
        if (currentMap != null && from != null && from.length() > 0 &&
                NetworkUtils.isAvailable() && currentMap.isCached(from)) {
            final String toPath = currentMap.getPath(from);
            // An empty stored path returns true without changing the item.
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // FileDeleteTask receives the path; on success its callback marks the item
                    // uncached and READY and broadcasts DELETED, otherwise it broadcasts ERROR
                    // naming the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                // After onDestroy there is no current map to reset
                                if (currentMap != null) {
                                    currentMap.setCached(from, false);
                                    currentMap.setStatus(from, CacheItem.Status.READY);
                                }
                                broadcastDeleted(from, toPath);
                            } else {
                                broadcastErrorMessage(from,
                                        getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone, so the item is only reset, without a DELETED
                    // broadcast.
                    currentMap.setCached(from, false);
                    currentMap.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Once onDestroy has dropped the map, this and the following read methods return an empty
     * item, false or an empty string.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        } else {
            return "";
        }
    }

    public final String getFilename(String key) {
        if (currentMap != null) {
            return currentMap.getFilename(key);
        } else {
            return "";
        }
    }

    /**
     * Asks the loader to read another cache file with the merge flag; its LOADED result runs
     * mergeCache. A null name throws, because length is called on it first.
     */
    public final void mergeAndDelete(String save) {
        if (save.length() > 0) {
            boolean isFileNotFound = false;
            if (save.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isFileNotFound = prefs.getBoolean("notfound_" + save, false);
                }
            }
            // Files already flagged as not found are skipped, and so is the current file, which
            // must not be merged into itself and deleted.
            if (!isFileNotFound && !save.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, save);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * A null name throws here, and an empty name does nothing. The first file chosen merges the
     * current map so entries gathered before any name was set carry over. Later switches save the
     * old map under its name and switch without merging.
     */
    public final void changeCacheFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (currentMap != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(newFilename, true);
                    return;
                }
                // Registering here keeps the old map findable even when startSaver skips because a
                // save of that name is already in flight, so switching back later reuses it
                // instead of loading.
                putCacheMap(currentFilename, currentMap);
                saveCache(currentFilename);
            }
            switchToFile(newFilename, false);
        }
    }

    private void switchToFile(String newFilename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(newFilename);
        // When no map is registered under the name, the file is loaded. Until its LOADED arrives
        // and switchToFile runs again with merge, the current map stays current under the new
        // name when merging; otherwise an empty map becomes current at once.
        if (newMap == null) {
            if (!merge || currentMap == null) {
                currentMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
                currentMap.statusListener = mapListener;
            }
            // The registry now holds a map under the new name before the load starts, so
            // getCacheMap no longer returns null for it.
            AudioCacheService.putCacheMap(newFilename, currentMap);
            loadCache(newFilename);
        } else {
            // A registered map is adopted and given this service's listeners. With merge, merge is
            // called on it with the current map, unless both are the same object.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = mapListener;
            if (merge && currentMap != null && newMap != currentMap) {
                newMap.merge(currentMap);
            }
            currentMap = newMap;
        }
        // The name changes only after the map is chosen. A later LOADED for this name matches
        // currentFilename and calls switchToFile again with merge; if the registry still holds the
        // map stored above, it equals currentMap and no merge runs.
        currentFilename = newFilename;
    }

    /**
     * Works only for a non-empty name other than the current one whose map is registered. It
     * adopts that map, merges the current map into it, makes it current under currentFilename,
     * then deletes the old file and forgets its name; it returns true only in that case.
     */
    private boolean mergeCache(String save) {
        if (save != null && save.length() > 0 && !save.equals(currentFilename)) {
            AudioCacheMap oldMap = AudioCacheService.getCacheMap(save);
            if (oldMap != null) {
                if (oldMap != null) {
                    oldMap.deleteListener = deleteListener;
                    oldMap.statusListener = mapListener;
                    if (oldMap != currentMap && currentMap != null) {
                        oldMap.merge(currentMap);
                    }
                    currentMap = oldMap;
                    // Re-registering under the current name lets the saver and later getCacheMap
                    // calls find the merged map instead of the one it replaced.
                    putCacheMap(currentFilename, currentMap);
                }
                // The merged cache file is no longer needed
                File file = getFileStreamPath(save);
                String saveFilePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                        }
                    });
                    // The result is ignored: the not-found flag and the registry removal below
                    // happen whether or not the file is deleted.
                    deleteTask.execute(saveFilePath);
                }
                AudioCacheService.markNotFound(this, save);
                AudioCacheService.putCacheMap(save, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, so a receiver's filter must list that category
     * for IntentFilter matching to accept it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, told apart only by the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedBroadcast = new Intent();
        downloadedBroadcast.setAction(BROADCAST_DOWNLOADED);
        downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedBroadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadedBroadcast);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum constant name, so a null status throws here.
     */
    final void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty EXTRA_FILE and no message; used for failed loads and saves and
     * for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each started download raises the count, and all of them share one notification id, so a
     * single notification covers any number of downloads.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the audio_cache channel from onCreate; ongoing, and alerting only once, so the frequent
     * progress updates do not alert the user each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URI added by download and again by the DOWNLOADING
     * broadcast is held once.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Drops the set once it is empty; isPending treats null as holding nothing.
     */
    private void removePendingDownload(String from) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(from);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // Leaves the foreground state once no download is running any more
    private void finishDownload() {
        // Example: two downloads raise the count to 2. The first result lowers it to 1 and the
        // notification stays. The second lowers it to 0, which saves if changed and removes the
        // notification. More finish calls than starts still leave the count at 0.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Checks for null first, so it is safe before any download or after the set has been dropped.
     */
    final boolean isPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Handles results of startUpdater. SAVED fires the autoplay intent when asked, broadcasts
     * DOWNLOADED and releases the slot if the key is pending; CANCELLED and ERROR only release a
     * pending slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String updateKey = intent.getStringExtra(EXTRA_KEY);
                if (updateKey != null && updateKey.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent only means no autoplay; the download is
                            // still reported.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a pending key lowers the active count, because only those were counted
                    // as awaited here.
                    if (isPending(updateKey)) {
                        removePendingDownload(updateKey);
                        broadcastDownloaded(updateKey, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(updateKey, toPath);
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String updateKey = intent.getStringExtra(EXTRA_KEY);
                if (updateKey != null && updateKey.length() > 0) {
                    if (isPending(updateKey)) {
                        removePendingDownload(updateKey);
                        finishDownload();
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String updateKey = intent.getStringExtra(EXTRA_KEY);
                if (updateKey != null && updateKey.length() > 0) {
                    if (isPending(updateKey)) {
                        removePendingDownload(updateKey);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Example: "music/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", "song" stays "song" and
     * null gives "". The backslash is searched only when no slash is found.
     */
    private static String fileNameOf(String filePath) {
        String fileName = filePath;
        if (fileName == null) {
            fileName = "";
        } else {
            int index = fileName.lastIndexOf('/');
            if (index >= 0) {
                fileName = fileName.substring(index + 1);
            } else {
                index = fileName.lastIndexOf('\\');
                if (index >= 0) {
                    fileName = fileName.substring(index + 1);
                }
            }
        }
        return fileName;
    }

    /**
     * Handles FileDownloader results. A result tagged with the current cache file, or for a URI
     * the current map holds, updates that map. DOWNLOADED results tagged with another file also go
     * to startUpdater. currentMap is used without a null check because onDestroy unregisters this
     * receiver before dropping the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing tag counts as another file.
            boolean forCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String downloadedUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    // Marks the item cached and DOWNLOADED, fires autoplay when asked, then
                    // broadcasts DOWNLOADED.
                    if (forCurrentFile || currentMap.hasItem(downloadedUri)) {
                        String downloadedPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setCached(downloadedUri, true);
                        currentMap.setStatus(downloadedUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isPending
                        // false; current-file results count as pending whether or not the set
                        // holds them.
                        boolean pending = forCurrentFile || isPending(downloadedUri);
                        removePendingDownload(downloadedUri);
                        broadcastDownloaded(downloadedUri, downloadedPath);
                        if (pending) {
                            finishDownload();
                        }
                    }
                    if (!forCurrentFile) {
                        // The download belongs to another cache file, which is updated separately
                        String downloadedPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // startUpdater ignores a null or empty cache name, so untagged results
                        // stop here; the whole intent is passed so its autoplay extras reach the
                        // updater.
                        startUpdater(cacheFilename, downloadedUri, downloadedPath, intent);
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // The URI becomes DOWNLOADING and is recorded as pending, so its later result will
                // release a download slot.
                String downloadingUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (downloadingUri != null && downloadingUri.length() > 0) {
                    if (forCurrentFile || currentMap.hasItem(downloadingUri)) {
                        String downloadingPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setStatus(downloadingUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(downloadingUri);
                        broadcastDownloading(downloadingUri, downloadingPath);
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String progressUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (progressUri != null && progressUri.length() > 0) {
                    if (forCurrentFile || currentMap.hasItem(progressUri)) {
                        // Example: totalBytes 5,000,000 and progressBytes 1,250,000 draw a bar a
                        // quarter full. Notifying under the foreground id updates that
                        // notification in place.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String downloadingPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String message = downloadingPath == null ? "" : fileNameOf(downloadingPath);
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (cancelledUri != null && cancelledUri.length() > 0) {
                    if (forCurrentFile || currentMap.hasItem(cancelledUri)) {
                        // Only items the map knows, or results tagged with the current file, get
                        // the CANCELLED status.
                        currentMap.setStatus(cancelledUri, CacheItem.Status.CANCELLED);
                    }
                    // Only downloads for the current file or those pending here release a slot,
                    // whether or not the current map holds the song.
                    if (forCurrentFile || isPending(cancelledUri)) {
                        removePendingDownload(cancelledUri);
                        finishDownload();
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (errorUri != null && errorUri.length() > 0) {
                    // A result with a message goes out with that message and the URI; one without
                    // a message falls back to broadcastError, whose EXTRA_FILE is empty.
                    if (forCurrentFile || currentMap.hasItem(errorUri)) {
                        currentMap.setStatus(errorUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message == null || message.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcastIntent.putExtra(EXTRA_FILE, errorUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    if (forCurrentFile || isPending(errorUri)) {
                        removePendingDownload(errorUri);
                        finishDownload();
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. LOADED with the merge flag runs mergeCache, and LOADED for the
     * current file adopts the loaded map through switchToFile with merge. CANCELLED,
     * FILE_NOT_FOUND and ERROR act only on the load in flight, apart from merge loads, whose
     * missing files get flagged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFilename != null && saveFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean merged = mergeCache(saveFilename);
                        if (merged) {
                            // The merged contents count as unsaved, so the next saveIfChanged
                            // writes them.
                            markUpdated();
                            broadcastLoaded(saveFilename);
                        }
                    } else if (saveFilename.equals(currentFilename)) {
                        // loadingFilename is cleared only after the switch, so a repeat load of
                        // this file stays blocked until the map is in place.
                        switchToFile(saveFilename, true);
                        if (saveFilename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        markUpdated();
                        broadcastLoaded(saveFilename);
                        loadingFilename = "";
                    } else if (saveFilename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra(EXTRA_FILENAME);
                if (cancelledFile != null && cancelledFile.equals(loadingFilename)) {
                    broadcastCancelled(cancelledFile);
                    loadingFilename = "";
                }
            } else if ("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // The flag makes later mergeAndDelete calls for this missing file stop before
                // starting the loader.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors of merge loads are ignored, with no broadcast, and do not clear
                // loadingFilename.
                if (!mergeAndDelete) {
                    if (saveFilename != null && saveFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles saver results, ignoring any that do not match the save in flight. Each matching
     * result clears savingFilename so that name can be saved again, then starts a deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarivex.diamondplatnumzsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFilename != null && saveFilename.equals(savingFilename)) {
                    // The save's start time is recorded only on success. After a cancel or an
                    // error the cache still counts as changed, and the next save writes it again.
                    markSaved();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // A load deferred during the save starts now. loadCache clears pendingFilename
                    // itself when it starts, so the reset below matters only when loadCache skips
                    // because that file is already loading.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra(EXTRA_FILENAME);
                if (cancelledFile != null && cancelledFile.equals(savingFilename)) {
                    broadcastCancelled(cancelledFile);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.drarivex.diamondplatnumzsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFilename != null && saveFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Lets code in the package create maps with the same size argument the service uses.
     */
    static int getCacheSize() {
        return CACHE_SIZE;
    }

}
