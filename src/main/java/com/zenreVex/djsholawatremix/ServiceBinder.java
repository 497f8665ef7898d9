package com.zenreVex.djsholawatremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients take the service out of serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
