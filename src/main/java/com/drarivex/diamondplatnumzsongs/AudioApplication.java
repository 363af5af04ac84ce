/*
 * Initialises NetworkUtils with this Application in onCreate, which runs before any of the app's
 * activities or services exist.
 */
package com.drarivex.diamondplatnumzsongs;

import android.app.Application;

/**
 * The program's start: gives NetworkUtils the application's context before any component runs.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
