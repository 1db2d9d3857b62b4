/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks work from any component without the service instance. The static currentPlaylist links
 * the steps: a successful load or expand stores its result there before broadcasting. Expand and
 * save read it, so they end with an error broadcast unless a playlist was loaded or set first.
 * Cancel requests arrive through onStartCommand on the main thread and reach the running work
 * through volatile fields.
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

// Service to load, save and expand playlists
public class DevPlaylistManager extends IntentService {
	
	 // Intent Actions
	private static final String ACTION_LOAD = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.example_dev.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example_dev.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example_dev.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example_dev.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example_dev.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example_dev.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.example_dev.myapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example_dev.myapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example_dev.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    // Playlist currently loaded in memory
	private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread. The preference copy
     * keeps the last status after this instance is gone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	// Objects responsible to load and expand a playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request; the load and expand branches check it after their work.
	 */
	private volatile boolean cancelled;
	
	public DevPlaylistManager() {
		super("DevPlaylistManager");
	}
		
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so the file is used
	 * however old. Intents without this extra get one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, DevPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as both loading and saving, because an expand can end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared start of the ACTION_ and BROADCAST_ strings, for receivers that match these actions.
     * The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.example_dev.myapp.Audioplayer_1613490095_695483b25e.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN until a status has been stored. The stored text must be a PlaylistStatus
     * constant name, as saveStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Static, so the playlist outlives each service instance and is shared with every caller in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // During a save, loader is the saving loader, so it is not marked cancelled. A pending or
        // running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
		    expander.cancel();

        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) { // Load a playlist
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename ends the request with ERROR_LOADING and an error
            // broadcast.
            if (filename == null || "".equals(filename)) { // No filename to load from: quit
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Attempt to load a playlist from a file
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Any of the three cancel signals wins over the result: the status left by
            // loadPlaylist, even FRESH, is overwritten with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // The loading was cancelled: notify and return
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else { // Error loading the playlist
                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // travels in the broadcast so receivers can tell why.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) { // Expand a playlist
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured before playlist is replaced by the expanded copy, so later error broadcasts
            // still carry the original id.
            final String uuid = playlist.id;

            // All four resource-id extras must name string arrays. A missing extra leaves 0, which
            // getStringArray rejects with Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null one does not, and savePlaylist then ends
            // with ERROR_SAVING after the expanded broadcast.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (expander != null) {
                        // Expand the playlist with the track files, titles, descriptions and types from the resources
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.iconPath = playlist.iconPath;
                        // The expander starts from the current playlist's id and title and takes
                        // over its author and icon path. It then builds a new playlist with the
                        // resource tracks added.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                        playlist = null;
                } else
                    playlist = null;
            }

            // A cancel from onStartCommand or onDestroy can mark the expander while addTracks
            // runs; that result is then dropped.
            if (expander != null && expander.isCancelled()) { // Cancelled state reached while expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, uuid);
                return;
            }

            if (playlist != null) {
                // Update the current playlist in internal structures
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                broadcastPlaylistExpanded(playlist);

                // Runs after the broadcast, so receivers see EXPANDED first; the status then moves
                // through SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, uuid);
            }
			return;
		}
		
		if (ACTION_SAVE.equals(action)) { // Save a playlist
			setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current, possibly null, which savePlaylist reports as
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        // ACTION_CANCEL is handled in onStartCommand
	}

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Load the playlist from a file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) { // Loading was cancelled or failed: return
                    // A failed load ends as ERROR_LOADING; the caller reports a cancelled one.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long fileAgeMillisecs = now - loader.lastModifiedMillis;

                // A non-positive max age skips the check. Otherwise, with a one-day limit
                // (86,400,000 ms), a file changed 2 hours ago (age 7,200,000) is FRESH, and one
                // changed 2 days ago is STALE. A modification time later than now gives a negative
                // age, which is also STALE.
                if (maxAgeMillisecs <= 0 || !(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                    // Get a playlist from the loaded data, ready to use
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Add playlist to internal structures
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A stale file yields no playlist, so the caller sends the not-loaded
                    // broadcast.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to a file
        if (playlist != null  && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during the save reaches this saving loader,
            // while onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the playlist or filename is missing or the save threw; a successful save
        // returns before this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels the running work on a cancel request
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued. These fields
				// therefore reach the work the worker thread is running now, rather than waiting
				// behind it.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still queued; onHandleIntent matches no action for it and returns.
		return super.onStartCommand(intent, flags, startId);
	}
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus elsewhere in this process sees the new status
        // as soon as this returns.
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Create an Intent to notify the completion
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers reading getCurrentPlaylist get the loaded playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Create an Intent to notify the completion
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stores the expanded copy as current before receivers are told.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step failed or was cancelled. Filename and id
        // are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
}
