/*
 * Activity that lists the playlist's songs in a two-column grid and shows a song's tags on tap.
 * onCreate registers a local receiver for the playlist manager's broadcasts and starts a load of
 * the playlist file. NOT_LOADED leads to expandPlaylist, while LOADED or EXPANDED lead to
 * showPlaylist. A tap opens progress dialog 3 and starts a MetadataRequest. The result, the
 * timeout or a failed start ends the lookup, either filling the info fields and opening dialog 2
 * or showing a toast. While metadataRequest is non-null a lookup runs and rows are disabled.
 */
package com.drarivex.diamondplatnumzsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The player screen: the songs of the playlist in a grid; tapping one shows its track info.
 */
public class Audioplayer_1584240592_7efba71c00 extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * 10000 ms, so a lookup that sends no result ends after 10 seconds.
     */
    static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;

    /**
     * Shown in the status line; cleared when a lookup starts and set only by
     * MetadataListener.onError.
     */
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFilename;
    /**
     * True from when dialog 2 is shown until it is dismissed.
     */
    boolean trackInfoShown;

    /**
     * Main-looper handler for the timeout and the failure toast, so both run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backs the adapter; rebuilt from the current playlist on each LOADED or EXPANDED broadcast.
     */
    private final ArrayList<AudioItem> items = new ArrayList<>();
    private final SongAdapter adapter = new SongAdapter();
    /**
     * Non-null while a lookup runs; the adapter and the click handler read it to block new taps.
     */
    private MetadataRequest metadataRequest;
    private Runnable trackInfoTimeout;
    private TextView statusView;
    /**
     * Inflated once and reused by dialog 2, so text set by updateTrackInfo reaches the cached
     * dialog when it next shows.
     */
    private View trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist: build one from the resources instead of showing an empty
                // list.
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        statusView = findViewById(R.id.status);
        RecyclerView songs = findViewById(R.id.songs);
        // Two columns; Launcher reads the span count back from this manager.
        songs.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        songs.setAdapter(adapter);
        // Null parent, because the view is handed to the AlertDialog rather than attached here.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        IntentFilter filter = new IntentFilter(Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1584240592_7efba71c00_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's answer cannot arrive before the
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1584240592_7efba71c00_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Stops playlist callbacks into the destroyed activity; cancelling also removes a pending
        // timeout.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelTrackInfoLookup();
        super.onDestroy();
    }

    /**
     * No saved playlist: a new one gets the songs of the arrays and is saved.
     */
    private void expandPlaylist() {
        // The empty playlist becomes current before the expand intent is started.
        Audioplayer_1584240592_7efba71c00_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1584240592_7efba71c00_PlaylistManager.ACTION_EXPAND_PLAYLIST, null,
                this, Audioplayer_1584240592_7efba71c00_PlaylistManager.class);
        // Resource ids, not contents, go in the intent; the manager reads the arrays itself.
        intent.putExtra(Audioplayer_1584240592_7efba71c00_PlaylistManager.EXTRA_FILES_RES_ID, R.array.song_files);
        intent.putExtra(Audioplayer_1584240592_7efba71c00_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.song_titles);
        intent.putExtra(Audioplayer_1584240592_7efba71c00_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions);
        intent.putExtra(Audioplayer_1584240592_7efba71c00_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types);
        intent.putExtra(Audioplayer_1584240592_7efba71c00_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist under PLAYLIST_FILENAME, the name
        // onCreate loads.
        intent.putExtra(Audioplayer_1584240592_7efba71c00_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist() {
        items.clear();
        Playlist playlist = Audioplayer_1584240592_7efba71c00_PlaylistManager.getCurrentPlaylist();
        // A null playlist or file list leaves the grid empty; titles needs at least as many
        // entries as files.
        if (playlist != null && playlist.files != null) {
            for (int i = 0; i < playlist.files.length; i++) {
                items.add(new AudioItem(playlist.titles[i], playlist.files[i]));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the progress dialog while the song's tags are read; the timeout shows what is known.
     */
    void showTrackInfo(AudioItem item) {
        // Clears the previous error so the status line reflects only this lookup.
        lastError = null;
        showDialog(3);
        // Stored before start so a result delivered during start can cancel it through
        // cancelTrackInfoLookup.
        metadataRequest = new MetadataRequest(item.filename, new MetadataListener(this, item));
        if (metadataRequest.start()) {
            trackInfoTimeout = new TrackInfoTimeout(this, item);
            // The timeout is armed only when the request started.
            handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        } else {
            metadataRequest = null;
            // Posted, not run inline, so the toast appears after showTrackInfo returns;
            // metadataRequest is already null, so rows are enabled again.
            handler.post(new TrackInfoFailureToast(this));
        }
        // Rebinds every row so its enabled state follows metadataRequest.
        updateControls();
    }

    void onMetadataResult(AudioItem item, MetadataResult result) {
        // result.trackInfo may be null; the callback then fills only title and filename.
        new ShowTrackInfoCallback(this, item).onTrackInfo(result.trackInfo);
    }

    void cancelTrackInfoLookup() {
        // Each half checks for null, so a second call does nothing.
        if (metadataRequest != null) {
            metadataRequest.cancel();
            metadataRequest = null;
        }
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }

    /**
     * Copies the six info fields into trackInfoView; it must run before showDialog(2) so the
     * dialog shows current values.
     */
    void updateTrackInfo() {
        ((TextView) trackInfoView.findViewById(R.id.info_title)).setText(infoTitle);
        ((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(infoArtist);
        ((TextView) trackInfoView.findViewById(R.id.info_album)).setText(infoAlbum);
        ((TextView) trackInfoView.findViewById(R.id.info_year)).setText(infoYear);
        ((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(infoComment);
        ((TextView) trackInfoView.findViewById(R.id.info_filename)).setText(infoFilename);
    }

    /**
     * Songs can be tapped only while no lookup runs; the status line shows the last error.
     */
    void updateControls() {
        statusView.setText(lastError);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id once and caches it, so this runs on the first showDialog(2),
        // and for id 3 again after each removeDialog(3).
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Clears trackInfoShown however the dialog closes, by OK or otherwise.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    trackInfoShown = false;
                }
            });
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Not cancelable: only a result, the timeout or the failure toast removes it, through
            // removeDialog(3).
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class SongAdapter extends RecyclerView.Adapter<SongHolder> {
        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            holder.item = items.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
            // Rows are enabled only while no lookup runs.
            holder.itemView.setEnabled(metadataRequest == null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AudioItem item;

        SongHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Checked again because a row bound before the lookup started may still be enabled.
            if (metadataRequest == null) {
                showTrackInfo(item);
            }
        }
    }

    /**
     * Forwards a metadata result for one item to the player.
     */
    static final class MetadataListener implements MetadataRequest.Listener {

        final Audioplayer_1584240592_7efba71c00 outer;

        final AudioItem item;

        MetadataListener(Audioplayer_1584240592_7efba71c00 player, AudioItem item) {
            outer = player;
            this.item = item;
        }

        @Override
        public final void onResult(MetadataResult result) {
            // Hands the result to the activity together with the item this lookup was for.
            outer.onMetadataResult(item, result);
        }

        // Only error codes -3 and -1 keep their message
        @Override
        public final void onError(String errorMessage, int errorCode) {
            // Other error codes leave lastError unchanged.
            if ((errorCode == -3) || (errorCode == -1)) {
                // Only records the message; the progress dialog stays until a result or the
                // timeout ends the lookup, and the status line shows it at the next
                // updateControls.
                outer.lastError = errorMessage;
            }
        }
    }

    /**
     * Ends a lookup with its metadata: it drops the progress dialog, cancels request and timeout,
     * fills the info fields from item and trackInfo, and shows dialog 2.
     */
    static final class ShowTrackInfoCallback implements TrackInfoCallback {

        final Audioplayer_1584240592_7efba71c00 outer;

        final AudioItem item;

        ShowTrackInfoCallback(Audioplayer_1584240592_7efba71c00 player, AudioItem item) {
            outer = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Runs when track info arrives. A null result still shows the info, with only the title
            // and filename filled.
            outer.removeDialog(3);
            // Removes the pending timeout so it cannot show the info a second time, and nulls
            // metadataRequest so updateControls enables the rows again.
            outer.cancelTrackInfoLookup();
            outer.infoTitle = item.title;
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoYear = trackInfo.year;
            }
            else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The comment is always cleared, even when track info is present.
            outer.infoComment = "";
            outer.infoFilename = item.filename;
            // Fields first, then views, then the dialog, so it opens with this song's values.
            outer.updateTrackInfo();
            outer.trackInfoShown = true;
            outer.updateControls();
            outer.showDialog(2);
        }
    }

    /**
     * Shows the info with only the title and filename filled.
     */
    static final class TrackInfoTimeout implements Runnable {

        final Audioplayer_1584240592_7efba71c00 outer;

        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1584240592_7efba71c00 player, AudioItem item) {
            outer = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs 10 s after the lookup started, unless a result ended it first.
            outer.removeDialog(3);
            // Cancels the still-running request, so the following updateControls enables the rows
            // again.
            outer.cancelTrackInfoLookup();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoFilename = item.filename;
            outer.updateTrackInfo();
            outer.trackInfoShown = true;
            outer.updateControls();
            outer.showDialog(2);
        }
    }

    /**
     * Shows the failure as a toast, with outer serving as the Context.
     */
    static final class TrackInfoFailureToast implements Runnable {

        final Audioplayer_1584240592_7efba71c00 outer;

        TrackInfoFailureToast(Audioplayer_1584240592_7efba71c00 player) {
            outer = player;
        }

        @Override
        public final void run() {
            // Only the progress dialog needs removing; no request or timeout is held on this path.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
