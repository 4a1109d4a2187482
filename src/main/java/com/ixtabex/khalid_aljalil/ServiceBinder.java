/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive.
 */
package com.ixtabex.khalid_aljalil;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handing a bound client a weak reference to its service.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
