/*
 * Tells whether the active network is connected, through a Context kept in a static field.
 */
package com.drarivex.diamondplatnumzsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * The application's context, set once by AudioApplication before any component runs.
     */
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        // Requires init to have run first.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
