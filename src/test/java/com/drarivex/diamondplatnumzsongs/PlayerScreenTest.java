/*
 * Drives the player activity through Robolectric as the launcher starts it, and checks the song
 * list, its column grid and the track-info dialogs. setUp resets the shared current playlist and
 * the broadcast recorder before building a fresh activity, so no test inherits another test's
 * playlist. Taps go through performClick, and each test then runs services or idles the main
 * looper until the asynchronous result it waits on has arrived.
 */
package com.drarivex.diamondplatnumzsongs;

import static com.drarivex.diamondplatnumzsongs.Launcher.runServicesUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The player screen, started as the launcher starts it and tapped as a person taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final String SONG = "http://localhost:8000/song1.mp3";
    private Recorder broadcasts;
    private Audioplayer_1584240592_7efba71c00 player;
    private RecyclerView songs;

    @Before
    public void setUp() throws Exception {
        // This must come before start(), because it replaces the LocalBroadcastManager singleton
        // and registers on the new one; a recorder made later would miss the broadcasts sent
        // during startup.
        broadcasts = Recorder.listen(Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_LOADED,
                Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_SAVED);
        // The current playlist is static state on the manager and outlives a test; clearing it
        // makes start() go through building or loading the playlist again.
        Audioplayer_1584240592_7efba71c00_PlaylistManager.setCurrentPlaylist(null);
        start();
    }

    /**
     * The list fills asynchronously and starts empty, so services keep running until it has at
     * least one row.
     */
    private void start() throws Exception {
        player = Robolectric.buildActivity(Audioplayer_1584240592_7efba71c00.class).setup().get();
        songs = player.findViewById(R.id.songs);
        runServicesUntil(() -> songs.getChildCount() > 0);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * With nothing stored, the first start shows three rows and sends a saved broadcast but no
     * loaded one; the save comes after the rows appear, hence the wait. Clearing the playlist and
     * starting again gets the same rows from a load.
     */
    @Test
    public void theFirstStartBuildsAndSavesThePlaylistALaterStartLoadsIt() throws Exception {
        assertEquals(3, songs.getChildCount());
        assertEquals("Placeholder song 1", ((TextView) songs.getChildAt(0)).getText());
        runServicesUntil(() -> broadcasts.last(Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_SAVED) != null);
        assertNull(broadcasts.last(Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_LOADED));

        Audioplayer_1584240592_7efba71c00_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(3, songs.getChildCount());
        assertNotNull(broadcasts.last(Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_LOADED));
    }

    /**
     * Columns grow with width: the activity's own list at screen width keeps 2, while a list twice
     * as wide that starts from 2 reaches 4. Idling the looper runs the layout pass in which the
     * width is seen.
     */
    @Test
    public void theGridAddsColumnsToAWiderList() throws Exception {
        int screenWidth = player.getResources().getDisplayMetrics().widthPixels;
        RecyclerView wide = new RecyclerView(player);
        wide.setLayoutManager(new ColumnGridLayoutManager(player, 2));
        FrameLayout frame = new FrameLayout(player);
        frame.addView(wide, new FrameLayout.LayoutParams(2 * screenWidth, 100));
        player.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) wide.getLayoutManager()).getSpanCount());
        assertEquals(2, ((ColumnGridLayoutManager) songs.getLayoutManager()).getSpanCount());
        // Reattached at the same width, the list must give 4 again and not 8, so the count is
        // worked out from the starting value rather than from the last one.
        frame.removeView(wide);
        frame.addView(wide, new FrameLayout.LayoutParams(2 * screenWidth, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("attached again, it adapts from 2 again", 4, ((ColumnGridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    /**
     * The metadata added to the shadow retriever for the first song's URL must appear in the info
     * dialog, next to the row's title and with the URL as the filename.
     */
    @Test
    public void tappingASongShowsItsTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        songs.getChildAt(0).performClick();
        // Right after the tap, the dialog with id 3 is a progress dialog; once trackInfoShown is
        // set, that dialog is gone and the dialog with id 2 holds the info.
        assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
        runServicesUntil(() -> player.trackInfoShown);
        Dialog info = shadowOf(player).getDialogById(2);
        assertNull(shadowOf(player).getDialogById(3));
        assertTrue(info.isShowing());
        assertEquals("Placeholder song 1", text(info, R.id.info_title));
        assertEquals("An artist", text(info, R.id.info_artist));
        assertEquals("An album", text(info, R.id.info_album));
        assertEquals("2020", text(info, R.id.info_year));
        assertEquals(SONG, text(info, R.id.info_filename));
        // Dismissing the dialog, then idling so the dismiss handling runs, clears trackInfoShown
        // again.
        info.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.trackInfoShown);
    }

    /**
     * When the retriever throws for the second song, its message reaches lastError, but no dialog
     * shows until TRACK_INFO_TIMEOUT_MILLISECS of looper time pass. Then the dialog has the title
     * and URL with an empty artist, and the status view shows the message.
     */
    @Test
    public void aSongWhoseTagsCantBeReadShowsTitleAndFileOnceTheWaitRunsOut() throws Exception {
        String song = "http://localhost:8000/song2.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song), new IllegalArgumentException("Unreadable"));
        songs.getChildAt(1).performClick();
        runServicesUntil(() -> "Unreadable".equals(player.lastError));
        assertFalse(player.trackInfoShown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1584240592_7efba71c00.TRACK_INFO_TIMEOUT_MILLISECS));
        Dialog info = shadowOf(player).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Placeholder song 2", text(info, R.id.info_title));
        assertEquals("", text(info, R.id.info_artist));
        assertEquals(song, text(info, R.id.info_filename));
        assertEquals("Unreadable", ((TextView) player.findViewById(R.id.status)).getText().toString());
    }

    /**
     * Without an active network the tap only toasts: the progress dialog is removed and
     * trackInfoShown stays false.
     */
    @Test
    public void withNoNetworkTappingASongToastsThatItsInfoCantBeHad() throws Exception {
        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        songs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull("the progress dialog is removed", shadowOf(player).getDialogById(3));
        assertFalse(player.trackInfoShown);
    }
}
