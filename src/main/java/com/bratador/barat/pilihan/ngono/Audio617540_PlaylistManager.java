/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step writes a PlaylistState through setStatus, both to a field and to shared preferences,
 * so other components can poll progress through readStatus and the is… helpers. Results go out as
 * local broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * the expand and save actions read, so a load or setCurrentPlaylist has to come first. A cancel
 * request is caught in onStartCommand on the main thread and sets volatile flags that the worker
 * checks.
 */
package com.bratador.barat.pilihan.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Sends messages from another thread to the main thread for asynchronous
 * playlist loading, saving, and expansion.
 */
public class Audio617540_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; set by broadcastLoaded, by a successful
	 * expansion and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistState status;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Null until onCreate, which every broadcast helper relies on having run.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates an <tt>Audio617540_PlaylistManager</tt> object.
	 */
	public Audio617540_PlaylistManager()
	{
		super("Audio617540_PlaylistManager");
		status = PlaylistState.UNKNOWN;
	}

	/**
	 * Creates an intent for providing an action that loads the playlist at
	 * the given filename path.
	 */
	static Intent createLoadIntent(Context context, String filePath)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
		                           Audio617540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_PATH, filePath);
		// Zero turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
		// uses a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE, 0L); // no age limit
		return(intent);
	}

	/**
	 * ACTION_BASE and BROADCAST_BASE both start with getPrefix(), that is PREFS plus a dot, but
	 * EXTRA_BASE does not.
	 */
	private static final String ACTION_BASE =
		"com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager.action.";
	private static final String EXTRA_BASE =
		"com.bratador.barat.pilihan.ngono.PlaylistManager.extra.";
	private static final String PREFS =
		"com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager";
	private static final String K_STATUS = "STATUS";
	private static final String ACTION_CANCEL = ACTION_BASE +"CANCEL";
	private static final String ACTION_LOAD = ACTION_BASE +"LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE +"EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE +"SAVE";
	private static final String EXTRA_FILE_PATH = EXTRA_BASE +"FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_BASE +
	                                            "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_BASE +"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_BASE +"TITLES_RES_ID";
	private static final String EXTRA_DESC_RES_ID =
		EXTRA_BASE +"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID =
		EXTRA_BASE +"TRACK_TYPES_RES_ID";
	/**
	 * Saving reads the same extra key that loading uses.
	 */
	private static final String EXTRA_SAVE_FILE_PATH = EXTRA_FILE_PATH;
	private static final String EXTRA_SAVE_AFTER =
		EXTRA_BASE +"SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_BASE =
		"com.bratador.barat.pilihan.ngono.Audio617540.PlaylistManager." +
		"broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_BASE +
	                                               "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE +
	                                                   "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_BASE +
	                                                 "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_BASE +
	                                              "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE +"ERROR";
	private static final String EXTRA_STATUS = EXTRA_BASE +"STATUS";
	private static final String EXTRA_ID_LOADED =
		EXTRA_BASE +"PLAYLIST_ID";

	/**
	 * Loads the playlist at the given path, setting the status to how
	 * that went.
	 */
	private Playlist loadPlaylist(String playlistPath, long maxAge)
	{
		// Kept in a field so a cancel or onDestroy can mark the load cancelled while it is still
		// running.
		playlistLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if(playlistLoader != null)
		{
			PlaylistState failure;

			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistPath);

				// A cancelled load or DOWNLOAD_RETRY returns null without changing the status,
				// which stays LOADING as set by onHandleIntent.
				if(!playlistLoader.isCancelled() && (playlistLoader.state !=
				   Playlist.PlaylistFile.LoadState.DOWNLOAD_RETRY))
				{
					// For example, with maxAge at one day (86,400,000 ms) and a timestamp two days
					// old, newAge is 172,800,000 and the playlist counts as STALE; a timestamp in
					// the future (negative age) is stale too.
					long newAge = now - playlistLoader.timestamp;

					if((maxAge > 0L) && ((newAge < 0L) ||
					   (newAge > maxAge)))
					{
						setStatus(PlaylistState.STALE);
						return(playlist);
					}

					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistState.FRESH);
					// AudioService is told about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}

				return(playlist);
			}
			catch(FileNotFoundException fnfe)
			{
				failure = PlaylistState.NOT_FOUND;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				failure = PlaylistState.ERROR_LOADING;
			}

			// Reached only from the catch blocks; NOT_FOUND is recorded without printing a stack
			// trace.
			setStatus(failure);
		}

		return(playlist);
	}

	/**
	 * Gets the status for the playlist from the preferences.
	 */
	static PlaylistState readStatus(ContextWrapper context)
	{
		PlaylistState status = PlaylistState.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			PREFS, Context.MODE_PRIVATE
		);

		if((preferences != null) && preferences.contains(K_STATUS))
		{
			String name = PlaylistState.UNKNOWN.name();
			name = preferences.getString(K_STATUS, name);
			// Stored names come from storeStatus writing status.name(), so they map back to
			// constants.
			status = PlaylistState.valueOf(name);
		}

		return(status);
	}

	/**
	 * Gets the prefix shared by this service's actions and broadcasts.
	 */
	public static String getPrefix()
	{
		return(PREFS +".");
	}

	/**
	 * Replaces the currently loaded playlist static value.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistPath)
	{
		boolean saved = false;

		// The do/while(false) lets a bad playlist or path break straight to the ERROR_SAVING
		// handling below.
		do
		{
			if((playlist == null) || (playlistPath == null) ||
			   "".equals(playlistPath))
			{
				break;
			}

			setStatus(PlaylistState.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);

			if(playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this, playlistPath);
				saved = true;
				setStatus(PlaylistState.SAVED);
				broadcastSaved(playlistPath);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		} while(false);

		// Still false after an IOException or rejected input, and either way one error broadcast
		// is sent.
		if(!saved)
		{
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(playlistPath, null);
		}
	}

	/**
	 * Keeps the field, read by onDestroy and the broadcasts, in step with the preference read by
	 * readStatus.
	 */
	private void setStatus(PlaylistState status)
	{
		this.status = status;
		storeStatus(K_STATUS, status);
	}

	private void broadcastSaved(String file)
	{
		Intent message = new Intent();
		message.setAction(BROADCAST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILE_PATH, file);
		broadcaster.sendBroadcast(message);
	}

	private void storeStatus(String key, PlaylistState status)
	{
		SharedPreferences preferences = getSharedPreferences(
			PREFS, Context.MODE_PRIVATE
		);

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String file, String playlistId)
	{
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure or cancellation happened.
		message.putExtra(EXTRA_STATUS, status.name());

		if(file != null)
			message.putExtra(EXTRA_FILE_PATH, file);

		if(playlistId != null)
			message.putExtra(EXTRA_ID_LOADED, playlistId);

		broadcaster.sendBroadcast(message);
	}

	private void broadcastLoaded(String file, Playlist playlist)
	{
		Intent message = new Intent();
		message.setAction(BROADCAST_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		message.putExtra(EXTRA_FILE_PATH, file);
		message.putExtra(EXTRA_ID_LOADED, playlist.id);
		broadcaster.sendBroadcast(message);
	}

	private void broadcastNotLoaded(String file)
	{
		Intent message = new Intent();
		message.setAction(BROADCAST_NOT_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		message.putExtra(EXTRA_FILE_PATH, file);
		broadcaster.sendBroadcast(message);
	}

	private void expandPlaylist(Playlist playlistToExpand,
	                            int expandFilesId, int expandTitlesId,
	                            int expandDescriptionsId, int expandTypesId,
	                            String playlistPath, boolean saveAfter)
	{
		String playlistId = playlistToExpand.id;
		Playlist playlist = null;

		// Covers a cancel that arrived before this expand intent was handled.
		if(cancelled)
		{
			setStatus(PlaylistState.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.id);
			return;
		}
		else
		{
			Resources resources = getResources();

			if(resources != null)
			{
				// Kept in a field so onStartCommand and onDestroy can cancel it while expand runs.
				playlistExpander =
				new Playlist.PlaylistExpander(playlistToExpand.
				                              id,
				                              playlistToExpand.
				                              items);

				if(playlistExpander != null)
				{
					final String[] files =
						resources.getStringArray(expandFilesId);
					final String[] titles =
						resources.getStringArray(expandTitlesId);
					final String[] descriptions =
						resources.getStringArray(
							expandDescriptionsId
						);
					final String[] types =
						resources.getStringArray(expandTypesId);

					playlistExpander.title =
						playlistToExpand.title;
					playlistExpander.creator =
						playlistToExpand.creator;
					playlistExpander.description =
						playlistToExpand.description;
					playlistExpander.image =
						playlistToExpand.image;

					playlist = playlistExpander.expand(
						files, titles, descriptions,
						types
					).toPlaylist();
				}
			}
		}

		// A cancellation during expand is reported even when a playlist came back.
		if((playlistExpander != null) && playlistExpander.isCancelled())
		{
			setStatus(PlaylistState.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if(playlist != null)
		{
			setStatus(PlaylistState.EXPANDED);
			// AudioService receives the playlist that was expanded, while the broadcast carries
			// the new one built from it.
			AudioService.onPlaylistExpanded(playlistToExpand);

			if((playlist != null))
			{
				Intent message = new Intent();
				message.setAction(BROADCAST_EXPANDED);
				message.addCategory(
					Intent.CATEGORY_DEFAULT
				);
				currentPlaylist = playlist;
				message.putExtra(EXTRA_ID_LOADED,
				                 playlist.id);
				broadcaster.sendBroadcast(message);
			}

			// Saves the expanded result, not the source playlist.
			if(saveAfter)
				savePlaylist(playlist, playlistPath);
		}
		else
		{
			setStatus(PlaylistState.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * Gets the currently loaded playlist static value.
	 */
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	/**
	 * Gets whether the status indicates that playlist expansion is
	 * in progress.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistState.EXPANDING);
	}

	/**
	 * Gets whether the status indicates that playlist loading
	 * or expansion is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistState status = readStatus(context);

		return((status == PlaylistState.LOADING) ||
		       (status == PlaylistState.EXPANDING));
	}

	/**
	 * Gets whether the status indicates that playlist saving or expansion is
	 * in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistState status = readStatus(context);

		return((status == PlaylistState.SAVING) ||
		       (status == PlaylistState.EXPANDING));
	}

	/**
	 * Gets the local broadcast manager used for this service's broadcasts.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels loading or expansion that is still in progress.
	 *
	 * @see android.app.IntentService#onDestroy
	 */
	@Override
	public void onDestroy()
	{
		// The loader is left alone during SAVING, because savePlaylist also stores its save object
		// in playlistLoader.
		if((status != PlaylistState.SAVING) && (playlistLoader != null) &&
		   ((playlistLoader.state ==
		     Playlist.PlaylistFile.LoadState.WAITING) ||
		    (playlistLoader.state ==
		     Playlist.PlaylistFile.LoadState.DOWNLOADING)))
		{
			playlistLoader.state =
				Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if((playlistExpander != null) &&
		   ((playlistExpander.state ==
		     Playlist.PlaylistExpander.ExpandState.WAITING) ||
		    (playlistExpander.state ==
		     Playlist.PlaylistExpander.ExpandState.DOWNLOADING)))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Loads, expands, or saves the playlist depending on the action of the
	 * intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action))
		{
			// Written first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistState.LOADING);
			final String loadPlaylistPath =
				intent.getStringExtra(EXTRA_FILE_PATH);
			final long maxAge =
				intent.getLongExtra(
					EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS
				);

			do
			{
				if((loadPlaylistPath == null) ||
				   "".equals(loadPlaylistPath))
				{
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(loadPlaylistPath, null);
					break;
				}

				Playlist playlist =
					loadPlaylist(loadPlaylistPath, maxAge);

				// Any set cancel flag turns the result into CANCELLED_LOADING; a stale or missing
				// playlist instead gets a not-loaded broadcast with its status.
				if(!cancelled && ((playlistLoader == null) ||
				   !playlistLoader.isCancelled()) && ((playlistExpander == null
				   ) || !playlistExpander.isCancelled()))
				{
					if(playlist != null)
						broadcastLoaded(loadPlaylistPath, playlist);
					else
						broadcastNotLoaded(loadPlaylistPath);
				}
				else
				{
					setStatus(PlaylistState.CANCELLED_LOADING);
					broadcastError(loadPlaylistPath, null);
				}

				break;
			} while(false);
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistState.EXPANDING);
			// Expanding needs a playlist from an earlier load, expansion or setCurrentPlaylist.
			final Playlist playlistToExpand = currentPlaylist;

			if(playlistToExpand == null)
			{
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
			final int expandFilesId =
				intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0
				);
			final int expandTitlesId =
				intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0
				);
			final int expandDescriptionsId =
				intent.getIntExtra(
					EXTRA_DESC_RES_ID, 0
				);
			final int expandTypesId =
				intent.getIntExtra(
					EXTRA_TYPES_RES_ID, 0
				);
			final String savePlaylistPath =
				intent.getStringExtra(
					EXTRA_FILE_PATH
				);
			// A null path passes this check, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfter =
				!"".equals(savePlaylistPath) &&
				intent.getBooleanExtra(
					EXTRA_SAVE_AFTER, false
				);

			expandPlaylist(playlistToExpand,
			               expandFilesId, expandTitlesId,
			               expandDescriptionsId, expandTypesId,
			               savePlaylistPath, saveAfter);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistState.SAVING);
			savePlaylist(currentPlaylist,
			             intent.getStringExtra(
					EXTRA_SAVE_FILE_PATH)
			);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * @see android.app.IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a load already running; the cancel intent still goes to super and then does
		// nothing in onHandleIntent.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Stop any loading or expansion still in progress.
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

			if(playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return(super.onStartCommand(intent, flags, startId));
	}
}
