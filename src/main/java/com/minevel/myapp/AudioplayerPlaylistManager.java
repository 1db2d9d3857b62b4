/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one LOAD, EXPAND
 * or SAVE intent at a time, and reports each outcome as a local broadcast. CANCEL is handled in
 * onStartCommand on the main thread, so it takes effect while earlier work is still queued or
 * running. Every status change goes through setStatus, which also writes the status to
 * SharedPreferences so the static query helpers can read it without a service instance. The
 * current playlist lives in a static field: LOAD fills it, and EXPAND and SAVE act on it, so one
 * of them must follow a successful LOAD or a setLoadedPlaylist call.
 */
package com.minevel.myapp;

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

public class AudioplayerPlaylistManager 
extends IntentService
{
	/**
	 * PACKAGE_PREFIX names the actions, while EXTRA_PREFIX names the extra keys, so keys and
	 * actions use different prefixes.
	 */
	private static final String PACKAGE_PREFIX = "com.example.myapp.Audioplayer_1613490073_cac7a78fac.PlaylistManager" + ".";
	private static final String EXTRA_PREFIX = "com.example.myapp.PlaylistManager" + ".";
	/**
	 * SharedPreferences key under which persistStatus stores the status name and getStatus reads
	 * it back.
	 */
	private static final String STATUS = "STATUS";
	private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String STATUS_MESSAGE = EXTRA_PREFIX + "extra.STATUS";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * One day, used when a LOAD intent carries no max age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Boolean extra for EXPAND; it is ignored when FILENAME is the empty string.
	 */
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX =
		"com.example.myapp.Audioplayer_1613490073_cac7a78fac.PlaylistManager" + ".broadcast.";
	/**
	 * Package-private so other classes can register receivers for these broadcasts and build
	 * intents with these actions.
	 */
	static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ERROR = BROADCAST_PREFIX + "ERROR";
	static final String LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String SAVE = PACKAGE_PREFIX + "action.SAVE";
	static final String EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	/**
	 * Written on the worker thread through setStatus and read by onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives any one service instance and can be set from outside
	 * through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand on the main thread cancels these while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Nothing shown resets this, so after a CANCEL it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	public AudioplayerPlaylistManager()
	{
		super("AudioplayerPlaylistManager");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A CANCEL intent is still passed to super, so it is queued as well and later reaches
		// onHandleIntent, where it does nothing.
		if (null != intent)
		{
			String action = intent.getAction();
			if (CANCEL.equals(action))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
		        if (null != expander)
		        {
		        	expander.cancel();
		        }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// createLoadIntent passes 0, and loadPlaylist only checks for staleness when the
				// max age is above 0.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = (null == filename || "".equals(filename)) ?
					null : loadPlaylist(filename, maxAgeMillis);
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(FILENAME, this.status.name(), filename);
					return;
				}
				else if (	cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(FILENAME, this.status.name(), filename);
					return;
				}
				if (null != playlist)
				{
					if (null != playlist)
					{
						/*
						 * Send a broadcast
						*/
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful load.
						loadedPlaylist = playlist;
						resultIntent.putExtra(FILENAME, filename);
						resultIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(resultIntent);
					}
					// the status should be set already in loadPlaylist()
				}
				else // null == playlist
				{
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(STATUS_MESSAGE, this.status.name());
					notLoadedIntent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// The static field is read once, so a concurrent setLoadedPlaylist cannot change
				// which playlist this run expands.
				Playlist currentPlaylist = loadedPlaylist;
				if (null != currentPlaylist)
				{
					playlistId = currentPlaylist.id;
					// All four array IDs must be supplied, because getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// Only an empty name turns saving off; a null name leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ?
						false :
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(PLAYLIST_ID, this.status.name(), playlistId);
						expandedPlaylist = null;
						return;
					}
					else if (null != currentPlaylist)
					{
						Resources resources = getResources();
						if (null != resources)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (null != expander)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.iconPath = currentPlaylist.iconPath;
								expander.category = currentPlaylist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks discards the
					// expanded playlist.
					if (null != expander)
					{
						if (expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendError(PLAYLIST_ID, this.status.name(), playlistId);
							return;
						}
					}
					if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; loadedPlaylist switches
						// to it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							resultIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						// savePlaylist sets its own statuses and broadcasts, so the persisted
						// status ends as SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else // null == expandedPlaylist
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(PLAYLIST_ID, this.status.name(), playlistId);
						return;
					}
				}
				else // null == currentPlaylist
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Nothing was loaded, so the error carries only the status and no playlist ID.
					sendError(null, this.status.name(), null);
					return;
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// Saves whatever the shared playlist holds; a null playlist or a null or empty
				// name ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}
	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left alone so a save still in progress is not marked
		// cancelled; a load loader is cancelled.
		if ( (PlaylistStatus.SAVING != status) &&
		     (null != loader) &&
		     (loader.isPending() || loader.isRunning()) )
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// Starts as true, so every path that does not reach a successful save reports
		// ERROR_SAVING.
		boolean saveError = true;
		if ( (null != playlistToSave) &&
			 (null != filename) &&
			 (!"".equals(filename)) )
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader, so a CANCEL from now on targets this save.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (null == loader)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				saveError = false;
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			}
			catch (IOException ioe)
			{
				// Falls through with saveError still true, which sends the ERROR broadcast.
				ioe.printStackTrace();
			}
		}
		if (saveError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(FILENAME, this.status.name(), filename);
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// This local shadows the field; the field changes only through setStatus.
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		loader = new Playlist.PlaylistLoader();
		if (null == loader)
		{
			return playlist;
		}
		try
		{
			// The time is taken before the load, then reduced by the file's last-modified time.
			// For example, with a one-day maximum of 86,400,000 ms and a file modified two days
			// earlier, the age is 172,800,000 ms, which is over the maximum, so the result is
			// STALE. A negative age, meaning a modification time after now, is also treated as
			// stale.
			long ageMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				// A failed load ends as ERROR_LOADING; the caller reports a cancelled one.
				if (loader.hasFailed())
					setStatus(status);
				return playlist;
			}
			ageMillis = ageMillis - loader.lastModifiedMillis;
			boolean stale = false;
			if ( (0 < maxAgeMillis) &&
				 ( (0 > ageMillis) ||
				   (ageMillis > maxAgeMillis) ) )
			{
				stale = true;
			}
			if  (stale)
			{
				status = PlaylistStatus.STALE;
				setStatus(status);
				return playlist;
			}
			// Read only after the staleness check, so a stale file is never parsed.
			playlist = loader.readPlaylist(this);			
			status = PlaylistStatus.FRESH;
			setStatus(status);
			// AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException fnfe)
		{
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(status);
		return playlist;
	}
	/**
	 * commit() is synchronous, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;
		persistStatus(STATUS, playlistStatus);
	}
	private void persistStatus(String statusKey, PlaylistStatus playlistStatus)
	{
		// This preferences name must match the one in getStatus, or readers would see UNKNOWN.
		SharedPreferences sharedPref = getSharedPreferences("com.example.myapp.Audioplayer_1613490073_cac7a78fac.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPref)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (null != editor)
			{
				editor.putString(statusKey, playlistStatus.name());
				editor.commit();
			}
		}
	}
	private void sendPlaylistSaved(String filename)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(resultIntent);
	}
	/**
	 * extraType is the key for extra; when extra is null the intent carries only the status.
	 */
	private void sendError(String extraType, String errorStatus, String extra)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_MESSAGE, errorStatus);
		if (null != extra)
		{
			errorIntent.putExtra(extraType, extra);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	/**
	* Method returns an intent to be processed by PlaylistManager
	* @param context application context
	* @param filename name of the file holding the playlist to load
	* @return intent to be processed
	*/
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent =
			new Intent(LOAD, null, context, AudioplayerPlaylistManager.class);
		loadIntent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any existing file loads.
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref =
			contextWrapper.getSharedPreferences("com.example.myapp.Audioplayer_1613490073_cac7a78fac.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPref)
		{
			if (sharedPref.contains(STATUS))
			{
				String status = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}
		return playlistStatus;
	}
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	/**
	 * These helpers read the persisted status rather than the field, so they work while no service
	 * instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
}
