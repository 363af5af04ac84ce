/*
 * Tests AudioCacheService under Robolectric through its public calls and started intents, checking
 * item state and the broadcasts it sends. Recorder collects the listed broadcasts for each test,
 * and runServicesUntil runs queued service work until a condition holds, so each step waits on an
 * observable result rather than a fixed delay. The tests cover per-item updates, saving and
 * loading cache files, merging an old file, deleting a song's file and evicting the least recently
 * used item.
 */
package com.drarivex.diamondplatnumzsongs;

import static com.drarivex.diamondplatnumzsongs.AudioCacheService.*;
import static com.drarivex.diamondplatnumzsongs.Launcher.runServicesUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String SONG = "http://localhost:8000/song1.mp3";
    private Recorder broadcasts;

    @Before
    public void setUp() throws Exception {
        // Registered before each test, so each test sees only its own broadcasts.
        broadcasts = Recorder.listen(BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR, BROADCAST_DELETED, BROADCAST_STATUS_CHANGE);
    }

    /**
     * A caller binds the service and works through what ServiceBinder hands it.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService bind() {
        // Created through Robolectric so onCreate runs, then reached through onBind as a client
        // would, which also checks that onBind returns a ServiceBinder.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private static void start(AudioCacheService service, Intent intent) {
        // Calls onStartCommand directly with no flags and start id 1, skipping the platform's
        // service start.
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * An item of the current cache file with a file of its own in the cache folder.
     */
    static File cachedFile(AudioCacheService service, String cacheFile, String key, String name) throws Exception {
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFile);
        map.setFilename(key, name);
        service.setItemCached(key, true);
        File file = new File(service.getPath(key));
        // Makes the cache folder if needed; createNewFile must then report a new file, so a file
        // left from an earlier run fails the test.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void itemCallsChangeTheItemAndBroadcastEachStatusChange() throws Exception {
        AudioCacheService service = bind();
        // Only setItemSizeAndStatus and setItemStatus broadcast a status change here, so the
        // recorded statuses are exactly QUEUED then ERROR; setItemSize and setItemCached change
        // fields without one.
        service.setItemSizeAndStatus(SONG, 7, CacheItem.Status.QUEUED);
        service.setItemStatus(SONG, CacheItem.Status.ERROR);
        service.setItemSize(SONG, 9);
        service.setItemCached(SONG, true);
        // An always-true condition just lets pending work and broadcasts be delivered.
        runServicesUntil(() -> true);
        assertEquals(Arrays.asList("QUEUED", "ERROR"), broadcasts.extras(BROADCAST_STATUS_CHANGE, EXTRA_STATUS));
        assertEquals(SONG, broadcasts.last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_FILE));
        CacheItem item = service.getItem(SONG);
        assertEquals(9, item.size);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(service.containsItem(SONG) && service.isCached(SONG));
        assertEquals("", service.getPath(SONG));
        assertFalse(service.containsItem("http://localhost:8000/other.mp3"));
    }

    @Test
    public void savesTheCacheFileAndLoadsItBack() throws Exception {
        AudioCacheService service = bind();
        service.changeCacheFile("saved");
        runServicesUntil(() -> broadcasts.last(BROADCAST_ERROR) != null);  // no such file yet

        service.setItemSizeAndStatus(SONG, 7, CacheItem.Status.DOWNLOADED);
        // EXTRA_ONLY_IF_CHANGED saves only when something changed since the last save; SONG's new
        // item is such a change.
        start(service, new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        Thread.sleep(2);  // a later millisecond than the save's start
        service.setItemStatus(SONG, CacheItem.Status.DOWNLOADED);  // while it saves
        runServicesUntil(() -> broadcasts.last(BROADCAST_SAVED) != null);
        assertEquals("saved", broadcasts.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        broadcasts.intents.clear();
        // Saves again because the change made during the first save postdates it; the third call
        // below finds nothing new and sends no SAVED.
        start(service, new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        runServicesUntil(() -> broadcasts.last(BROADCAST_SAVED) != null);  // the change made while it saved
        broadcasts.intents.clear();
        start(service, new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        runServicesUntil(() -> true);
        assertNull("nothing changed since the save", broadcasts.last(BROADCAST_SAVED));

        service.setItemStatus(SONG, CacheItem.Status.ERROR);  // not saved
        // Loading replaces the unsaved ERROR with the saved DOWNLOADED status and size 7.
        start(service, new Intent(ACTION_LOAD_CACHE));
        runServicesUntil(() -> broadcasts.last(BROADCAST_LOADED) != null);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(SONG).status);
        assertEquals(7, service.getItem(SONG).size);
    }

    /**
     * SONG is DOWNLOADED in the cache file saved, which changeCacheFile saves on its way to next;
     * its map is then forgotten, as in a new process.
     */
    private void leaveSavedFile(AudioCacheService service, String saved, String next) throws Exception {
        service.changeCacheFile(saved);
        service.setItemStatus(SONG, CacheItem.Status.DOWNLOADED);
        service.changeCacheFile(next);
        runServicesUntil(() -> broadcasts.last(BROADCAST_SAVED) != null);
        // Dropping the map from memory forces the next use of that name to read the file from
        // disk.
        AudioCacheService.putCacheMap(saved, null);
    }

    @Test
    public void changeCacheFileSavesTheOutgoingFileAndLoadsAndMergesTheNewOne() throws Exception {
        AudioCacheService service = bind();
        leaveSavedFile(service, "first", "second");
        assertTrue(service.getFileStreamPath("first").exists());
        // After the switch to second, the items of first are gone from memory.
        assertFalse(service.containsItem(SONG));

        service.changeCacheFile("first");
        service.setItemStatus("http://localhost:8000/new.mp3", CacheItem.Status.READY);  // while it loads
        runServicesUntil(() -> broadcasts.last(BROADCAST_LOADED) != null);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(SONG).status);
        // Both the loaded SONG and the item added during the load are present, so loading merges
        // rather than replaces.
        assertTrue(service.containsItem("http://localhost:8000/new.mp3"));
    }

    @Test
    public void mergeAndDeleteMergesAnOldFileDeletesItAndNeverLoadsItAgain() throws Exception {
        AudioCacheService service = bind();
        leaveSavedFile(service, "old", "current");

        service.mergeAndDelete("old");
        final File old = service.getFileStreamPath("old");
        // Waits for both the merge's LOADED broadcast and the file's removal, which may finish in
        // either order.
        runServicesUntil(() -> broadcasts.last(BROADCAST_LOADED) != null && !old.exists());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(SONG).status);
        // With the file gone, a second merge starts no service at all.
        service.mergeAndDelete("old");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheSongsFileAndResetsItsItem() throws Exception {
        AudioCacheService service = bind();
        service.changeCacheFile("deleting");
        final File file = cachedFile(service, "deleting", SONG, "song1.mp3");
        // Deletes by source URI; the DELETED broadcast names the removed file's path in
        // EXTRA_TO_PATH.
        start(service, new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, SONG));
        runServicesUntil(() -> broadcasts.last(BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
        assertEquals(file.getPath(), broadcasts.last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemsFileIsDeletedAndReported() throws Exception {
        AudioCacheService service = bind();
        service.changeCacheFile("full");
        File first = cachedFile(service, "full", "http://localhost:8000/a.mp3", "a.mp3");
        File second = cachedFile(service, "full", "http://localhost:8000/b.mp3", "b");
        second.delete();
        new File(second, "inside").mkdirs();  // a folder that is not empty can't be deleted
        service.getItem("http://localhost:8000/a.mp3");  // used last of the two
        // Two cached items plus getCacheSize() - 1 new ones is one over capacity, so exactly one
        // item is evicted: b, the least recently used. For example, a capacity of 10 gives 2 + 9 =
        // 11 items.
        for (int i = 0; i < AudioCacheService.getCacheSize() - 1; i++) {
            service.setItemStatus("http://localhost:8000/" + i, CacheItem.Status.READY);
        }
        runServicesUntil(() -> true);
        // b's path now holds a non-empty folder, so deleting it fails and the failure is reported
        // as ERROR with the unable_to_delete_file text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_delete_file, second.getPath()),
                broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(first.exists());
        assertTrue(service.containsItem("http://localhost:8000/a.mp3"));
        // One more item pushes out a, whose plain file is deleted and reported as DELETED.
        service.setItemStatus("http://localhost:8000/last", CacheItem.Status.READY);
        runServicesUntil(() -> broadcasts.last(BROADCAST_DELETED) != null);
        assertFalse(first.exists());
        assertFalse(service.containsItem("http://localhost:8000/a.mp3"));
    }
}
