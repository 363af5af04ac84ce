/*
 * Runs both playlist managers, chosen by class name, through the same checks. Each test builds
 * intents whose actions carry the player's prefix and hands them to onHandleIntent by reflection.
 * It then idles the main looper so the local broadcasts are delivered, and reads what the Recorder
 * caught. Static manager methods such as setCurrentPlaylist are also reached by name, since the
 * class is only known at run time.
 */
package com.drarivex.diamondplatnumzsongs;

import static com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Both playlist managers, started by intent as a caller starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Class<? extends IntentService> manager;
    /**
     * This is the package-qualified player name plus ".PlaylistManager"; actions, broadcasts and
     * the preferences file name all start with it.
     */
    private final String prefix;
    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private Recorder broadcasts;

    /**
     * Each row pairs a manager class name with the player whose prefix its intents use; the first
     * value also labels the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1584240592_7efba71c00_PlaylistManager", "Audioplayer_1584240592_7efba71c00"},
                {"Audioplayer_1584237223_83eaa68eb4_PlaylistManager", "Audioplayer_1584237223_83eaa68eb4"}});
    }

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String manager, String player) throws ClassNotFoundException {
        this.manager = (Class<? extends IntentService>) Class.forName("com.drarivex.diamondplatnumzsongs." + manager);
        this.prefix = "com.drarivex.diamondplatnumzsongs." + player + ".PlaylistManager";
    }

    @Before
    public void setUp() throws Exception {
        broadcasts = Recorder.listen(prefix + ".broadcast.PLAYLIST_LOADED", prefix + ".broadcast.PLAYLIST_NOT_LOADED",
                prefix + ".broadcast.PLAYLIST_EXPANDED", prefix + ".broadcast.PLAYLIST_SAVED", prefix + ".broadcast.ERROR");
        call("setCurrentPlaylist", (Object) null);
    }

    /**
     * Invokes the first declared method with that name as a static call, so overloads are not told
     * apart and an unknown name throws NoSuchMethodException. A lone null argument needs the
     * (Object) cast, or varargs would take it as a null array.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + ".action." + action, null, context, manager).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Runs the intent on the manager and returns the first broadcast it sends.
     */
    private Intent run(IntentService service, Intent intent) throws Exception {
        // Clearing first makes index 0 the first broadcast from this intent; if the manager sends
        // none, get(0) throws.
        broadcasts.intents.clear();
        // onHandleIntent is protected, so it is invoked reflectively on the given service, and the
        // idle that follows delivers what it sent.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.intents.get(0);
    }

    private Intent run(Intent intent) throws Exception {
        return run(Robolectric.buildIntentService(manager).create().get(), intent);
    }

    /**
     * Keeps only the text after the last dot of the action and appends the status extra; for
     * example, a saved broadcast with no status gives "PLAYLIST_SAVED null".
     */
    private static String status(Intent broadcast) {
        return broadcast.getAction().replaceAll(".*\\.", "") + " " + broadcast.getStringExtra(EXTRA_STATUS);
    }

    private String storedStatus() {
        return context.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Expanding an empty playlist from the song resources sends an expanded and then a saved
     * broadcast, and hands the result to AudioService. Loading the file back restores the same id,
     * titles and descriptions, leaves FRESH stored and reports no work in progress.
     */
    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        Playlist original = new Playlist.PlaylistBuilder("songs", "Songs").build();
        call("setCurrentPlaylist", original);
        AudioService.onPlaylistLoaded(original);
        run(intent("EXPAND", "expanded")
                .putExtra(EXTRA_FILES_RES_ID, R.array.song_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.song_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("PLAYLIST_EXPANDED", status(broadcasts.intents.get(0)).split(" ")[0]);
        assertEquals("PLAYLIST_SAVED null", status(broadcasts.intents.get(1)));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertSame("the audio service gets the expanded playlist", expanded, AudioService.playlist);
        assertArrayEquals(context.getResources().getStringArray(R.array.song_files), expanded.files);
        assertEquals(3, expanded.lastTrackNo);

        call("setCurrentPlaylist", (Object) null);
        assertEquals("PLAYLIST_LOADED null", status(run(intent("LOAD", "expanded"))));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("songs", loaded.id);
        assertArrayEquals(expanded.titles, loaded.titles);
        assertArrayEquals(expanded.descriptions, loaded.descriptions);
        assertSame(loaded, AudioService.playlist);
        assertEquals("FRESH", storedStatus());
        assertFalse((Boolean) call("isLoadingOrExpanding", context));
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        call("setCurrentPlaylist", new Playlist.PlaylistBuilder("songs", "Songs").build());
        assertEquals("PLAYLIST_SAVED null", status(run(intent("SAVE", "old"))));
        // Backdating the file by twice the default maximum age makes a plain load report STALE,
        // while a maximum age of 0 in the intent loads it anyway.
        context.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * DEFAULT_MAX_AGE_MILLISECS);
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(run(intent("LOAD", "old"))));
        assertEquals("PLAYLIST_LOADED null", status(run(intent("LOAD", "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 0L))));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(run(intent("LOAD", "none"))));
        // A cut-off JSON object fails as a not-loaded broadcast with ERROR_LOADING, while a load
        // with no filename comes back as an ERROR broadcast.
        try (FileOutputStream out = context.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", status(run(intent("LOAD", "broken"))));
        assertEquals("ERROR ERROR_LOADING", status(run(intent("LOAD", null))));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        assertEquals("ERROR ERROR_EXPANDING", status(run(intent("EXPAND", "none"))));
        assertEquals("ERROR ERROR_SAVING", status(run(intent("SAVE", "none"))));
    }

    /**
     * A CANCEL given to onStartCommand on the same service instance makes the load and expand that
     * follow report that they were cancelled.
     */
    @Test
    public void cancelTurnsTheWorkThatFollowsIntoCancelled() throws Exception {
        call("setCurrentPlaylist", new Playlist.PlaylistBuilder("songs", "Songs").build());
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", status(run(service, intent("LOAD", "none"))));
        assertEquals("ERROR CANCELLED_EXPANDING", status(run(service, intent("EXPAND", "none"))));
    }

    /**
     * Each status is written and committed directly, then checked against the three queries:
     * LOADING and EXPANDING count as loading or expanding, only EXPANDING counts as expanding, and
     * SAVING and EXPANDING count as saving or expanding. SAVED answers false to all three.
     */
    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
        for (String stored : new String[] {"LOADING", "EXPANDING", "SAVING", "SAVED"}) {
            context.getSharedPreferences(prefix, Context.MODE_PRIVATE).edit().putString("STATUS", stored).commit();
            assertEquals(stored, stored.equals("LOADING") || stored.equals("EXPANDING"), call("isLoadingOrExpanding", context));
            assertEquals(stored, stored.equals("EXPANDING"), call("isExpanding", context));
            assertEquals(stored, stored.equals("SAVING") || stored.equals("EXPANDING"), call("isSavingOrExpanding", context));
        }
    }
}
