/*
 * Checks how the playlist manager loads, expands, saves and cancels the playlist kept in
 * Audio617540_playlist.json by recording its broadcasts across launches and restarts of the
 * activity. A first start finds no file, expands the resource arrays and saves. A launch within a
 * day loads the file with the modes from preferences. A file more than a day old, dated in the
 * future or unparsable is expanded again. Direct service intents cover cancelling and expanding
 * with no pending playlist.
 */
package com.bratador.barat.pilihan.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefixes for broadcast names, action names and extra keys, which the tests complete with a
	 * suffix.
	 */
	static final String BROADCAST = "com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.";
	static final String ACTION = "com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.action.";
	static final String EXTRA = "com.bratador.barat.pilihan.ngono.PlaylistManager.extra.";

	private ServiceHost host;
	private List<String> seen;

	@Before
	public void setUp() {
		host = new ServiceHost();
		seen = host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
				BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
	}

	private File saved() {
		return host.app.getFileStreamPath("Audio617540_playlist.json");
	}

	private void shiftSavedTime(long millis) {
		try {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
			// Shifts only the saved timestamp by the given millis and rewrites the JSON; any
			// failure becomes an assertion error.
			Files.write(saved().toPath(), json.put("timestamp", json.getLong("timestamp") + millis).toString().getBytes());
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}
	}


	/** Closes the screen, changes the saved playlist as given, and starts the screen again. */
	private ActivityController<Audio617540> relaunch(ActivityController<Audio617540> first, Runnable change) {
		first.pause().stop().destroy();
		host.run();
		change.run();
		// The record is cleared after the change, so only the new launch's broadcasts are checked.
		seen.clear();
		return host.launch(null);
	}

	@Test
	public void firstStartExpandsTheResourceArraysAndSavesThem() {
		Audio617540 activity = host.launch(null).get();

		// A not-loaded broadcast carries its reason after a colon; here NOT_FOUND, since no file
		// exists yet.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		assertEquals("[Audio Playlist]\n   Tone A\n   High chime\n   chime_low.wav\n   Tone C\n   Live radio\n"
				+ "no track | 0:00 / 0:00 | [Play]", AppLauncher.screen(activity));
		assertTrue(saved().exists());
	}

	@Test
	public void startWithinADayLoadsTheSavedPlaylistWithTheSavedModes() {
		ActivityController<Audio617540> first = host.launch(null);
		// The modes are written to the activity's preferences, and the reloaded playlist comes
		// back with them.
		host.app.getSharedPreferences("com.bratador.barat.pilihan.ngono.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();

		Playlist loaded = ServiceHost.playlist(relaunch(first, () -> { }).get());

		assertEquals("PLAYLIST_LOADED", seen.get(0));
		assertEquals(5, loaded.size());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void aPlaylistOlderThanADayOrFromTheFutureIsExpandedAgain() {
		ActivityController<Audio617540> controller = host.launch(null);
		// Both two days in the past and one hour in the future count as STALE.
		for (long shift : new long[]{-2 * 86400000L, 3600000L}) {
			controller = relaunch(controller, () -> shiftSavedTime(shift));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		}
	}

	@Test
	public void stopSavesAndRestartReloadsOrExpandsAgain() {
		ActivityController<Audio617540> controller = host.launch(null);
		seen.clear();
		// A stop saves. A restart then loads and saves again.
		controller.pause().stop();
		host.run();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), seen);

		controller.restart().resume();
		host.run();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);

		controller.pause().stop();
		host.run();
		// With STATUS set to EXPANDED in the manager's preferences, the next restart expands
		// instead of loading.
		host.app.getSharedPreferences("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDED").commit();
		seen.clear();
		controller.restart().resume();
		host.run();
		assertEquals("PLAYLIST_EXPANDED", seen.get(0));
	}

	@Test
	public void refreshShowsProgressUntilTheExpandedPlaylistReplacesTheList() {
		Audio617540 activity = host.launch(null).get();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		Playlist before = ServiceHost.playlist(activity);
		seen.clear();

		// The refresh item's action view expands at once and collapses when the expansion ends; a
		// new five-item Playlist object replaces the old one.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		host.run();

		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		assertTrue(ServiceHost.playlist(activity) != before);
		assertEquals(5, ServiceHost.playlist(activity).size());
	}

	@Test
	public void cancelStopsALoadOrAnExpansion() {
		for (String action : new String[]{"LOAD", "EXPAND"}) {
			// Each round sets an empty pending playlist and sends the work and a CANCEL before
			// running either, so the status ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
			Audio617540_PlaylistManager.setCurrentPlaylist(new Playlist());
			Intent work = new Intent(ACTION + action, null, host.app, Audio617540_PlaylistManager.class);
			work.putExtra(EXTRA + "FILENAME", "Audio617540_playlist.json");
			host.app.startService(work);
			host.app.startService(new Intent(ACTION + "CANCEL", null, host.app, Audio617540_PlaylistManager.class));
			host.run();
			assertEquals("CANCELLED_" + action + "ING", Audio617540_PlaylistManager.readStatus(host.app).name());
		}
	}

	@Test
	public void anUnreadableSavedPlaylistIsAnErrorAndExpandedAgain() {
		relaunch(host.launch(null), () -> {
			try {
				// Content that cannot parse as JSON gives ERROR_LOADING and a fresh expansion.
				Files.write(saved().toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
			}
			catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		// The next launch finds the re-saved playlist with five items.
		assertEquals(5, ServiceHost.playlist(host.launch(null).get()).size());
	}

	@Test
	public void anUnreadableLinkLeavesItsEntriesOut() {
		new Playlist.Builder(host.app);
		// The missing link adds nothing and chimes.m3u adds two entries, so the result has three
		// items with High chime at index 1.
		Playlist expanded = new Playlist.PlaylistExpander("id", null).expand(
				new String[]{"tone_a.wav", "missing.m3u", "chimes.m3u"}, new String[]{"A", "B", "C"},
				new String[]{"", "", ""}, new String[]{"audio", "playlist", "playlist"}).toPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("High chime", expanded.getItem(1).title);
	}

	@Test
	public void anExpansionWithNoPendingPlaylistIsAnError() {
		// With no pending playlist, EXPAND sets ERROR_EXPANDING and broadcasts ERROR with that
		// reason.
		Audio617540_PlaylistManager.setCurrentPlaylist(null);
		host.app.startService(new Intent(ACTION + "EXPAND", null, host.app, Audio617540_PlaylistManager.class));
		host.run();
		assertEquals(PlaylistState.ERROR_EXPANDING, Audio617540_PlaylistManager.readStatus(host.app));
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), seen);
	}
}
