package com.zenreVex.djsholawatremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind: a bound client takes the service itself out
 * of it, as ((ServiceBinder) binder).serviceRef.get(). The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
