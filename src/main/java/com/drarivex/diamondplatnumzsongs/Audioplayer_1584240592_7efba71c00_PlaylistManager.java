/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding let other components check progress without binding to the service. A
 * loaded or expanded playlist is kept in the static currentPlaylist and handed to AudioService.
 * Expand and save work on that shared playlist, so a load or setCurrentPlaylist must supply it
 * first. Cancel requests are caught on the main thread in onStartCommand, which flags the running
 * loader or builder and stops the service.
 */
package com.drarivex.diamondplatnumzsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584240592_7efba71c00_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read by expand and save requests. It is replaced only after a
     * successful load or expand, or directly through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while onHandleIntent uses it on the worker thread. Each load and save replaces it, so it
     * refers to the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Has the same threading as playlistStorage, but only an expand request replaces it. A builder
     * left from an earlier expand is still checked for cancellation by later load requests.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Names the SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    static final String PREFS_NAME = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00.PlaylistManager";
    static final String KEY_STATUS = "STATUS";
    /**
     * Every action and broadcast name below starts with this prefix, so the value from
     * getActionPrefix matches the start of any of them.
     */
    static final String ACTION_PREFIX = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00.PlaylistManager";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + ".action.CANCEL";
    public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    /**
     * Used when a load intent carries no max-age extra. 24*60*60*1000 = 86,400,000 is computed in
     * int arithmetic and fits without overflow before it is widened to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // one day
    public static final String EXTRA_FILES_RES_ID = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Mirrors the last value passed to setStatus. Broadcasts read this field rather than
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand. It is volatile so the worker thread sees it
     * when it checks after loading or before expanding.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1584240592_7efba71c00_PlaylistManager() {
        // The name passed to super labels the IntentService worker thread.
        super(Audioplayer_1584240592_7efba71c00_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent requestIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1584240592_7efba71c00_PlaylistManager.class);
        requestIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        requestIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return requestIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or throws. Only a cancelled load
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if(playlistStorage != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before the load, so time spent reading does not count toward
                // the file's age.
                long currentMilliseconds = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if(!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long playlistAge = currentMilliseconds - playlistStorage.lastModified;
                    // A max age of 0 or less turns off the age test. With the one-day default of
                    // 86,400,000 and a file modified two days ago, playlistAge is 172,800,000, so
                    // the result is STALE. A negative age, from a modification time later than the
                    // clock, is also STALE.
                    if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                        playlist = playlistStorage.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception, and the method then returns null.
            setStatus(errorStatus);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            // putStatus stores name(), which valueOf maps back to the same constant. valueOf
            // throws IllegalArgumentException for any text that names no constant.
            status = PlaylistStatus.valueOf(
                    settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name fails at once. broadcastError then carries
        // ERROR_SAVING and the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing, so onDestroy leaves this loader alone if the service is
        // destroyed during the save.
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing, and it replaces any loader from an
        // earlier request.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null) {
            return;
        }

        try {
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra carries whichever error or cancellation was set last, so receivers of
     * BCAST_ERROR tell the kinds of failure apart through EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast current error status
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        // broadcast filename of saved playlist
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast depends on it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isWaiting())) {
            playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isFinished() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null, newPlaylist = null;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default. createLoadIntent passes 0, which
                // turns off the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result because a cancelled load also
                    // returns null. cancelRequested also covers a cancel that arrived while no
                    // loader existed.
                    if (cancelRequested || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (newPlaylist != null) {
                        playlist = newPlaylist;
                    } else {
                        // broadcast failure to return a playlist
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // broadcast filename and id of loaded playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before sending, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the shared playlist, so it needs an earlier successful load
                // or a setCurrentPlaylist call.
                playlist = currentPlaylist;
                String playlistId = "";

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = playlist.id;
                }

                // Each of the four IDs is read as a string-array resource. An absent extra reads
                // as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty. A null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id, title, description
                        // and track lists, then takes the resource arrays through setTracks.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.files = playlist.files;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.trackTypes = playlist.trackTypes;
                            newPlaylist = playlistExpander
                                    .setTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy while building is caught here through
                // the builder, because cancelRequested was checked before the build started.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and the broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    playlist = newPlaylist;
                    if (playlist != null) {
                        // broadcast id of expanded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Reached only after a successful expand, since every failure above returns.
                // savePlaylist sends its own saved or error broadcast.
                if (saveExpandedPlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports its own errors, including a null
                // currentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent may still be busy with an earlier request. Cancelling therefore has
            // to happen here rather than when the queued intent is handled.
            cancelRequested = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // cancel any loading and exit service
            stopSelf();
        }
        // super still passes the intent to the IntentService queue, where onHandleIntent treats a
        // cancel action as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
