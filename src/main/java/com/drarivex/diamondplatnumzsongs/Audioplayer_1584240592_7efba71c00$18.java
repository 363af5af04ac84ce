package com.drarivex.diamondplatnumzsongs;

/**
 * Shows the info with only the title and filename filled.
 */
final class Audioplayer_1584240592_7efba71c00$18 implements Runnable {

    final com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 outer;

    final AudioItem item;

    Audioplayer_1584240592_7efba71c00$18(com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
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
