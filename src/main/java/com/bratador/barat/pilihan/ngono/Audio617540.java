/*
 * Shows one playlist as a track list with a player bar, and drives playback through a bound
 * AudioService and file caching through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by Audio617540_PlaylistManager,
 * which answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds, unregisters and
 * drops cached views, so the two must stay paired. Whether an event or button applies to this
 * screen is decided by isPlayingThisPlaylist, which compares the activity's playlist with the
 * service's. Shuffle and repeat modes are stored in shared preferences and override what a loaded
 * playlist carries.
 */
package com.bratador.barat.pilihan.ngono;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles the player bar buttons itself and also serves as the track list's click and context-menu
 * listener; refreshList passes this instance to TrackListAdapter in both roles.
 */
public class Audio617540 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
		TrackListAdapter.OnTrackContextMenuListener {

	private static boolean debugMode = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	/**
	 * Dialog ids for showDialog: the progress dialog is shown first, onPrepareDialog starts the
	 * tag or stream fetch for it, and the fetch result replaces it with the info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private int toolbarColor;
	private String statusText;
	/**
	 * Set only when the player connection arrives and cleared in onDestroy; binding is
	 * asynchronous, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set when the cache connection arrives; CacheRefreshTask and the download, cancel and delete
	 * menu actions use it directly, and fall back to starting the cache service by intent when it
	 * is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The latest cache refresh; refreshCacheStates cancels the previous one so only the newest run
	 * can redraw the list.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Inflated anew in onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
	 * onSaveInstanceState; null when no info dialog has been built.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows; they are filled by setTrackInfo or the
	 * tag listener, read by onPrepareDialog and saved in onSaveInstanceState so a recreated
	 * activity can rebuild the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is waiting. It is
	 * parcelled into the saved state, and a non-null value there makes onCreate treat track info
	 * as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch, cancelled with interruption when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * isNewTrackHtml treats a URI equal to this value as not new, so a live stream with that URI
	 * gets empty metadata instead of a new stream info fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager; it gates saving in onStop and the
	 * status check in onRestart, and survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start playing from the first track once both playlist and service are ready;
	 * onCreate resets it to false, and whichever of onServiceConnected or refreshList acts first
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action; null until the options menu exists or when that menu has no refresh
	 * entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh progress should start once refreshMenuItem exists, not that it is showing;
	 * see showRefreshProgress.
	 */
	private boolean progressActive;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be shown; cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may be the same object as the service's playlist after
	 * onServiceConnected adopts it, or a separate copy after a load or expansion.
	 */
	private Playlist playlist;
	private CacheConnectionTask cacheConnectionTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index of this class in the activity_000_classes array, found in onCreate; used to build the
	 * default share text and left at -1 when no entry matches.
	 */
	int activityIndex = -1;
	/**
	 * Action code 1, 2 or 3 (ringtone, notification, alarm) and track index kept across the
	 * settings screen and the permission prompt; -1 in both means no action is waiting.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick successive mode changes replace its text rather than
	 * queue several toasts.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colours until updateControlColors, run from onCreate, replaces them; the
	 * indicators use primaryColor for an active mode and accentColor for an inactive one.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/** Flag indicating whether we have called bind on the service. */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop unbinds; stops onStart from binding a second
	 * time while the connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the context-menu entries and the share action; both the menu builder
	 * and the selection handler check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Which visibility the next blink step sets on the current time view.
	 */
	private boolean statusBlinkOn = false;
	/**
	 * Created with the activity on the main thread; background callbacks post through it to touch
	 * views and dialogs.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
	 * whichever of onServiceConnected or refreshList runs with both playlist and service present.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object; the result is checked for null
			// before any playlist work below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the bar first so it reflects whatever the service is doing, even if the
			// playlists end up not matching.
			updatePlayerUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startStatusBlink();
			}

			// Before playback can start we need to update the service playlist,
			// or initialize it if it has not been set up yet
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service that already holds a non-empty matching playlist keeps it, and the
				// activity adopts the service's instance so both share one object; a non-matching
				// playlist is left alone, so playback of another playlist is not disturbed.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						// Set the first item in the playlist as the current item
						audioService.startPosition = 0;
						// Initialize the player without automatically starting playback
						audioService.initPlayer(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no active playlist, pass it the updated playlist
					audioService.setPlaylist(playlist);
					// initPlayer(false) prepares the player on the first item without starting
					// playback; playback starts only through the auto-play branches below.
					audioService.startPosition = 0;
					audioService.initPlayer(false);
				}

				// An explicit track from the launching intent takes precedence over the generic
				// request to play from the first track.
				if (pendingAutoPlayTrack >= 0) {
					// Start playback from the selected position
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Start playback from the first available position
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs after the playlist sync because the mode getters fall back to the playlist and
			// the service when nothing is stored.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Switch the cache service over to the shared cache file
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				// When the service holds a map for another file, that file is saved and its map
				// unregistered before switching; switchToFile gets true only when a map exists but
				// no file name is current.
				if (audioCacheService.cacheMap != null) {
					if (!cacheFilename.equals(audioCacheService.currentFileName)) {
						if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
							audioCacheService.switchToFile(cacheFilename, true);
						}
						else {
							audioCacheService.saveCache(audioCacheService.currentFileName);
							AudioCacheService.registerCacheMap(audioCacheService.currentFileName, null);
							audioCacheService.switchToFile(cacheFilename, false);
						}
					}
				}
				else {
					audioCacheService.switchToFile(cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			String activityCacheFilename = "Audio617540_cache.dat";
			// The activity's own cache file is merged only when the service has not marked it as
			// not found and it is not already the file in use; the work goes to AudioCacheLoader,
			// started from the cache service's context.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(audioCacheService.currentFileName)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.bratador.barat.pilihan.ngono.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.bratador.barat.pilihan.ngono.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// Runs here because CacheRefreshTask needs audioCacheService, which exists only once
			// this connection is made.
			refreshCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnectionTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private DelayedToggle statusBlinker = new DelayedToggle(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every second through the seek bar while the
	 * service is playing; once playback stops, or the service or seek bar is gone, the chain ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means no position is known; the bar gets -1 and the label
					// shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress bar again in 1 second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, for example title
	 * "Intro", artist "Band", album "Live" and no year give "Intro (Band, Live)". A web URI is
	 * appended after a space, an item without a title falls back to its URI, and the result is
	 * always passed through the listening_to resource, even when the text is empty.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = item.title + " (";
					if (hasArtist) {
						text += item.artist;
						if (hasAlbum) {
							text += ", " + item.album;
						}
						if (hasYear) {
							text += ", " + item.year;
						}
					}
					else if (hasAlbum) {
						text += item.album;
						if (hasYear) {
							text += ", " + item.year;
						}
					}
					else if (hasYear) {
						text += item.year;
					}
					text += ")";
				}
				else {
					text = item.title;
				}
				if (item.isWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Second step of setting a system sound: needs the storage write permission. The action code
	 * doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back
	 * to ringtone, notification and alarm.
	 */
	private void startSystemSoundAction(int action, int track) {
		// Stored before any prompt so the dialog callbacks and the permission result still know
		// which action and track are waiting.
		pendingPermissionRequest = action;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Check whether an explanation is required
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal the user first sees an explanation; OK sends the
				// request using the stored action code, while Cancel, any other button or
				// dismissing the dialog drops the waiting action.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio617540.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			// Request the appropriate permission for the requested action
			ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					action);
			return;
		}
		// Permission already granted: the sound is set right away, and the waiting action is
		// cleared afterwards.
		switch (action) {
			case 1:
				// Permission is granted, set the ringtone immediately
				setSystemSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as an extra;
	 * PlaylistManagerReceiver listens for the loaded and not-loaded broadcasts that follow.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent service = new Intent("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.action.LOAD",
				null, this, Audio617540_PlaylistManager.class);
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.FILENAME", "Audio617540_playlist.json");
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(service);
	}

	/**
	 * Metadata is compared by identity with StreamMetadata.empty(), so only a real result adds
	 * stream details. With a song title the dialog title becomes the item title, a blank line and
	 * the song title; the stream text lists status, listeners, peak, maximum and bitrate on
	 * separate lines.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
			shoutcastInfo = getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are blanked so values left over from a previously shown file are
		// not displayed for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called off the main thread, so the task and pending item are cleared at once and all
	 * dialog work is posted to the main handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		// Display the data on the UI thread
		if (mainHandler != null) mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Replaces the progress dialog with the info dialog; the scroll position is reset
				// so the new text starts at the top.
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				setTrackInfo(item, metadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewTrackHtml(item.uri);
			}
		});
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dim accent colour and SHUFFLE keeps the icon in the
	 * primary colour; any other mode draws it dimmed and returns before the shared colour step.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleModeButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleModeButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleModeButton.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's and the service's playlists can be different objects, so the mode is applied
	 * to both; the choice is then stored in preferences under PLAYLIST_MODE and read back by
	 * loadSavedShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffledPlaylistSet = false;

				// The activity's shuffle order is copied into a new list when its size matches the
				// service's item count, or the service has no items, so both playlists play in the
				// same order without sharing one list; otherwise the service shuffles on its own.
				if (playlist != null) {
					// Reuse the activity's shuffle order when both playlists have the same size
					if (playlist.shuffleOrder != null &&
							(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
									playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						shuffledPlaylistSet = true;
					}
				}

				if (!shuffledPlaylistSet) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Save the playlist shuffle mode
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a mode read right after this call sees the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn in the primary
	 * colour and OFF in the accent colour through the shared colour step at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatModeView = findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatModeView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatModeView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatModeView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatModeView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatModeView.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates service and activity playlist separately, then stores the choice under REPEAT_MODE
	 * for loadSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the playlist repeat mode
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, so callers switch on the button id; the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button appears only when the service is playing this very playlist; playback of
	 * another playlist leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The path is resolved by the cache service; false whenever that service is not bound or the
	 * name is null or empty.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * False for a null URI or one equal to lastBadHtml.
	 */
	private boolean isNewTrackHtml(String htmlUri) {
		return htmlUri != null && !htmlUri.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * First step of setting a system sound when settings may not be written: OK opens the system
	 * screen for this package with request code 50, which onActivityResult picks up; Cancel, any
	 * other button or dismissing drops the waiting action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.bratador.barat.pilihan.ngono"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping playback where it
	 * is. At both call sites the argument is also the activity's playlist, so the field comparison
	 * is between the service's playlist and the new one; if they differ and isSameAs also fails,
	 * the service keeps its own playlist.
	 */
	private void mergePlaylist(Playlist managerPlaylist) {
		if (audioService == null || managerPlaylist == null)
			return;

		// Compare the service's playlist to the one loaded by PlaylistManager
		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.beginMerge();
			Playlist activityPlaylist = playlist;
			boolean sameSchedule = true;
			if (activityPlaylist != servicePlaylist) {
				// instanceof is false only for a null playlist, which counts as a different
				// schedule.
				if (activityPlaylist instanceof Playlist) {
					sameSchedule = ObjectUtils.equal(servicePlaylist.name, activityPlaylist.name) &&
							ObjectUtils.equal(servicePlaylist.id, activityPlaylist.id) &&
							ObjectUtils.equal(servicePlaylist.title, activityPlaylist.title) &&
							ObjectUtils.equal(servicePlaylist.folder, activityPlaylist.folder) &&
							ObjectUtils.equal(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode) &&
							ObjectUtils.equal(servicePlaylist.sortOrder, activityPlaylist.sortOrder) &&
							ObjectUtils.equal(servicePlaylist.repeatMode, activityPlaylist.repeatMode) &&
							ObjectUtils.equal(servicePlaylist.source, activityPlaylist.source) &&
							ObjectUtils.equal(servicePlaylist.items, activityPlaylist.items) &&
							ObjectUtils.equal(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder);
				}
				else {
					sameSchedule = false;
				}
			}
			if (!sameSchedule) {
				if (!servicePlaylist.isSameAs(managerPlaylist)) {
					return;
				}
				// Keep the position of the item that the service is currently playing
				int position = servicePlaylist.getCurrentIndex();
				if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						position = getItemPosition(managerPlaylist, currentItem);
						if (position == -1) {
							position = getItemPositionIgnoreCase(managerPlaylist, currentItem.uri);
						}
					}
					else {
						position = -1;
					}
				}
				if (managerPlaylist.isValidIndex(position)) {
					managerPlaylist.setCurrentIndex(position);
				}
			}
			// The new playlist takes over the service's player state before it is handed to the
			// service.
			managerPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(managerPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Linear search by equals; returns -1 for a playlist without items, a null item or no match,
	 * because the loop leaves i at the item count when nothing matched.
	 */
	private int getItemPosition(Playlist playlist, AudioItem currentItem) {
		int itemCount, i = -1;
		boolean foundMatch = false;
		if (playlist.items != null && currentItem != null) {
			itemCount = playlist.items.size();
			for (i = 0; i < itemCount; i++) {
				if (currentItem.equals(playlist.items.get(i))) {
					foundMatch = true;
					break;
				}
			}
		}
		if (!foundMatch) {
			i = -1;
		}
		return i;
	}

	/**
	 * Same search keyed on the URI ignoring case; an item whose URI is null never matches.
	 */
	private int getItemPositionIgnoreCase(Playlist playlist, String uri) {
		int itemCount, i = -1;
		boolean foundMatch = false;
		if (playlist.items != null && uri != null) {
			itemCount = playlist.items.size();
			for (i = 0; i < itemCount; i++) {
				if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
					foundMatch = true;
					break;
				}
			}
		}
		if (!foundMatch) {
			i = -1;
		}
		return i;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means none was supplied, and the primary colour then comes from the toolbar
	 * theme; when that theme attribute is missing, the previous primaryColor stays. The accent
	 * colour is derived from the toolbar theme and the primary colour, and these two colours are
	 * pushed to every control in the bar.
	 */
	private void updateControlColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				primaryColor = textColor;
			}
		}
		else {
			primaryColor = textColor;
		}
		accentColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, themeResId), primaryColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones only, the device has telephony; each failure shows a
	 * long toast naming the sound type, otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setSystemSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bratador.barat.pilihan.ngono.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.bratador.barat.pilihan.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bratador.barat.pilihan.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up once and cached; nothing happens while the layout lacks it.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * The activity playlist is pointed at the track first, so the service receives it already
	 * positioned; nothing is played when the adapter has no item at that position or the service
	 * is not bound yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.initPlayer(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.bratador.barat.pilihan.ngono.extra.TRACK_INDEX", position);
			startService(service);
			// Clearing the cached title view makes updatePlayerUi take the title from the service
			// again.
			trackTitleView = null;
			// Without a live connection the play intent is also used to bind, and the UI update
			// waits for onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText keeps the shown text for the saved state and for the comparisons with the
	 * no_track text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers a playlist description with id, modes and owner but no tracks as the manager's
	 * current playlist, then asks the manager to expand it from the resource arrays and save the
	 * result; the progress is hidden again on an expanded or an expanding-error broadcast, and in
	 * onStop.
	 */
	private void expandPlaylist() {
		Intent service = new Intent("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio617540_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio617540/playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio617540_PlaylistManager.setCurrentPlaylist(builder.build());

		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio617540_track_files);
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio617540_track_titles);
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio617540_track_descriptions);
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio617540_track_types);
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.FILENAME",
				"Audio617540_playlist.json");
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		// Show the refresh progress while the playlist is being expanded
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
	 * scroll position.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previous scroll position
		restoreScrollPosition();

		// Auto-play happens only when the service is stopped or paused on another playlist, so
		// running playback is not interrupted and a paused session of this playlist is not
		// restarted; without a service the request waits for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !active)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !active)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One preferences file holds the shuffle and repeat modes; it is not keyed by playlist id.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.bratador.barat.pilihan.ngono.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode already supplies OFF when nothing is stored, so the playlist and service
	 * fallbacks apply only when it returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedMode = loadSavedRepeatMode();
		if (savedMode == null) {
			// Fall back to the current playlist's repeat mode, with audio service as fallback
			if (playlist != null) {
				savedMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				savedMode = audioService.getRepeatMode();
			}
			else {
				savedMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedMode = loadSavedShuffleMode();
		if (savedMode == null) {
			// Fall back to the current playlist's shuffle mode, with audio service as fallback
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			}
			else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Same as the repeat mode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getModePreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the activity-private preferences written by saveListPosition; position 0 when nothing
	 * was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible and -1 comes back,
	 * together with the player state and current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Remember the current scroll position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The test most UI paths use to decide whether service events belong to this screen; false
	 * while either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the system-settings permission did not exist, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE, a device
	 * without a phone radio, hides and refuses the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startStatusBlink() {
		// Flash the current time to draw the user's attention while playback is paused
		if (statusBlinker != null) {
			// The running flag keeps a second call from posting the toggle twice.
			if (!statusBlinker.running) {
				statusBlinker.handler.postDelayed(statusBlinker.runnable, statusBlinker.intervalMillis);
				statusBlinker.running = true;
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshProgress() {
		boolean startWhenReady;
		// The action view can only expand once the menu exists; otherwise progressActive asks
		// onCreateOptionsMenu to call this again.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else {
			// The menu item does not exist yet; start the progress once it does
			startWhenReady = true;
		}
		progressActive = startWhenReady;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Two outcomes: when the service plays this playlist, the bar gets duration, position, title
	 * and a seek listener; otherwise every control is reset to the idle state and the list is
	 * redrawn. The seek bar is looked up anew each time because onStop clears it.
	 */
	void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position are read only when the service reports ready; before that
				// the bar stays at 0 but enabled.
				if (audioService.isReady()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is shown only when no title view is cached or the idle
					// text is displayed, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeString;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int totalDuration = audioService.getDuration();
					setTotalTimeText(totalDuration != -1 ?
							TimeFormatter.format(totalDuration) : "0:00");
					// Starts the one-second polling loop in progressRunnable.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the programmatic updates from the poll and the
						// position broadcasts; the playlist is checked again because the service
						// may have switched playlists since the listener was attached.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Display the new position when dragging the seek bar thumb
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			// Display an idle message in the status text view
			setTrackTitle(getString(R.string.no_track));
			resetStatusBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The static handoff must happen before the SAVE request, since the manager takes the playlist
	 * from there.
	 */
	void savePlaylist() {
		Intent service = new Intent("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.action.SAVE",
				null, this, Audio617540_PlaylistManager.class);
		service.putExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.FILENAME", "Audio617540_playlist.json");
		Audio617540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/** Brings the cache items in line with the storage and the player, in the background. */
	private void refreshCacheStates() {
		// Cancelled with interruption; the old task's onPostExecute then sees isCancelled and does
		// not redraw.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}

	/** Tears the info dialog down, so that it is built again from the track info fields. */
	void destroyTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
		trackInfoView = null;
	}

	/** A new info dialog shows its text from the top. */
	void createTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** The info texts follow the screen's layout direction. */
	void maybeAdjustHorizontalAlignment() {
		if (trackInfoView != null) {
			trackInfoView.setLayoutDirection(getWindow().getDecorView().getLayoutDirection());
		}
	}

	/**
	 * Uses the getters so stored preferences win over the playlist's own modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Forces the time visible so stopping during an invisible blink step does not leave it hidden.
	 */
	private void resetStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position < 0)
			return;

		// Start playback from the clicked position
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the track position, which
		// onContextItemSelected decodes; groups 1 to 4 and 6 are added here, while groups 11 to 19
		// are also handled there.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries appear only on devices with telephony, matching the check in
			// setSystemSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio617540_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared navigation helper with the "material" style name.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the settings screen opened by requestWriteSettingsPermission; the grant is
		// read from canWriteSettings rather than the result code, and a granted return continues
		// with the storage permission step for the waiting action.
		if (requestCode == 50) {
			// Check whether permission was granted and proceed to perform
			// the action that requires system settings write permission
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
						pendingPermissionTrack != -1) {
					startSystemSoundAction(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start intents; previous and next go to the service
	 * only when it plays this playlist, otherwise they just move the selection in the activity's
	 * playlist and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the playlist in case it has been cleared and reinitialized
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					service.putExtra("com.bratador.barat.pilihan.ngono.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
					service.putExtra("com.bratador.barat.pilihan.ngono.extra.PLAYER_TYPE", 0);
					startService(service);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveNext(Playlist.MoveReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Save the playlist shuffle mode and notify the user
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Save the playlist repeat mode and notify the user
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id the action; -1 marks an entry not tied to
	 * a track and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// The progress dialog is only shown here; onPrepareDialog starts the fetch for
		// pendingTrackItem.
		if (group == 6) {
			// Display track details
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		// Groups 1 to 3 first need system-settings write access, then storage permission in
		// startSystemSoundAction, and the pending fields carry the action through both steps.
		switch (group) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						startSystemSoundAction(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startSystemSoundAction(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startSystemSoundAction(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							// Compose the item description that can be shared
							String text = describeItem(selectedItem);

							// Compute the default text if the text field is empty
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ActivityTitles.get(this, activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Downloads the file and plays it afterwards: a pending intent for the play action,
			// with track, playlist id, manager prefix, optional title and a pending playlist-load
			// intent, is handed to the cache service; each pending intent gets a fresh request
			// code so existing ones are not reused.
			case 11: {
				// Play a downloaded file, downloading it first if necessary
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = selectedItem.title;
						Intent intent = new Intent("com.bratador.barat.pilihan.ngono.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.bratador.barat.pilihan.ngono.extra.TRACK_INDEX", id);
						intent.putExtra("com.bratador.barat.pilihan.ngono.extra.PLAYER_TYPE", 0);
						intent.putExtra("com.bratador.barat.pilihan.ngono.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.bratador.barat.pilihan.ngono.extra.PLAYLIST_MANAGER_PREFIX",
								Audio617540_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.bratador.barat.pilihan.ngono.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio617540_PlaylistManager.createLoadIntent(this, "Audio617540_playlist.json");
						intent.putExtra("com.bratador.barat.pilihan.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this, RequestCodes.next(), playlistLoadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// The bound cache service takes the pending intent directly; otherwise
							// the service is started with the same URI and auto-play extras.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
							}
							else {
								Intent service = new Intent("com.bratador.barat.pilihan.ngono.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", selectedItem.uri);
								service.putExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY", true);
								service.putExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(service);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			// Downloads only, through the bound service when present or a start intent otherwise.
			case 12:
				// Download the file without playing it
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent service = new Intent("com.bratador.barat.pilihan.ngono.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", selectedItem.uri);
							service.putExtra("com.bratador.barat.pilihan.ngono.extra.AUTOPLAY", false);
							startService(service);
						}
						else {
							audioCacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;
			// Only queued or downloading items are cancelled, through FileDownloader started from
			// the cache service's context with the URI, the current time and the cache file name
			// in use.
			case 13:
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						String uri = selectedItem.uri;
						if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.CacheItemState state = audioCacheService.cacheMap.getState(uri);
							if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
								Intent cancel = new Intent("com.bratador.barat.pilihan.ngono.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancel.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", uri);
								cancel.putExtra("com.bratador.barat.pilihan.ngono.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancel.putExtra("com.bratador.barat.pilihan.ngono.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFileName);
								audioCacheService.startService(cancel);
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 act only when the service plays this playlist and the selected
			// track is its current one; the player is reset to the start before the pause or stop
			// action is sent.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.initPlayer(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.initPlayer(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// The current track is reset in the player and its saved index set to 0; any other
			// track only has its saved index reset, and that needs the cache service. The list is
			// redrawn only when something changed.
			case 18:
				// Rewind the item to its start
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.initPlayer(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemIndex(playlist.getItemUri(id), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemIndex(playlist.getItemUri(id), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes through the bound cache service, or by starting the service with a DELETE
			// intent when not bound.
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent service = new Intent("com.bratador.barat.pilihan.ngono.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.bratador.barat.pilihan.ngono.extra.FROM_URI", selectedItem.uri);
							startService(service);
						}
						else {
							audioCacheService.deleteCachedItem(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls and recycler view are set up before the saved state is applied,
	 * and the playlist is created last, since refreshList needs the recycler view and layout
	 * manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio617540_activity_title);

		// Inflates the player bar into its stub; if nothing is inflated the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager =
				new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Determine the index of the current activity
		if (activityIndex == -1) {
			String[] activityClasses =
					getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String globalClassPrefix = getPackageName() + ".";
			int i = 0, index = -1;
			for (String activityClass : activityClasses) {
				if (className.equals(globalClassPrefix + activityClass)) {
					index = i;
					break;
				}
				i++;
			}
			activityIndex = index;
		}

		boolean trackInfoPending;
		// Restores dialog and refresh state; a parcelled pending item means a fetch was
		// interrupted, and the progress dialog's prepare call will start it again.
		if (savedInstanceState != null) {
			// Restore various flags and saved data
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent source = getIntent();
		if (source != null) {
			pendingAutoPlayTrack = source.getIntExtra("AutoPlayTrack", -1);
			source.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit AutoPlayTrack from the intent starts playback from onCreate.
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, with a
		// maximum age of one day, or 0 when track info was showing or pending; otherwise the
		// playlist is built from resource arrays and shown at once.
		if (!Audio617540_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Build the playlist directly from the resource arrays
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio617540/playlist_0";
				builder.source = Playlist.Builder.Source.RESOURCE_ARRAYS;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio617540_track_files),
						resources.getStringArray(R.array.Audio617540_track_titles),
						resources.getStringArray(R.array.Audio617540_track_descriptions),
						resources.getStringArray(R.array.Audio617540_track_types));
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy: a fresh start only sets the expandable flags, and the
			// progress indicator is shown if an expansion is running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio617540_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume adjustments apply to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
		// a title colour.
		updateControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The view is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel both
			// clear showingTrackInfo.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and drops the pending item, so
				// a recreated activity does not restart it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Stop retrieving the track info
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for an expandable playlist, and a deferred progress
		// request is carried out now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling here stops a running fetch from posting a dialog for a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Shuffle entries return false so the superclass also sees them; repeat entries count as
		// handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Save the current scroll position
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Share text comes from the service's now-playing text when it is ready, plus the
				// item's URI for web items; otherwise from the activity's current item; failing
				// both, from the activity title.
				String text = "";
				if (audioService != null && audioService.isReady()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUri()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}

				// Compute the default text if the text field is empty
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							ActivityTitles.get(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// Stop playing the current clip
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and current track each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream, description) shows its heading, line and text
		// only when its value is non-empty; the title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}

				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}

				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position of the text view
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the text has been laid out;
							// scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The progress dialog's preparation starts the fetch for pendingTrackItem, so showing
			// it again after recreation restarts the work.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream with a new URI gets a stream info task, otherwise empty metadata;
				// files go through the tag listener below.
				if (item.type.isLiveStream()) {
					if (isNewTrackHtml(item.uri)) {
						pendingTrackItem = item;
						// Start the task that retrieves the stream information
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackLoadListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingTrackItem = item;

				// Called when the tags are read, possibly off the main thread, so the fields are
				// cleared at once and the dialog switch is posted to the main handler.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album,
												  final String artist, final String year) {
						metadataTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};
				// Assets are opened inside the playlist folder when one is set, for example folder
				// "audio" and URI "a.mp3" give "audio/a.mp3"; a failed open shows the info without
				// tags.
				if (item.isAsset()) {
					AssetTagTask assetTask = new AssetTagTask(listener);
					metadataTask = assetTask;
					try {
						String filename = item.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						// Show the track info without the file's tags
						if (mainHandler != null) mainHandler.post(new TrackInfoFallback(this, item));
						return;
					}
				}
				// Anything that is not an asset is read by URI.
				UrlTagTask urlTask = new UrlTagTask(listener);
				metadataTask = urlTask;
				urlTask.execute(new String[]{ item.uri });
				return;
			}
			// Nothing to fetch; removal is posted so it runs after onPrepareDialog has returned.
			if (mainHandler != null) mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Make the selection reflect the current state
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu mode = shuffle.getSubMenu();
			if (mode != null) {
				MenuItem selection = mode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selection != null)
					selection.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu mode = repeat.getSubMenu();
			if (mode != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selection = mode.findItem(id);
				if (selection != null) {
					selection.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from startSystemSoundAction and use the stored track; on
		// denial nothing is set, and the waiting action is cleared in every case.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist, the manager's last status decides the follow-up:
		// EXPANDED expands again, SAVED reloads with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			// Check whether the playlist manager has
			// finished saving or expanding the playlist
			PlaylistState playlistState =
					Audio617540_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistState.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistState == PlaylistState.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping an instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);

		// The scroll offset is read from the live dialog just before saving; without a visible
		// dialog the previously stored value is not written.
		if (pendingTrackItem != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The cache binding goes through CacheConnectionTask; its connection callback runs
		// refreshCacheStates once bound.
		if (cacheConnectionTask == null) {
			cacheConnectionTask = new CacheConnectionTask(this, cacheConnection);
			cacheConnectionTask.bind();
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent and player type 0; onServiceConnected then syncs the playlist
		// and handles pending auto-play.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent service = new Intent("com.bratador.barat.pilihan.ngono.audio.action.START", null, this,
					AudioService.class);
			service.putExtra("com.bratador.barat.pilihan.ngono.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers use the local broadcast manager and are unregistered in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.bratador.barat.pilihan.ngono.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.bratador.barat.pilihan.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.bratador.barat.pilihan.ngono.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.bratador.barat.pilihan.ngono.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.bratador.barat.pilihan.ngono.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bratador.barat.pilihan.ngono.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bratador.barat.pilihan.ngono.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Shows the idle bar until the service connection arrives and refreshes it.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the current playlist when the activity stops
		if (playlistExpandable && !Audio617540_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops the cache refresh before the cache connection goes away, since the task reads
		// audioCacheService.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (cacheConnectionTask != null) {
			cacheConnectionTask.unbind();
			cacheConnectionTask = null;
			cacheBound = false;
		}

		// Unbinds before clearing the view caches, also a binding that is pending or was
		// disconnected. Views are looked up again after the next start.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int titleColor) {
		// -1 means no dominant colour was found, so the player bar keeps its background.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		updateControlColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bratador.barat.pilihan.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bratador.barat.pilihan.ngono.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results to the screen and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service when it plays this playlist or none at all
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio617540_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Stored modes override those read from the file, then the playlist is merged
					// into the service, shown, and saved back.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startStatusBlink();
					}
				}
				return;
			}
			// No saved playlist could be loaded, so it is rebuilt by expanding the resource
			// arrays.
			if ("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same as the load path but without saving, and the refresh progress ends here.
			if ("com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio617540_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			if (!"com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status text that is not a PlaylistState name; only
				// ERROR_EXPANDING ends the progress.
				String status = intent.getStringExtra("com.bratador.barat.pilihan.ngono.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistState state = PlaylistState.valueOf(status);
					switch (state) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service state in the player bar; broadcasts are ignored unless the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.bratador.barat.pilihan.ngono.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.STATE");
				intent.getIntExtra("com.bratador.barat.pilihan.ngono.extra.PLAYER_TYPE", 0);
				// Preparing already shows the pause button and resets the time; Stopped blanks the
				// title unless it shows the idle text; Paused starts the blink; each state change
				// also redraws the list and refreshes cache states.
				switch (AudioService.State.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetStatusBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				refreshCacheStates();
				return;
			}
			if ("com.bratador.barat.pilihan.ngono.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Update the time indicator with the specified position
					int position = intent.getIntExtra("com.bratador.barat.pilihan.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				return;
			}
			if ("com.bratador.barat.pilihan.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.NOW_PLAYING_TEXT");
				// An empty text shows the idle message, and while the service is stopped a
				// non-idle title is cleared instead of replaced.
				if (text != null && text.length() != 0) {
					// Clear the text once playback has stopped
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.bratador.barat.pilihan.ngono.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bratador.barat.pilihan.ngono.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bratador.barat.pilihan.ngono.extra.ERROR_MESSAGE");
				// Error messages replace the track title.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the storage and the player
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Set right after construction in refreshCacheStates; doInBackground reads its fields off
		 * the main thread.
		 */
		Audio617540 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean wifiConnected = NetworkState.isWifiConnected();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// With another playlist playing, an empty item stands in for the current
						// one, and isCurrent matters only together with playingCurrent.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrent;
							// URIs are normalized and compared ignoring case, so differently
							// written forms of one file count as the current item.
							if (currentItem != null && playlistItem.uri != null && currentItem.uri != null) {
								isCurrent = AudioItem.normalizeUri(playlistItem.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}
							else {
								isCurrent = false;
							}
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// External entries whose file is gone or whose storage is
								// unavailable lose their keep mark; internal downloaded entries
								// keep theirs when the file exists and otherwise fall back to
								// NONE.
								if (cacheItem.isExternal) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemKeep(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemKeep(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemState cacheState = cacheItem.state;
								// Queued downloadable items start downloading while Wi-Fi is
								// connected; this does not count as a change.
								if (wifiConnected && cacheState == CacheItem.CacheItemState.QUEUED) {
									// Download queued items now that we are on Wi-Fi
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(playlistItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING)
										&& (!playingCurrent || !isCurrent)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// any other service state is skipped through continue and leaves it
							// unchanged.
							if (playingCurrent && isCurrent) {
								CacheItem.CacheItemState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheItemState.STREAMING;
									}
									else {
										newState = CacheItem.CacheItemState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheItemState.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the storage checks run; items whose file is present,
					// or internal items not downloaded, are skipped.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.isExternal) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemKeep(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemKeep(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for a change from a task that was not cancelled and while
			// the recycler view exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
