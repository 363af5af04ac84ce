/*
 * Drives the app under Robolectric and records what the player shows. start builds the player
 * activity through its full lifecycle. runServicesUntil then idles the main looper and delivers
 * each service intent the app has started, over and over, until the song list has laid out at
 * least one row. The decor view is drawn into a bitmap and saved as a PNG, and the visible rows
 * are printed with the grid's column count. The static fields keep service instances and a running
 * start id across calls for one Application.
 */
package com.drarivex.diamondplatnumzsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in its host, Robolectric, as Android would: the application, then the launcher
 * activity, then each service the app starts. Writes target/player.png and prints the songs shown.
 * Not a test: `mvn -B test -Dtest=Launcher` runs it (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    /**
     * One controller per service class, created on its first intent and reused for later ones;
     * cleared whenever Robolectric hands out a different Application.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application application;
    /**
     * Increases on every delivered command and is never reset, so each startCommand gets a
     * distinct id.
     */
    private static int startId;

    /**
     * Runs the main looper and hands each service the app started its start intent, one instance a
     * service as on a device (an IntentService works on its own thread), until done holds; 10 s at most.
     */
    @SuppressWarnings("unchecked")
    static void runServicesUntil(BooleanSupplier done) throws Exception {
        // A new Application means a new run, so controllers built against the old one are dropped.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs queued main-thread work and local broadcasts, which may start
            // further services before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent != null) {
                // Needs an explicit component; the intents this app starts name their service
                // class.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                // Delivers one intent per loop turn; two pending starts of the same service reach
                // one instance with start ids n+1 and n+2.
                service.withIntent(intent).startCommand(0, ++startId);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            } else {
                // Gives IntentService worker threads time to finish and post their results.
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Audioplayer_1584240592_7efba71c00 player =
                Robolectric.buildActivity(Audioplayer_1584240592_7efba71c00.class).setup().get();
        final RecyclerView songs = player.findViewById(R.id.songs);
        runServicesUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Children are laid-out rows, so this holds once a playlist broadcast has filled
                // the adapter and a layout pass has run.
                return songs.getChildCount() > 0;
            }
        });
        View screen = player.getWindow().getDecorView();
        // Sized to the decor view, so the PNG covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory.
        File file = new File("target/player.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Songs shown (" + songs.getChildCount() + ", "
                + ((ColumnGridLayoutManager) songs.getLayoutManager()).getSpanCount() + " columns):");
        // Only laid-out rows are printed, not every playlist item; the cast holds because rows are
        // simple_list_item_1 views.
        for (int i = 0; i < songs.getChildCount(); i++) {
            System.out.println("  " + ((TextView) songs.getChildAt(i)).getText());
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
