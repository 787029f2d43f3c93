/*
 * Drains Robolectric's queue of started services and runs the chosen ones. runServices pulls each
 * started intent, runs it when its class is listed, and returns them all. startedService drains
 * the queue without running anything and picks out the intent for one class.
 */
package com.dorvenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Does the host's part that Robolectric leaves to the test: running the services the app starts. */
public final class Host {

    private Host() {
    }

    /** The started service of that class, taking every started service off the queue; null if none. */
    public static Intent startedService(Class<?> service) throws Exception {
        Intent found = null;
        for (Intent intent : runServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Runs each service the app has started whose class is listed, and those they start in turn,
     * as Android would; the others are only taken off the queue. Returns every started intent.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Intent> runServices(Class<?>... toRun) throws Exception {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Services run inside the loop may start others. Those join the same queue and are taken
        // by later turns, so the loop ends only when nothing new was started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            // Intents with no component are still returned but cannot be run.
            if (intent.getComponent() == null) {
                continue;
            }
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Listed classes are compared for exact equality, so a subclass of a listed service is
            // not run.
            if (!Arrays.asList(toRun).contains(service)) {
                continue;
            }
            // An IntentService hands the intent to onHandleIntent, unless it does its work in its
            // own onStartCommand.
            Class<?> starter = service.getMethod("onStartCommand", Intent.class, int.class, int.class).getDeclaringClass();
            if (starter == IntentService.class) {
                Robolectric.buildIntentService((Class) service, intent).create().handleIntent();
            } else {
                // Passes flags 0 and start id 1, as for a first start.
                Robolectric.buildService((Class) service, intent).create().startCommand(0, 1);
            }
        }
        return started;
    }
}
