package com.drarivex.diamondplatnumzsongs;

/**
 * Forwards a metadata result for one item to the player.
 */
final class Audioplayer_1584240592_7efba71c00$16 implements MetadataRequest.Listener {

    final com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 outer;

    final AudioItem item;

    Audioplayer_1584240592_7efba71c00$16(com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(MetadataResult result) {
        outer.onMetadataResult(item, result);
    }

    // Only error codes -3 and -1 keep their message
    @Override
    public final void onError(String errorMessage, int exception) {
        // Other error codes leave lastError unchanged.
        if ((exception == -3) || (exception == -1)) {
            outer.lastError = errorMessage;
        }
    }
}
