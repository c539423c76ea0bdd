/*
 * Plays the launched playlist through AudioService, with every track reporting a three-second
 * duration. The screen is read through AppLauncher.screen, whose last line gives the title, the
 * elapsed and total time, and whether Pause or Play shows. Helpers tap a row, click a view, run a
 * toolbar item or advance the main looper's clock, each followed by host.run(). The tests cover
 * the controls, seeking, the paused blink, the autoplay extra, shuffle and repeat with their saved
 * preferences and colours, failure text, and the Playlist rules for moving at either end.
 */
package com.bratador.barat.pilihan.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private ServiceHost host;
	private Audio617540 activity;

	@Before
	public void setUp() {
		host = new ServiceHost();
		// Every track lasts three seconds, as the device's decoder would find.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		activity = host.launch(null).get();
	}

	private void tap(int row) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.run();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		host.run();
	}

	private String playerLine() {
		String screen = AppLauncher.screen(activity);
		// The player line is everything after the last newline of the screen text.
		return screen.substring(screen.lastIndexOf('\n') + 1);
	}


	private void idle(long millis) {
		// idleFor advances the main looper's clock so that timed updates run; 1100 ms after the
		// start the time reads 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private int color(int id) {
		// Reads the colour of the view's PorterDuff filter; the tests compare it with the play
		// button's colour to tell a lit indicator from a dim one.
		return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
	}

	@Test
	public void tappingATrackPlaysIt() {
		tap(0);
		// " * " marks the activated row, here row 0, Tone A.
		assertEquals("[Audio Playlist]\n * Tone A\n   High chime\n   chime_low.wav\n   Tone C\n   Live radio\n"
				+ "Tone A | 0:00 / 0:03 | [Pause]", AppLauncher.screen(activity));
		// The SeekBar maximum equals the 3000 ms duration.
		assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

		idle(1100);
		assertEquals("Tone A | 0:01 / 0:03 | [Pause]", playerLine());
	}

	@Test
	public void theControlsPauseResumeMoveAndStop() {
		tap(0);
		click(R.id.pause);
		assertEquals("Tone A | 0:00 / 0:03 | [Play]", playerLine());
		click(R.id.play);
		assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
		click(R.id.next);
		assertEquals("High chime | 0:00 / 0:03 | [Pause]", playerLine());
		click(R.id.prev);
		assertEquals("Tone A | 0:00 / 0:03 | [Pause]", playerLine());
		menu(R.id.stop);
		// After a stop the title reads "no track", while the total still shows 0:03.
		assertEquals("no track | 0:00 / 0:03 | [Play]", playerLine());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 2000 ms; the position and the
		// shown time (0:02) follow it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.run();
		assertEquals(2000, host.service(AudioService.class).getPosition());
		assertEquals("Tone A | 0:02 / 0:03 | [Pause]", playerLine());
	}

	@Test
	public void whilePausedTheTimeBlinks() {
		tap(0);
		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// While paused, the time hides by 550 ms and shows again 500 ms later; once play resumes
		// it stays visible.
		idle(550);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		click(R.id.play);
		idle(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void theLaunchingIntentPlaysTheAutoPlayTrack() {
		// The AutoPlayTrack extra 3 starts the fourth row, Tone C.
		activity = host.launch(new Intent(host.app, Audio617540.class).putExtra("AutoPlayTrack", 3)).get();
		assertEquals("Tone C | 0:00 / 0:03 | [Pause]", playerLine());
	}

	@Test
	public void shuffleAndRepeatAreSavedShownAndToldOf() {
		// The play button shows the lit colour; shuffle starts dim.
		int bright = color(R.id.play);
		assertTrue(color(R.id.indicator_shuffle) != bright);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(bright, color(R.id.indicator_shuffle));
		List<String> toasts = new ArrayList<>();
		// Three taps cycle the repeat mode through the current track (lit), all tracks (lit) and
		// off (dim); each entry joins the toast with the lit flag.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			toasts.add(ShadowToast.getTextOfLatestToast() + (color(R.id.indicator_repeat) == bright));
		}
		assertEquals(Arrays.asList("Repeating the current tracktrue", "Repeating all trackstrue", "Repeat is offfalse"),
				toasts);
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.bratador.barat.pilihan.ngono.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

		// A new launch restores both modes from the saved preferences and lights both indicators.
		activity = host.launch(null).get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, ServiceHost.playlist(activity).shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ServiceHost.playlist(activity).repeatMode);
		assertEquals(bright, color(R.id.indicator_shuffle));
		assertEquals(bright, color(R.id.indicator_repeat));
	}

	@Test
	public void nextAndTrackEndsFollowTheShuffleOrder() {
		menu(R.id.shuffle_mode_on);
		// With the fixed order 3, 0, 4, 1, 2, next from index 0 goes to 4, and the track's end
		// after 3100 ms goes on to 1.
		ServiceHost.playlist(activity).shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 4, 1, 2));
		tap(0);
		click(R.id.next);
		assertEquals(4, ServiceHost.playlist(activity).getCurrentIndex());
		idle(3100);
		assertEquals(1, ServiceHost.playlist(activity).getCurrentIndex());
		assertEquals("High chime | 0:00 / 0:03 | [Pause]", playerLine());
	}

	@Test
	public void aTrackEndFollowsTheRepeatMode() {
		menu(R.id.repeat_mode_single);
		// Single repeat replays Live radio; under all tracks the end of the last row wraps to Tone
		// A; with repeat off, ending the last row stops on "no track".
		tap(4);
		idle(3100);
		assertEquals("Live radio | 0:00 / 0:03 | [Pause]", playerLine());
		menu(R.id.repeat_mode_all);
		idle(3000);
		assertEquals("Tone A | 0:00 / 0:03 | [Pause]", playerLine());
		menu(R.id.repeat_mode_off);
		tap(4);
		idle(3100);
		assertEquals("no track | 0:00 / 0:03 | [Play]", playerLine());
	}

	@Test
	public void aTrackThatFailsToPlayShowsItsError() {
		// The source's exception message replaces the title, and the total shows 0:00.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/live"),
				new IOException("Stream not found"));
		tap(4);
		assertEquals("Stream not found | 0:00 / 0:00 | [Play]", playerLine());
	}

	@Test
	public void theShuffleOrderIsAPermutationThatAServicePlaylistOfTheSameSizeReuses() {
		// A service playlist with the same id and items takes on the same shuffle order, a
		// permutation of 0 to 4; after one item is removed, turning shuffle off and on gives an
		// order of size 4.
		AudioService service = host.service(AudioService.class);
		Playlist other = new Playlist();
		other.id = ServiceHost.playlist(activity).id;
		other.items = new ArrayList<>(ServiceHost.playlist(activity).items);
		service.setPlaylist(other);
		click(R.id.indicator_shuffle);
		List<Integer> order = new ArrayList<>(ServiceHost.playlist(activity).shuffleOrder);
		assertEquals(order, other.shuffleOrder);
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);

		other.items.remove(0);
		click(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals(4, other.shuffleOrder.size());
	}

	@Test
	public void theRepeatModesRuleBothEnds() {
		Playlist list = ServiceHost.playlist(activity);
		// With repeat off, moving past either end fails and the index stays; ALL_TRACKS wraps both
		// ways; ONE_TRACK repeats on COMPLETED but moves on for MANUAL.
		list.setCurrentIndex(4);
		assertFalse(list.moveNext(Playlist.MoveReason.COMPLETED));
		list.setCurrentIndex(0);
		assertFalse(list.movePrevious());
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.movePrevious());
		assertEquals(4, list.getCurrentIndex());
		assertTrue(list.moveNext(Playlist.MoveReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.moveNext(Playlist.MoveReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveNext(Playlist.MoveReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void anotherPlaylistPlayingLeavesThisScreenIdleAndMovesOnlyItsRow() {
		// While the service plays a playlist with another id, next moves only this screen's marked
		// row to Tone A, the service keeps Playing, and this player line stays idle.
		Playlist other = new Playlist();
		other.id = "Other/playlist_0";
		other.items = new ArrayList<>(ServiceHost.playlist(activity).items);
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(other);
		host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.bratador.barat.pilihan.ngono.extra.TRACK_INDEX", 2));
		host.run();
		click(R.id.next);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("[Audio Playlist]\n * Tone A\n   High chime\n   chime_low.wav\n   Tone C\n   Live radio\n"
				+ "no track | 0:00 / 0:00 | [Play]", AppLauncher.screen(activity));
	}
}
