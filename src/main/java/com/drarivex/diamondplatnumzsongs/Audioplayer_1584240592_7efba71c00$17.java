package com.drarivex.diamondplatnumzsongs;

final class Audioplayer_1584240592_7efba71c00$17 implements TrackInfoCallback {

    final com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 outer;

    final AudioItem item;

    Audioplayer_1584240592_7efba71c00$17(com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Runs when track info arrives. A null result still shows the info, with only the title
        // and filename filled.
        outer.removeDialog(3);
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
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.updateControls();
        outer.showDialog(2);
    }
}
