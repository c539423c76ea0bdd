/*
 * Plays one playlist's tracks through a single MediaPlayer, created the first time one is needed.
 * Start commands carry play, pause, stop, previous and next actions. playCurrent resets the
 * player, points it at an asset or a uri and prepares it asynchronously, and onPrepared then
 * starts playback. Each state change is copied into the playlist's playerState and broadcast
 * locally, as are track changes, now-playing text, seeks and errors. A static reference to the
 * live instance lets a playlist loaded elsewhere be handed over on the main thread.
 */
package com.bratador.barat.pilihan.ngono;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to it (ServiceBinder) and send
 * it the actions below; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_BASE = "com.bratador.barat.pilihan.ngono.audio.action.";
	private static final String BROADCAST_BASE = "com.bratador.barat.pilihan.ngono.broadcast.";
	private static final String EXTRA_BASE = "com.bratador.barat.pilihan.ngono.extra.";

	/** The running service, for the playlist manager's hand-over. */
	private static volatile AudioService running;

	/** Where the next prepared track starts, in milliseconds. */
	int startPosition;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcaster;

	/**
	 * Hands a loaded playlist to a running service that holds none, or that holds the same one
	 * while stopped. Called on the manager's worker thread; the service takes it on the main one.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posting to the main looper makes the check and setPlaylist run on the main thread,
		// alongside the service's other calls.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The volatile field is read once, so both checks and the call act on the same
				// instance.
				AudioService service = running;
				// A playing or paused service keeps its playlist even when the same one is
				// reloaded, and a different playlist never replaces one that is held.
				if (service != null && loaded != null && (service.playlist == null
						|| (service.playlist.isSameAs(loaded) && service.state == State.Stopped))) {
					service.setPlaylist(loaded);
				}
			}
		});
	}

	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		// The reference is cleared only if no newer instance has taken it.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
			// Resumes rather than restarts when paused and either no index is given or the index
			// is the current one and still points at the loaded track. For example, paused on
			// index 2, PLAY with TRACK_INDEX 2 resumes, while TRACK_INDEX 3 starts track 3.
			if (state == State.Paused && (index == -1 || (playlist != null && playlist.isCurrentIndex(index)
					&& AudioItem.areSame(currentItem, playlist.getCurrentItem())))) {
				player.start();
				setState(State.Playing);
			}
			else if (playlist != null) {
				// An out-of-range index keeps the current track; when none is chosen yet (-1),
				// moveNext picks one.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
				else if (playlist.getCurrentIndex() == -1) {
					playlist.moveNext(Playlist.MoveReason.MANUAL);
				}
				playCurrent();
			}
		}
		else if (getPauseAction().equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPreviousAction().equals(action)) {
			// PREVIOUS does nothing when the playlist cannot move back, whereas NEXT stops
			// playback when it cannot move on.
			if (playlist != null && playlist.movePrevious()) {
				playCurrent();
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null) {
				if (playlist.moveNext(Playlist.MoveReason.MANUAL)) {
					playCurrent();
				}
				else {
					stop();
				}
			}
		}
		// The system does not restart this service after killing it unless intents are still
		// pending.
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return ACTION_BASE + "PLAY";
	}

	String getPauseAction() {
		return ACTION_BASE + "PAUSE";
	}

	String getStopAction() {
		return ACTION_BASE + "STOP";
	}

	String getPreviousAction() {
		return ACTION_BASE + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION_BASE + "NEXT";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The playlist's repeat mode replaces the service's own; a null playlist keeps the old
			// mode.
			repeatMode = playlist.repeatMode;
		}
	}

	/** Makes sure there is a player; every caller starts playback itself (autoStart false). */
	void initPlayer(boolean autoStart) {
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
	}

	State getState() {
		return state;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	boolean isPlaying() {
		return state == State.Playing;
	}

	boolean isPaused() {
		return state == State.Paused;
	}

	boolean isStopped() {
		return state == State.Stopped;
	}

	/** Prepared: playing or paused. */
	boolean isReady() {
		return state == State.Playing || state == State.Paused;
	}

	boolean isStreaming() {
		return currentItem != null && (currentItem.isWebUri() || currentItem.type.isLiveStream());
	}

	/** -1 when no track is prepared. */
	int getPosition() {
		return isReady() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isReady() ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if (isReady()) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_BASE + "POSITION_CHANGED");
			intent.putExtra(EXTRA_BASE + "SEEK_POSITION", position);
			send(intent);
		}
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			// The mode is kept in both places, so getRepeatMode still answers when there is no
			// playlist.
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Prepares the playlist's current track; assets are opened from the playlist's folder. */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		initPlayer(false);
		// reset returns a used player to idle, which setDataSource requires.
		player.reset();
		currentItem = item;
		// An untitled track shows its uri instead.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		Intent changed = new Intent(BROADCAST_BASE + "TRACK_CHANGED");
		// TRACK_CHANGED goes out before the source is opened, so clients hear of the change even
		// if opening fails.
		changed.putExtra(EXTRA_BASE + "TRACK_INDEX", playlist.getCurrentIndex());
		send(changed);
		try {
			if (item.isAsset()) {
				// For example, folder "songs" and uri "a.mp3" open the asset "songs/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				fd.close();
			}
			else {
				player.setDataSource(this, Uri.parse(item.uri));
			}
			setState(State.Preparing);
			sendNowPlayingText();
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void stop() {
		// Skipped when already stopped, as after fail has reset the player.
		if (player != null && state != State.Stopped) {
			player.stop();
		}
		nowPlayingText = "";
		setState(State.Stopped);
		sendNowPlayingText();
	}

	private void fail(String message) {
		if (player != null) {
			player.reset();
		}
		setState(State.Stopped);
		Intent intent = new Intent(BROADCAST_BASE + "ERROR");
		intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_BASE + "STATE_CHANGED");
		intent.putExtra(EXTRA_BASE + "STATE", newState.name());
		intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", 0);
		send(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", nowPlayingText);
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// A pending start position is used once, then cleared so the next track starts at zero.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
			startPosition = 0;
		}
		mediaPlayer.start();
		setState(State.Playing);
	}

	/** ONE_TRACK plays the track again, ALL_TRACKS wraps after the last, OFF stops there. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.moveNext(Playlist.MoveReason.COMPLETED)) {
			// playCurrent prepares the track again even when moveNext stays on the same index.
			playCurrent();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getString(R.string.error_playing_track, what, extra));
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}
}
