package com.drarivex.diamondplatnumzsongs;

import android.widget.Toast;

/**
 * Shows the failure as a toast, with outer serving as the Context.
 */
final class Audioplayer_1584240592_7efba71c00$19 implements Runnable {

    final com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 outer;

    Audioplayer_1584240592_7efba71c00$19(com.drarivex.diamondplatnumzsongs.Audioplayer_1584240592_7efba71c00 audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
