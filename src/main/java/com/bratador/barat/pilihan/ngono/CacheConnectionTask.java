/*
 * Connects a client to AudioCacheService. bind starts the service and binds the given connection
 * using one intent with the START action, and unbind releases that binding.
 */
package com.bratador.barat.pilihan.ngono;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/** Starts the cache service and binds a connection to it, until unbind. */
final class CacheConnectionTask {
	private final Context context;
	private final ServiceConnection connection;

	CacheConnectionTask(Context context, ServiceConnection connection) {
		this.context = context;
		this.connection = connection;
	}

	void bind() {
		Intent intent = new Intent("com.bratador.barat.pilihan.ngono.AudioCache.action.START", null,
				context, AudioCacheService.class);
		// Starting before binding keeps the service running after the last client unbinds, until
		// something stops it.
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	void unbind() {
		context.unbindService(connection);
	}
}
