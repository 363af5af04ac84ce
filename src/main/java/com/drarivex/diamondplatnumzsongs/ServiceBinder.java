/*
 * Returns from getService the very object it was built with, typed by T, so a client in the same
 * process can call the service directly.
 */
package com.drarivex.diamondplatnumzsongs;

import android.os.Binder;

/**
 * Hands a bound caller in this process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
