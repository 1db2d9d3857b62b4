/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both
 * to a volatile field and to shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any context. The last loaded or expanded playlist sits in a static
 * field that EXPAND and SAVE work from, so one of those must happen first. Cancel intents are
 * caught in onStartCommand on the main thread and set flags that the worker checks after loading
 * or expanding.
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

public class PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.minevel.myapp.Audioplayer_1613490000_ae3879e528.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.minevel.myapp.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.minevel.myapp.Audioplayer_1613490000_ae3879e528.PlaylistManager";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Last status set by setStatus, starting as UNKNOWN; error and not-loaded broadcasts report
	 * this value.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy mark these cancelled on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so after it is set every later LOAD and EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance between intents; set after a successful load or
	 * expansion or through setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
		
    public PlaylistManager() {
        super("PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * The max age of 0 means no age limit in loadPlaylist; a LOAD intent without this extra would
	 * fall back to one day.
	 */
	static Intent createLoadIntent(Context c, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException. A loader failure ends as ERROR_LOADING; on cancel no status is set here.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
	        try {
	    		// The clock is read before the load, so age is measured from the start of the
	    		// load.
	    		long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge of one day and a file changed 30 hours earlier, age is
					// 30 h, which exceeds 24 h, so the status is STALE and null is returned. A
					// negative age is also stale unless maxAge is 0 or less.
					long age = now - loader.lastModifiedMillis;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
		    			playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service gets the playlist here, before the caller decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist);						
		    		}
					else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
	        catch (FileNotFoundException e) {
	        	// NOT_FOUND stays as the status that the LOAD branch sends in its not-loaded
	        	// broadcast.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}
	
	/**
	 * Keeps the field and the stored copy in step; only the stored copy is visible to readStatus
	 * and the static checks.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the worker
				// continues.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers need this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader, which performs the save, is not marked cancelled; otherwise a
		// pending or running load is marked cancelled, and any active expansion is cancelled in
		// every case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
	
        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first so the static checks see the load while it runs.
            	setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent carries no max age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAge);
				// A cancel overrides the load result: a playlist already read is neither broadcast
				// nor made current, and the status becomes CANCELLED_LOADING.
				if(cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if(playlist != null) {
					broadcastPlaylistLoaded(playlistFilename, playlist);
				}
				else {
					// Null here means stale, not found or failed, and the broadcast carries the
					// matching status so receivers can tell these cases apart.
					broadcastPlaylistNotLoaded(playlistFilename);
				}
				
            } else if (ACTION_EXPAND.equals(action)) {
            
            	setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the shared current playlist, so a load or
				// setCurrentPlaylist has to come first.
				Playlist existingPlaylist = currentPlaylist;
				if(existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String originalFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Each array is passed as a resource id; a missing extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				// A null filename passes the empty-string test, but savePlaylist then refuses it
				// and reports ERROR_SAVING.
				boolean save =
					!"".equals(originalFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				String[] trackTypes;
				String[] files;
				String[] titles;
				String[] descriptions;
				
				Playlist newPlaylist = null;

				// A cancel that arrived before this point ends the expansion before anything is
				// built.
				if(cancelled) {
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				}
				else if(existingPlaylist != null) {
				
					Resources r = getResources();
					if(r != null) {

						// The new playlist keeps the existing id, title, description and author,
						// and tracks are added from the four resource arrays.
						expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
						if(expander != null) {
							trackTypes = r.getStringArray(tracktypesResId);
							files = r.getStringArray(filesResId);
							titles = r.getStringArray(titlesResId);
							descriptions = r.getStringArray(descResId);
																	
							expander.description = existingPlaylist.description;
							expander.author = existingPlaylist.author;
							// addTracks takes files, titles, descriptions and then track types, an
							// order unlike the one the extras are read in.
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that lands during addTracks or build is only seen here, so a playlist
				// that was already built is discarded.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				}
				
				if(newPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist. The next call replaces
					// currentPlaylist with it.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					broadcastPlaylistExpanded(newPlaylist);
					
					// The save runs after the expanded broadcast, so receivers get EXPANDED first
					// and then SAVED or an error.
					if(save) {
						savePlaylist(newPlaylist, originalFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylist.id);
				}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set before savePlaylist checks its arguments, so a missing playlist or
            	// filename moves the status from SAVING to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist, which also becomes the loader field,
     * so a cancel intent during the save marks that loader cancelled. A null playlist, a null or
     * empty name, or an IOException all end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    private void broadcastError(String filename, String id) {
		Intent retIntent = new Intent();
		retIntent.setAction(BROADCAST_ERROR);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the status before broadcasting;
		// filename and id are added only when not null.
		retIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			retIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			retIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(retIntent);
    }
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent retIntent = new Intent();
			retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			retIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast is sent, so a receiver can fetch
			// it with getCurrentPlaylist.
			currentPlaylist = playlist;
			retIntent.putExtra(EXTRA_FILENAME, filename);
			retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(retIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent retIntent = new Intent();
		retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_STATUS, status.name());
		retIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(retIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent retIntent = new Intent();
			retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			retIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current playlist with the expanded one before receivers are told.
			currentPlaylist = playlist;
			retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(retIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent retIntent = new Intent();
		retIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(retIntent);
	}
    
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if(intent != null) {
            final String action = intent.getAction();
            
            if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
            }	
		}
					
		return super.onStartCommand(intent, flags, startId);
	}
	
}
