package com.minevel.myapp;

import android.os.Binder;

/**
 * The {@link Binder} a local service returns from onBind, giving the bound client the service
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
