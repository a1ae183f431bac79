/*
 * Wraps one service object for binding inside the process; a client reads serviceRef and must
 * expect get() to return null once the service has been collected.
 */
package com.evrelor.ib;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process. The reference is weak, so a client that
 * holds the binder does not keep a destroyed service alive.
 */
public class AudioCacheBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    AudioCacheBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
