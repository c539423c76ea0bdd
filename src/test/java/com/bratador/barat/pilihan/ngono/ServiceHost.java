package com.bratador.barat.pilihan.ngono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for services, which Robolectric records but does not run: it creates
 * each service, hands bindService the service's binder, delivers every started intent to
 * onStartCommand, lets intent services work on their own threads, and idles the loopers.
 */
final class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	ServiceHost() {
		// Async tasks run at once on the calling thread; their results still go through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bindable(AudioService.class, "com.bratador.barat.pilihan.ngono.audio.action.START",
				"com.bratador.barat.pilihan.ngono.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.bratador.barat.pilihan.ngono.AudioCache.action.START");
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** bindService with one of these actions gets the service's binder. */
	private void bindable(Class<? extends Service> type, String... actions) {
		Service service = service(type);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), service.onBind(intent));
		}
	}

	/** Delivers started intents and idles, until no service has anything left to do. */
	void run() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<IntentService> working = new ArrayList<>();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				Service service = service(type(intent));
				service.onStartCommand(intent, 0, round);
				if (service instanceof IntentService && !working.contains(service)) {
					working.add((IntentService) service);
				}
			}
			if (working.isEmpty()) {
				return;
			}
			for (IntentService service : working) {
				// The worker handles every queued intent, then the service stops itself.
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
				services.remove(service.getClass()).destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> type(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
