/*
 * Checks the text a share sends, for a track's context menu item and for the toolbar's share
 * action, as well as the toast for going to the current track and the checked items in the shuffle
 * and repeat submenus. Each test launches the screen through ServiceHost, with the media player
 * reporting 3000 ms for any source so that playback can start. Shared text is read from the next
 * started ACTION_SEND intent.
 */
package com.bratador.barat.pilihan.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private ServiceHost host;
	private Audio617540 activity;

	@Before
	public void setUp() {
		host = new ServiceHost();
		// MediaInfo takes a duration of 3000 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		activity = host.launch(null).get();
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private String shared() {
		// Each call takes the next started activity, so consecutive shares are read in order.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}


	@Test
	public void sharingATrackDescribesIt() {
		AudioItem item = new AudioItem("http://example.org/a.mp3", "Song", "", AudioItem.Type.AUDIO);
		item.artist = "Band";
		item.year = "1999";
		ServiceHost.playlist(activity).items.set(1, item);
		// An empty title makes the share fall back to the url.
		ServiceHost.playlist(activity).items.set(3, new AudioItem("http://example.org/b.mp3", "", "", AudioItem.Type.AUDIO));
		TrackInfoTest.choose(activity, 0, "Share");
		// Row 0's asset track gives only its title, with no location.
		assertEquals("Listening to Tone A", shared());
		TrackInfoTest.choose(activity, 1, "Share");
		// Artist and year go in brackets after the title, and the url follows.
		assertEquals("Listening to Song (Band, 1999) http://example.org/a.mp3", shared());
		TrackInfoTest.choose(activity, 3, "Share");
		assertEquals("Listening to http://example.org/b.mp3", shared());
	}

	@Test
	public void theShareActionSharesWhatPlaysElseTheCurrentTrackElseTheTitle() {
		menu().performIdentifierAction(R.id.share, 0);
		// With no current track, the screen's title is shared.
		assertEquals("Listening to Audio Playlist", shared());
		ServiceHost.playlist(activity).setCurrentIndex(3);
		ServiceHost.playlist(activity).getCurrentItem().artist = "Band";
		menu().performIdentifierAction(R.id.share, 0);
		// The current track's artist set here appears in brackets.
		assertEquals("Listening to Tone C (Band)", shared());
		activity.findViewById(R.id.play).performClick();
		host.run();
		menu().performIdentifierAction(R.id.share, 0);
		// Once playing, the text comes from what plays, which shows no artist.
		assertEquals("Listening to Tone C", shared());
	}

	@Test
	public void goToCurrentTrackTellsOfIt() {
		menu().performIdentifierAction(R.id.goto_current_track, 0);
		// Nothing has played since launch.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theModeSubmenusShowTheCurrentModeChecked() {
		menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu().performIdentifierAction(R.id.repeat_mode_single, 0);
		// The menu is rebuilt so that its checks show the modes just chosen.
		activity.invalidateOptionsMenu();
		host.run();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		menu().performIdentifierAction(R.id.repeat_mode_all, 0);
		activity.invalidateOptionsMenu();
		host.run();
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}
}
