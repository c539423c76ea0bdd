/*
 * Runs the audio cache end to end under Robolectric. A local StreamServer serves a 40000-byte
 * song, row 2 of the launched playlist points at it, and context menu choices on the activity
 * start, cancel, delete or rewind cached items. A recorder collects the cache and downloader
 * broadcasts by their short names. Other tests cover saving, reloading and merging the cache file,
 * a download finishing after a file switch, eviction past capacity, skipping saves when nothing
 * changed, and the foreground count. Each check runs only after host.run().
 */
package com.bratador.barat.pilihan.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of the cache service's actions and broadcasts; the tests append "action.X" or
	 * "broadcast.X".
	 */
	private static final String CACHE = "com.bratador.barat.pilihan.ngono.AudioCache.";
	private static final String DOWNLOADER = "com.bratador.barat.pilihan.ngono.FileDownloader.broadcast.";
	/**
	 * The song body is 40000 zero bytes, and the downloaded file's length is checked against it.
	 */
	private static final byte[] SONG = new byte[40000];

	private ServiceHost host;
	private StreamServer server;
	private Audio617540 activity;
	private AudioCacheService cache;
	private List<String> seen;
	private String song;

	@Before
	public void setUp() throws Exception {
		host = new ServiceHost();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a 3000 ms duration with no preparation delay, so the web song can
		// play without a real decoder.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		server = new StreamServer();
		server.put("/song.mp3", 200, "audio/mpeg", SONG);
		song = server.url("/song.mp3");
		// A cache file under the old name, holding one READY item, is written before launch so
		// that the service has something to merge.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setState("http://old/one.mp3", CacheItem.CacheItemState.READY);
		AudioCacheSaver.save(host.app, "Audio617540_cache.dat", old);
		activity = host.launch(null).get();
		// Row 2 now holds the local server's song, so every choice on row 2 fetches from this
		// server.
		ServiceHost.playlist(activity).items.set(2, new AudioItem(song, "Web song", "", AudioItem.Type.AUDIO));
		cache = host.service(AudioCacheService.class);
		// Recording starts only after the launch; seen lists later broadcasts in arrival order.
		seen = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.ALREADY_IN_CACHE", DOWNLOADER + "CANCELLED");
	}

	@After
	public void tearDown() {
		server.close();
	}


	/** A context menu item of this group, for this row, chosen. */
	private void choose(int group, int row) {
		// The group of the menu item picks the action, and the item id carries the row.
		MenuItem item = new ContextMenuBuilder(activity).add(group, row, 0, "Cache");
		activity.onContextItemSelected(item);
		host.run();
	}

	/** The cache file's text, with JSON's escaped slashes plain. */
	private String saved(String fileName) throws java.io.IOException {
		// JSON output may write '/' as "\/", so the slashes are made plain before contains(song)
		// can match the URL.
		return AudioCacheLoader.read(host.app, fileName).replace("\\/", "/");
	}

	private int activeDownloads() {
		// The count is private and is read by reflection; every test here expects it to return to
		// 0.
		return ReflectionHelpers.getField(cache, "activeDownloadCount");
	}

	@Test
	public void aDownloadFetchesTheFileIntoTheCache() throws Exception {
		List<String> progress = host.record(DOWNLOADER + "PROGRESS");
		// Group 12 on row 2 leads to DOWNLOADING then DOWNLOADED, and the file lands under the
		// cache directory with all 40000 bytes.
		choose(12, 2);
		File file = new File(cache.getFilePath(song));
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen);
		assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
		assertEquals(SONG.length, Files.readAllBytes(file.toPath()).length);
		assertTrue(cache.isCached(song));
		assertFalse(progress.isEmpty());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A second request for a URL already cached adds ALREADY_IN_CACHE as the third broadcast.
		choose(12, 2);
		assertEquals("ALREADY_IN_CACHE", seen.get(2));
	}

	@Test
	public void aDownloadWithAutoplayPlaysTheTrack() {
		// Group 11 downloads in the same way and then plays the song.
		choose(11, 2);
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen);
		assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
		assertEquals(song, host.service(AudioService.class).getCurrentItem().uri);
	}

	@Test
	public void anHtmlReplyOrAnHttpErrorEndsInError() {
		// A 200 reply typed text/html fails just as a 500 does: each gives ERROR, the item stays
		// uncached in ERROR, and the count returns to 0.
		server.put("/song.mp3", 200, "text/html", "<html>Sign in</html>".getBytes());
		choose(12, 2);
		server.put("/song.mp3", 500, "audio/mpeg", new byte[1]);
		choose(12, 2);
		assertEquals(Arrays.asList("ERROR", "ERROR"), seen);
		assertEquals(0, activeDownloads());
		assertEquals(CacheItem.CacheItemState.ERROR, cache.getCacheItem(song).state);
		assertFalse(cache.isCached(song));
	}

	@Test
	public void cancelStopsAQueuedDownload() {
		// The download is requested without host.run(), so it is still queued when group 13
		// cancels it; only CANCELLED is seen and no file is written.
		MenuItem download = new ContextMenuBuilder(activity).add(12, 2, 0, "Download");
		activity.onContextItemSelected(download);
		choose(13, 2);
		assertEquals(Arrays.asList("CANCELLED"), seen);
		assertEquals(0, activeDownloads());
		assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getCacheItem(song).state);
		assertFalse(new File(cache.getFilePath(song)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndUncachesTheItem() {
		choose(12, 2);
		File file = new File(cache.getFilePath(song));
		// Group 19 deletes the file. The DELETE intent with FROM_URI then does the same for a
		// fresh download, giving six broadcasts in order.
		choose(19, 2);
		assertFalse(file.exists());
		assertFalse(cache.isCached(song));

		choose(12, 2);
		host.app.startService(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
				.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", song));
		host.run();
		assertFalse(file.exists());
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED", "DOWNLOADING", "DOWNLOADED", "DELETED"), seen);
	}

	@Test
	public void rewindResetsTheSavedPositionAndTheOtherGroupsControlTheTrack() {
		// A saved position of 5000 is reset to 0 by group 18. The groups on row 0 then drive the
		// player between Playing, Paused and Stopped and seek back to 0.
		cache.setItemIndex(song, 5000);
		choose(18, 2);
		assertEquals(0, cache.getCacheItem(song).index);

		AudioService player = host.service(AudioService.class);
		choose(14, 0);
		assertEquals(AudioService.State.Playing, player.getState());
		choose(16, 0);
		assertEquals(AudioService.State.Paused, player.getState());
		choose(15, 0);
		player.seekTo(2000);
		choose(18, 0);
		assertEquals(0, player.getPosition());
		choose(17, 0);
		assertEquals(AudioService.State.Stopped, player.getState());
	}

	@Test
	public void theCacheIsSavedLoadedAndTheOldFileMergedOnce() throws Exception {
		// On start the service uses audio_cache.dat, has merged the old item, has removed the old
		// file and has marked it as not found.
		assertEquals("audio_cache.dat", cache.currentFileName);
		assertTrue(cache.hasItem("http://old/one.mp3"));
		assertFalse(host.app.getFileStreamPath("Audio617540_cache.dat").exists());
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio617540_cache.dat"));

		choose(12, 2);
		// The write is handed to AudioCacheSaver, which runs in the foreground under its own
		// notification id and stops when done.
		cache.saveCache("audio_cache.dat");
		AudioCacheSaver saver = host.service(AudioCacheSaver.class);
		host.run();
		assertTrue(saved("audio_cache.dat").contains(song));
		assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver).getLastForegroundNotificationId());
		assertTrue(shadowOf(saver).isForegroundStopped());

		// The service starts again: its maps are gone, the file brings them back.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		AudioCacheService again = new AudioCacheService();
		// attachBaseContext is protected, so the new service is given the application context by
		// reflection before onCreate.
		ReflectionHelpers.callInstanceMethod(android.app.Service.class, again, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(android.content.Context.class, host.app));
		again.onCreate();
		// Switching back to the file reloads it, bringing back both the downloaded song and the
		// merged old item.
		again.switchToFile("audio_cache.dat", false);
		host.run();
		assertTrue(again.isCached(song));
		assertTrue(again.hasItem("http://old/one.mp3"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		// The file is switched before the download runs. The finished download is then written
		// into audio_cache.dat by AudioCacheUpdater and is absent from the map now in use.
		cache.downloadFile(song);
		cache.switchToFile("other.dat", false);
		AudioCacheUpdater updater = host.service(AudioCacheUpdater.class);
		host.run();
		assertFalse(cache.hasItem(song));
		String recorded = saved("audio_cache.dat");
		assertTrue(recorded.contains(song) && recorded.contains("DOWNLOADED"));
		assertEquals(R.id.audio_cache_updater_notification, shadowOf(updater).getLastForegroundNotificationId());
		assertTrue(shadowOf(updater).isForegroundStopped());
		assertEquals(0, activeDownloads());
	}

	@Test
	public void theRefreshFollowsTheFilesAndThePlayer() {
		choose(12, 2);
		// Once the file is deleted and the keep flag cleared, tapping row 0 refreshes the states
		// and the song's item falls back to NONE.
		new File(cache.getFilePath(song)).delete();
		cache.setItemKeep(song, false);
		((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.run();
		assertEquals(CacheItem.CacheItemState.NONE, cache.getCacheItem(song).state);

		((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
		host.run();
		assertEquals(CacheItem.CacheItemState.STREAMING, cache.getCacheItem(song).state);
		activity.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(CacheItem.CacheItemState.PAUSED, cache.getCacheItem(song).state);
	}

	@Test
	public void evictionPastTheCapacityDeletesTheEvictedFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2, and the listener records each deleted key with whether its file delete
		// succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		for (String key : new String[]{"http://a/1.mp3", "http://a/2.mp3", "http://a/3.mp3"}) {
			// Each key gets a path and a one-byte file, so adding the third key evicts the first
			// along with its file.
			map.setFilePath(key, map.makeFilePath(key));
			new File(map.getDirectory()).mkdirs();
			Files.write(new File(map.getFilePath(key)).toPath(), new byte[1]);
		}
		assertEquals(Arrays.asList("http://a/1.mp3 true"), deleted);
		assertFalse(new File(map.makeFilePath("http://a/1.mp3")).exists());
		assertTrue(map.hasItem("http://a/3.mp3") && !map.hasItem("http://a/1.mp3"));
	}

	@Test
	public void aSaveIsNeededOnlyAfterAChangeNewerThanTheLastSave() throws InterruptedException {
		Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra("com.bratador.barat.pilihan.ngono.extra.ONLY_IF_CHANGED", true);
		host.app.startService(save);
		host.run();
		// The first conditional save left a file; after deleting it, a save with no change writes
		// nothing.
		assertTrue(host.app.getFileStreamPath("audio_cache.dat").delete());
		host.app.startService(save);
		host.run();
		assertFalse(host.app.getFileStreamPath("audio_cache.dat").exists());
		// The pause keeps the next change's time strictly newer than the last save, so the third
		// save writes the file.
		Thread.sleep(5);
		cache.setItemState(song, CacheItem.CacheItemState.READY);
		host.app.startService(save);
		host.run();
		assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
	}

	@Test
	public void theForegroundCountReturnsToZeroAfterEachEnd() {
		choose(12, 2);
		// Already in the cache: the request ends before a download is handed on.
		choose(12, 2);
		assertEquals(0, activeDownloads());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
