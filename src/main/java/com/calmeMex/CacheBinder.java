/*
 * Carries a service object inside a Binder, so a client in the same process can get the object
 * back with getService.
 */
package com.calmeMex;

import android.os.Binder;

/**
 * Hands a local service to the caller that bound it.
 */
public class CacheBinder<T> extends Binder {
    private final T service;

    CacheBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
