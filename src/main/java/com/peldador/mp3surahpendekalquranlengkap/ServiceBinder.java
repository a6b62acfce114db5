/*
 * Wraps a service in a Binder so a client in the same process can call the service object directly
 * after binding.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service to a client of the same process
 */
public class ServiceBinder<S extends Service> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
