/*
 * Wraps one object of any type in a Binder, holding it in a final field and returning the same
 * reference for as long as the binder exists.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.os.Binder;

// Returned from onBind so that a client in the same process gets the service itself.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
