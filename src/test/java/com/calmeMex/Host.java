/*
 * Stands in for the system under Robolectric. It keeps one ServiceController per service class
 * name and registers each new service's binder for bindService. In runUntil it delivers every
 * intent the app started to the matching instance with a rising start id, idling the main looper
 * between rounds. Tests create one Host each and call stopAll in tearDown to destroy the player
 * and every service.
 */
package com.calmeMex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs one instance of each service the app starts or binds,
 * hands it every intent as the system would, and launches the player.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so started intents, which carry only the class name, map back to the
     * same controller.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private ActivityController<Audioplayer_Activity> player;
    /**
     * Rises across all services and is never reset, so every delivered start gets a new id.
     */
    private int startId;

    /** The running instance of the service, created (and bindable) on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(running.computeIfAbsent(type.getName(), name -> {
            ServiceController<T> created = Robolectric.buildService(type).create();
            // Registering the binder returned by onBind lets bindService calls for this component
            // connect to this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    created.get().onBind(new Intent(app, type)));
            return created;
        }).get());
    }

    /** Destroys the running instance: the next use creates a new one. */
    void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Starts the services asked for and runs the main looper until the condition holds, 10 s at most. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds, each sleeping at least 10 ms, give the 10 s bound; the final assertTrue
        // fails the test if the condition still does not hold.
        for (int wait = 0; !condition.getAsBoolean() && (wait < 1000); wait++) {
            Intent intent;
            // Intents started while earlier ones are handled are drained in the same round, before
            // the looper idles.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Creates the instance first if it is not running, so every started intent
                    // meets a created service.
                    service(type);
                    running.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Launches the player and runs until its playlist shows. */
    Audioplayer_Activity launch() throws InterruptedException {
        service(AudioCacheService.class);
        player = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        RecyclerView list = player.get().findViewById(R.id.playlist);
        runUntil(() -> list.getChildCount() > 0);
        return player.get();
    }

    /** Ends the player and every service: the broadcast manager outlives a test, their receivers may not. */
    void stopAll() {
        if (player != null) {
            player.destroy();
        }
        // The keys are copied to an array first, because entries are removed from the map inside
        // the loop.
        for (String name : running.keySet().toArray(new String[0])) {
            running.remove(name).destroy();
        }
    }
}
