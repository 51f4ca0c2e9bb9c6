/*
 * A service builds one with itself; a client calls serviceRef.get(), which returns null once the
 * service has been collected, so the result must be checked.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder that AudioService and AudioCacheService hand to their clients: it holds the service
 * weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
