/*
 * Binder for a service of type T; ServiceBinder holds it through a weak reference.
 */
package com.bratador.barat.pilihan.ngono;

import android.app.Service;

final class LocalServiceBinder<T extends Service> extends ServiceBinder {
	LocalServiceBinder(T service) {
		super(service);
	}
}
