package com.cytatec.myapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client the service itself. The reference is weak so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class BinderWrapper<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so check it before use.
     */
    public final WeakReference<T> serviceRef;

    public BinderWrapper(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
