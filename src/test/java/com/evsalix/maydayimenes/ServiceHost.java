/*
 * Keeps one instance per service class, created on first request and reused, so state left by one
 * intent is there for the next and tests can inspect it through service(). The constructor drops
 * the local broadcast singleton, fixes the shadow media player's durations and registers
 * AudioService's binder, so it must be built before any receiver registers or the screen binds.
 * run() alternates between draining the main looper and delivering the next recorded start. After
 * each delivery it idles an IntentService's worker, so that work is done and its broadcasts are
 * queued before the next round.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, where startService and
 * bindService are only recorded: each requested service is created once, every started intent is
 * delivered to it, an IntentService's worker is waited for, and binding to AudioService connects.
 * The device's media player is told that every source lasts TRACK_MILLIS.
 */
final class ServiceHost {
    /** The duration the device's player reports for every source. */
    static final int TRACK_MILLIS = 4000;
    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts deliveries so that each onStartCommand gets a new id, starting at 1.
     */
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
        // Without this, getInstance would return the instance from an earlier test, with that
        // test's receivers still registered.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AudioService is created now so that its binder can be registered; a binding then reaches
        // the same instance that run() and the tests use.
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers started intents and pending main-thread work until nothing is left. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        // Each round first idles the main looper, since broadcasts and posts from the previous
        // delivery may start more services. After 200 rounds a cycle of services starting each
        // other fails instead of hanging.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(serviceClass(intent));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The worker's looper is only reachable by reflection; idling it runs the queued
                // intent's work now.
                shadowOf(workerLooper((IntentService) service)).idle();
            }
        }
        throw new AssertionError("services did not settle");
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Started intents must name their service class explicitly, or getComponent() returns
            // null.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Statics outlive a test in Robolectric's class loader; this clears one an earlier test set. */
    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
