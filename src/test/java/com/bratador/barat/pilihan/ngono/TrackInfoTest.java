/*
 * Checks the track info dialog for asset tracks, web tracks and live streams, together with its
 * progress dialog, its return after rotation, the parsing of /7.html statistics and the hiding of
 * empty sections. A local StreamServer supplies the stream and its statistics, and the metadata
 * retriever finds tags by each asset's real file path and offset. The choose helper long-presses a
 * row and picks a context menu item; the ringtone and share tests use it too. trackInfo chooses
 * "Track info", runs the services so the metadata task finishes, then reads the dialog's visible
 * texts.
 */
package com.bratador.barat.pilihan.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private ServiceHost host;
	private ActivityController<Audio617540> controller;
	private StreamServer server;

	@Before
	public void setUp() throws Exception {
		host = new ServiceHost();
		controller = host.launch(null);
		server = new StreamServer();
		// The statistics report this as the song that is playing.
		server.songTitle = "Morning show";
		// The retriever finds an asset's tags by the file its descriptor opens, as a device would.
		DataSource.setFileDescriptorTransform(TrackInfoTest::fileOf);
	}

	/** The file that the descriptor opens, and where in it the data starts. */
	private static String fileOf(FileDescriptor fd, long offset) {
		try {
			int number = ReflectionHelpers.getField(fd, "fd");
			// Resolves the descriptor's number through /proc/self/fd, then appends the offset: a
			// file read from offset 100 gives its path followed by "@100".
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)) + "@" + offset;
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void tearDown() {
		// Closing ends any open stream loop as well as the server.
		server.close();
	}


	/** Long-presses the row and chooses the context menu item with this title. */
	static void choose(Audio617540 activity, int row, String title) {
		// The row is a child index among the views the list has laid out, so only rows on screen
		// can be reached.
		View view = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The view fills the menu as a long press would.
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				// Only the first item with exactly this title is selected.
				activity.onContextItemSelected(item);
				return;
			}
		}
		// RingtoneTest catches this to show that an item is absent.
		throw new AssertionError("No context menu item " + title);
	}

	/** The info dialog's visible texts, one a line. */
	private String trackInfo(int row) {
		choose(controller.get(), row, "Track info");
		host.run();
		return shownTexts();
	}

	private static String shownTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		// Fixed order, so the expected strings list title, artist, album, year, statistics and
		// description.
		for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			// A visible but empty view still adds an empty line; trim only removes the outer ones.
			if (view.getVisibility() == View.VISIBLE) {
				text.append(view.getText()).append('\n');
			}
		}
		return text.toString().trim();
	}

	private void streamAt(String url) {
		// Row 4 becomes a stream whose description is "A live stream.".
		ServiceHost.playlist(controller.get()).items.set(4, new AudioItem(url, "Live radio", "A live stream.", AudioItem.Type.STREAM));
	}

	@Test
	public void anAssetTracksTagsComeFromItsFile() throws IOException {
		String file;
		try (AssetFileDescriptor asset = host.app.getAssets().openFd("tone_a.wav")) {
			// The same key that fileOf will give the retriever when the screen opens the asset.
			file = fileOf(asset.getFileDescriptor(), asset.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning fork");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		// No album was set, so its line is hidden.
		assertEquals("Concert A\nTuning fork\n2026\nA short sine tone at 440 Hz.", trackInfo(0));

		ServiceHost.playlist(controller.get()).items.set(0, new AudioItem("missing.wav", "Lost tone", "Gone.", AudioItem.Type.AUDIO));
		// When the file can't be read, the item's own title and description are shown.
		assertEquals("Lost tone\nGone.", trackInfo(0));
	}

	@Test
	public void aWebTracksTagsComeFromItsUrlAndAnEmptyTitleFallsBack() {
		String url = server.url("/song.mp3");
		ServiceHost.playlist(controller.get()).items.set(2, new AudioItem(url, "Web song", "", AudioItem.Type.AUDIO));
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
		// An empty title tag falls back to the item's title, while the album comes from the tags.
		assertEquals("Web song\nWeb album", trackInfo(2));
	}

	@Test
	public void aLiveStreamShowsItsServersStatistics() throws Exception {
		streamAt(server.url("/live"));
		try (InputStream listener = new URL(server.url("/live")).openStream()) {
			// Reading one byte makes the server count this connection, so listeners, unique
			// listeners and peak are all 1 while the dialog loads.
			listener.read();
			assertEquals("Live radio\n\nMorning show\nStream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
					+ "Maximum listeners: 32\nBitrate: 128 kbps\nA live stream.", trackInfo(4));
		}
	}

	@Test
	public void aBadReplyOrErrorStatusIsRememberedButAnUnreachableServerIsFetchedAgain() {
		// Each case has its own path, so a url remembered as bad in one case never matches the
		// next; "0" marks a url on a port the test server does not listen on.
		String[][] cases = {{"/a/live", "200"}, {"/b/live", "500"}, {"/c/live", "0"}};
		for (String[] bad : cases) {
			// "Off air" is not seven comma-separated fields, so with status 200 it is a bad reply,
			// and with 500 it is an error status.
			server.put("/7.html", Integer.parseInt(bad[1]), "text/html", "Off air".getBytes(StandardCharsets.UTF_8));
			String url = bad[1].equals("0") ? "http://127.0.0.1:9/live" : server.url(bad[0]);
			streamAt(url);
			int before = server.requests.get();
			assertEquals("Live radio\nA live stream.", trackInfo(4));
			// Only a server that answered is remembered as bad.
			assertEquals(!bad[1].equals("0"), url.equals(controller.get().lastBadHtml));
			if (!bad[1].equals("0")) {
				trackInfo(4);
				// The second look is served from memory: two dialogs, but only 1 request.
				assertEquals(1, server.requests.get() - before);
			}
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() {
		// The task waits in its executor, as if still reading, while the user cancels.
		List<Runnable> waiting = new ArrayList<>();
		// Runnables are collected instead of run, so the task has not started when the user
		// cancels.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		choose(controller.get(), 0, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.run();
		// Runs the task's work after the cancel, then delivers what it posts.
		waiting.forEach(Runnable::run);
		host.run();
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertTrue(!progress.isShowing());
		// After the cancel, no result dialog replaced the progress dialog, and the screen dropped
		// the task.
		assertNull(controller.get().metadataTask);
	}

	@Test
	public void theInfoDialogComesBackAfterRotation() {
		// 400 repeats of "words " give 2400 characters, far taller than the 40-pixel view, so the
		// text can scroll to 100.
		ServiceHost.playlist(controller.get()).items.set(1, new AudioItem("missing.wav", "Long", new String(new char[400]).replace("\0", "words "),
				AudioItem.Type.AUDIO));
		String shown = trackInfo(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ScrollView clamps scrolling to its laid-out content, so without a layout pass the offset
		// would stay 0.
		layOut(dialog).scrollTo(0, 100);

		// Rotation: the system saves the screen's state and builds it anew from it.
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		// Follows the system's order: create and restore from the saved state, then resume.
		controller = Robolectric.buildActivity(Audio617540.class).create(state).start()
				.restoreInstanceState(state).postCreate(state).resume().visible();
		host.run();
		// Robolectric keeps no managed dialogs: the system's part is to show again the one that showed.
		controller.get().showDialog(2);
		host.run();

		assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(shown, shownTexts());
		// The restored screen kept the scroll position from before rotation.
		assertEquals(100, controller.get().trackInfoScrollY);
	}

	/** The window's layout pass, which Robolectric leaves out for dialogs. */
	private static View layOut(Dialog dialog) {
		View scroll = dialog.findViewById(R.id.scrollview);
		// An exact 400 by 40 size, so the long description overflows vertically.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 400, 40);
		return scroll;
	}

	@Test
	public void sevenHtmlIsReadInItsFieldOrder() {
		StreamMetadata metadata = ShoutcastInfoTask.parse("<html><body>3,1,9,50,2,64,Song, with comma</body></html>");
		// Fields in order: current, status, peak, maximum, unique, bitrate, then everything after
		// the sixth comma as the title, commas included.
		assertEquals("3 1 9 50 2 64 Song, with comma", metadata.currentListeners + " " + metadata.status + " "
				+ metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
				+ metadata.bitrate + " " + metadata.getSongTitle());
		// Fewer than seven fields and a non-number field both give null.
		assertNull(ShoutcastInfoTask.parse("<html><body>3,1,9,50,2</body></html>"));
		assertNull(ShoutcastInfoTask.parse("<html><body>3,1,many,50,2,64,Song</body></html>"));
	}

	@Test
	public void emptySectionsAreHidden() {
		ServiceHost.playlist(controller.get()).items.set(0, new AudioItem("missing.wav", "", "", AudioItem.Type.AUDIO));
		// An empty title shows "Untitled track".
		assertEquals("Untitled track", trackInfo(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.shoutcast_heading, R.id.description_line}) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
	}
}
