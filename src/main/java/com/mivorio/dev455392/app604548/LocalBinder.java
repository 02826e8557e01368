/*
 * Wraps the service in a weak reference, so a client must check serviceRef.get() for null before
 * calling the service.
 */
package com.mivorio.dev455392.app604548;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process: it holds a weak reference to the service that
 * returned it, so a bound screen can call the service directly.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
