package com.bratador.barat.pilihan.ngono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
	/**
	 * There is one controller per service class. An intent service's entry is removed once it has
	 * worked, so the next start creates it afresh, as the system does.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	ServiceHost() {
		// The app's and the support library's singletons would otherwise outlive a test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio617540_PlaylistManager.setCurrentPlaylist(null);
		// Async tasks run at once on the calling thread; their results still go through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The services exist before launch, so the screen's bindService calls find their binders.
		bindable(AudioService.class, "com.bratador.barat.pilihan.ngono.audio.action.START",
				"com.bratador.barat.pilihan.ngono.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.bratador.barat.pilihan.ngono.AudioCache.action.START");
	}

	/** The screen's playlist. */
	static Playlist playlist(Audio617540 activity) {
		return ReflectionHelpers.getField(activity, "playlist");
	}

	/** Starts the screen as the launcher does and lets its services work. */
	ActivityController<Audio617540> launch(Intent intent) {
		ActivityController<Audio617540> controller = Robolectric.buildActivity(Audio617540.class, intent).setup();
		run();
		return controller;
	}

	/**
	 * The local broadcasts among those given that are sent from now on: the action's last word,
	 * then ":" and the status or state they carry, if any.
	 */
	List<String> record(String... actions) {
		final List<String> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// An intent matches only if the filter holds every category the intent carries, so intents
		// with the default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.STATUS");
				if (status == null) {
					status = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.STATE");
				}
				// RINGTONE_SET with no extra is recorded as "RINGTONE_SET"; with STATUS "DONE" it
				// is recorded as "RINGTONE_SET:DONE".
				seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ (status != null ? ":" + status : ""));
			}
		}, filter);
		return seen;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// The service is created only. Started intents reach it through run().
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
			if (controller.get() instanceof IntentService) {
				// The worker waits, as if busy, until run() lets it handle what was queued.
				shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).pause();
			}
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
		// After 50 rounds run returns without failing, even if services keep starting one another.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<IntentService> working = new ArrayList<>();
			boolean delivered = false;
			// Only intents with an explicit component can be delivered; see type().
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
				Service service = service(type(intent));
				// startId is the round number, so intents delivered in one round share it.
				service.onStartCommand(intent, 0, round);
				if (service instanceof IntentService && !working.contains(service)) {
					working.add((IntentService) service);
				}
			}
			// The main looper was idled first, so an empty round means nothing is pending.
			if (!delivered) {
				return;
			}
			for (IntentService service : working) {
				// The worker handles every queued intent, then the service stops itself.
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
				// Destroying here stands in for the service stopping itself; the next start pauses
				// a fresh worker again.
				services.remove(service.getClass()).destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> type(Intent intent) {
		try {
			// An intent without a component makes getComponent() return null, and this throws
			// NullPointerException.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
