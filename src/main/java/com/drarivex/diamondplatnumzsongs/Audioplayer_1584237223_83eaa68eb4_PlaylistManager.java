/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. CANCEL is acted on at once in
 * onStartCommand on the main thread, which flags the service and cancels whichever loader or
 * builder is active, while onHandleIntent handles LOAD, EXPAND and SAVE. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * helpers can report progress to other components. The loaded or expanded playlist lives in a
 * static field that EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist call must
 * come before them.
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

public class Audioplayer_1584237223_83eaa68eb4_PlaylistManager extends IntentService {
    
    /**
     * Actions this service accepts: LOAD, EXPAND and SAVE are queued for onHandleIntent, and
     * CANCEL is acted on in onStartCommand.
     */
    public static final String LOAD = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.action.LOAD";
    
    public static final String EXPAND = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.action.EXPAND";
    
    public static final String SAVE = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.action.SAVE";
    
    public static final String CANCEL = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; ERROR and PLAYLIST_NOT_LOADED carry
     * STATUS_EXTRA with the status name at the moment of sending.
     */
    public static final String PLAYLIST_LOADED = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ERROR = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.broadcast.ERROR";
    
    public static final String FILENAME_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist, because that check
     * runs only when maxAgeMilliSecs > 0.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_ID_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * The four resource-id extras used by EXPAND are read with a default of 0 and passed straight
     * to Resources.getStringArray.
     */
    public static final String FILES_RES_ID_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String TITLES_RES_ID_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String STATUS_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.STATUS";
    
    /**
     * Ignored when FILENAME_EXTRA is the empty string.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.drarivex.diamondplatnumzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance; the broadcast helpers write it and
     * other components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, since savePlaylist replaces it as well.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by CANCEL and never cleared, so it affects every later intent this instance
     * handles.
     */
    private volatile boolean cancelled;
    
    /**
     * Max age 0 skips the staleness check, so any readable file is accepted as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(LOAD, null, context, Audioplayer_1584237223_83eaa68eb4_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }
    
    private LocalBroadcastManager localBroadcaster;
    
    public Audioplayer_1584237223_83eaa68eb4_PlaylistManager() {
        super("Audioplayer_1584237223_83eaa68eb4_PlaylistManager");
    }
    
    /**
     * Holds a single "STATUS" key, written by saveStatus and read by getStoredStatus.
     */
    private static final String SHARED_PREFS_FILE = "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager";
    
    /**
     * Matches the start of the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.drarivex.diamondplatnumzsongs.Audioplayer_1584237223_83eaa68eb4.PlaylistManager.";
    }
    
    /**
     * These helpers read the stored status rather than the field, so they work when no service
     * instance exists; the value left by the last run stays until a new status replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Falls back to UNKNOWN when the preferences hold no status.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                PlaylistStatus.UNKNOWN.name()));            
        }
        
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // onCreate runs before any intent is handled, so every broadcast helper finds the
        // broadcaster set.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while a save is in progress
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            // The loader is cancelled by writing its state field, while the builder is cancelled
            // through its cancel() method.
            if (playlistLoader.isRunning() || playlistLoader.isWaiting()) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isQueued())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
        // take effect while onHandleIntent is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL is also passed on and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        Audioplayer_1584240592_7efba71c00_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING; a null filename adds
                // no extra to the error broadcast.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The load counts as cancelled if the CANCEL flag, the loader, or a builder
                    // left over from an earlier EXPAND in this instance reports cancellation.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The broadcast carries the status set by loadPlaylist, for example
                            // STALE when the file is older than the maximum age, or NOT_FOUND.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                String playlistId = null;
                // Copies the static reference once, so a concurrent setCurrentPlaylist cannot
                // change the source partway through expansion.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    playlistId = original.id;   // For error message
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename disables saving, but a null filename still reads the flag;
                    // saving with a null name then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    // A CANCEL that arrived before expansion started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder starts from the original's id and title, takes its
                                // numbering, artwork and flag fields, and gets its tracks from the
                                // four resource arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(original.id, original.title);
                                if (playlistExpander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.lastTrackNo = original.lastTrackNo;
                                    playlistExpander.trackNosOfArtwork = original.trackNosOfArtwork;
                                    playlistExpander.lastAlbumArtNo = original.lastAlbumArtNo;
                                    playlistExpander.flags = original.flags;
                                    playlist = playlistExpander
                                        .setTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // Cancellation is checked again after build, because CANCEL can reach the
                    // builder from the main thread while it runs.
                    final boolean expansionCancelled = (playlistExpander != null && playlistExpander.isCancelled());
                    if (expansionCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before broadcastPlaylistExpanded stores the
                            // playlist in currentPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            broadcastPlaylistExpanded(playlist);
                            if (saveAfterExpanding) {
                                // Saving follows the broadcast, so the status moves from EXPANDED
                                // to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // onDestroy checks for SAVING to avoid cancelling the loader mid-save; a null
                // currentPlaylist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh; every other case
     * returns null, and the status records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The age is measured against the time the load started.
                final long localCurrentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && (playlistLoader.isFailed() == false)) {
                    // Example: with maxAgeMilliSecs 86,400,000 and a file last modified
                    // 100,000,000 ms before the start time, the age exceeds the limit, so the
                    // status becomes STALE and null is returned.
                    long ageMilliSecs = localCurrentTime - playlistLoader.lastModified;
                    // A negative age (clock set back) also counts as stale
                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService learns of the playlist here, but currentPlaylist is set
                        // only later, when onHandleIntent confirms no cancellation and broadcasts
                        // it.
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader with the saving loader lets onDestroy and CANCEL reach the
            // save in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                boolean fileSaved = false;
                try {
                    playlistLoader.save(this, filename);
                    // fileSaved becomes true only if save returns without an IOException; any
                    // other exception leaves this method.
                    fileSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!fileSaved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The status extra takes the current field value, so each caller sets its failure status
     * before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why no playlist came back: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The field serves this instance's own checks, and the stored copy serves the static queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows this call.
                editor.commit();
            } 
        } 
    }
}
