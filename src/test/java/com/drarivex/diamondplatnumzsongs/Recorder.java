/*
 * Catches local broadcasts for the chosen actions in arrival order, so tests can inspect them once
 * the looper has delivered them. listen resets LocalBroadcastManager before registering, so the
 * list holds only what was sent after that point. last and extras both scan the list by action.
 */
package com.drarivex.diamondplatnumzsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions.
 */
final class Recorder extends BroadcastReceiver {
    /**
     * Every received intent, oldest first; tests may clear it between steps.
     */
    final List<Intent> intents = new ArrayList<>();

    /**
     * Called first in each test: LocalBroadcastManager's singleton would outlive the test's application,
     * with the receivers of earlier tests' services, so it is dropped.
     */
    static Recorder listen(String... actions) throws ReflectiveOperationException {
        // The private mInstance field holds the singleton; nulling it makes the next getInstance
        // build a new manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With the default category added, intents that carry CATEGORY_DEFAULT still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Recorder recorder = new Recorder();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /**
     * Returns the latest intent with the action, or null if none arrived; each later match
     * overwrites an earlier one.
     */
    Intent last(String action) {
        Intent last = null;
        for (Intent intent : intents) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Collects the string extra under the key from each matching intent, in arrival order, with
     * null where an intent lacks it.
     */
    List<String> extras(String action, String key) {
        List<String> values = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent.getAction().equals(action)) {
                values.add(intent.getStringExtra(key));
            }
        }
        return values;
    }
}
