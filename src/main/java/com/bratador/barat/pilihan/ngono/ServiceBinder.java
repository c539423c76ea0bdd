package com.bratador.barat.pilihan.ngono;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder for clients in this process; a weak reference so it does not keep the service. */
class ServiceBinder extends Binder {
	final WeakReference<Service> serviceRef;

	ServiceBinder(Service service) {
		// serviceRef gives null once the service has been collected.
		serviceRef = new WeakReference<>(service);
	}
}
