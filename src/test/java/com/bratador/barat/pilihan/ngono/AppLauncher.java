package com.bratador.barat.pilihan.ngono;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host, as a launcher would, and prints what the screen
 * shows. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() {
		ServiceHost host = new ServiceHost();
		ActivityController<Audio617540> controller = host.launch(null);
		System.out.println(screen(controller.get()));
		// Closing the screen queues its save, and host.run() lets that service work finish.
		controller.pause().stop().destroy();
		host.run();
	}

	/** The toolbar title, one line per track row ("*" marks the current one), the player line. */
	static String screen(Audio617540 activity) {
		StringBuilder text = new StringBuilder("[" + activity.getSupportActionBar().getTitle() + "]\n");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only rows the RecyclerView has laid out are listed; rows scrolled away have no child
			// view.
			text.append(row.isActivated() ? " * " : "   ")
					.append(((TextView) row.findViewById(R.id.track_row_title)).getText()).append('\n');
		}
		// A visible pause button is read as playing; otherwise the line shows [Play].
		boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
		return text.append(text(activity, R.id.track_title)).append(" | ")
				.append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
				.append(playing ? " | [Pause]" : " | [Play]").toString();
	}

	private static CharSequence text(Audio617540 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
