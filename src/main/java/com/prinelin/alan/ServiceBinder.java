package com.prinelin.alan;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands its service back to clients in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
