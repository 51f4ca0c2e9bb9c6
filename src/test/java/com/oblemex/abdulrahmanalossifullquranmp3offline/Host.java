/*
 * Keeps one Service instance per class name: bind() records the instance behind a bound
 * ServiceBinder, and step() sends each recorded start intent to the recorded instance or builds
 * one the first time a class is started. runUntil() repeats step() with 10 ms sleeps until its
 * condition holds, so tests can wait for work done on other threads and for services the app
 * starts one after another. bind() must run before the app first starts that service, or step()
 * builds a second instance the test never sees.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part in running the app under Robolectric, which records the services that the app
 * starts but runs none: the main looper runs, and each started service gets its intent as the
 * system would give it, in one instance per service. Bound services are created by Robolectric
 * itself (-Drobolectric.bindRealServices in pom.xml); bind() makes their bound instance the one
 * that started intents reach.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Instances by class name; both bind() and step() add to it, and step() reuses whatever is
     * there.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Increasing start id for every delivered intent.
     */
    private int startId;

    /** Binds to a service, before the app starts, so that the app binds to the same instance. */
    <S extends Service> S bind(Class<S> cls) {
        // Single-slot array so the anonymous connection can hand the binder back to this method.
        final IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, cls), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is delivered on the main looper, so binder[0] is only set after this
        // idle.
        shadowOf(getMainLooper()).idle();
        // A bind is recorded as a start too: this one is no start.
        shadowOf(app).clearStartedServices();
        // The binder must be the app's ServiceBinder, whose serviceRef gives back the service
        // object itself.
        S service = cls.cast(((ServiceBinder<?>) binder[0]).serviceRef.get());
        services.put(cls.getName(), service);
        return service;
    }

    /** Runs the main looper and the started services until done holds; fails after ten seconds. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!step()) {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    // An interrupted sleep fails the test rather than leaving the wait early.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the main looper, then starts the next service asked for; false when none was. */
    private boolean step() {
        // Idling first runs posted work that may itself ask for services to start.
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return false;
        }
        String name = next.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        // Only onStartCommand is called, with flags 0 and a new start id; the instance was already
        // created when it was added to services.
        service.onStartCommand(next, 0, ++startId);
        return true;
    }
}
