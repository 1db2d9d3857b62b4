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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in a service on a separate
 * handler thread. It loads, expands and saves playlists.
 */
public class PlayerPlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, so a receiver filtering on getActionPrefix()
     * matches both; extras use EXTRA_PREFIX instead.
     */
    private static final String ACTION_PREFIX =
        "com.alex_sample.myapp.Audioplayer_1613490046_5ba634baee.PlaylistManager.";

    /**
     * Prefix of the names of the extras.
     */
    private static final String EXTRA_PREFIX = "com.alex_sample.myapp.PlaylistManager.";

    /**
     * Use action LOAD to load a playlist. Provide the name of the file using the FILENAME
     * extra and the maximum age of the playlist using the MAX_AGE_MILLISECS extra.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Use action SAVE to save the loaded playlist. Provide the name of the file using the
     * FILENAME extra.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Use action EXPAND to expand a playlist. The playlist being expanded must already be loaded.
     * You also need to provide the following integer resource ids:
     * <ul>
     * <li> FILES_RES_ID
     * <li> TITLES_RES_ID
     * <li> DESCRIPTIONS_RES_ID
     * <li> TRACK_TYPES_RES_ID
     * </ul>
     * You can optionally provide an extra with boolean SAVE_AFTER_EXPANDING, to save the playlist
     * after it is expanded. Then, you should also provide the name of the file using the
     * FILENAME extra.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Use action CANCEL to cancel the action that is being executed. It is handled in
     * onStartCommand, which then stops the service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the shared preferences file that keeps the current status of PlaylistManager.
     */
    private static final String PM_PREFS_NAME =
        "com.alex_sample.myapp.Audioplayer_1613490046_5ba634baee.PlaylistManager";
    /**
     * Key in shared preferences of the current status in PlaylistManager.
     */
    private static final String STATUS = "STATUS";

    /**
     * Provide the name of the file to open a playlist or save a playlist like an extra with this
     * name.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Name of the extra that holds the id of a playlist in broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Provide the maximum age of a playlist in milliseconds like a long extra with this name.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Provide the resource id of the array with track files to expand with an integer extra with
     * this name.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Provide the resource id of the array with track titles to expand with an integer extra with
     * this name.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Provide the resource id of the array with track descriptions to expand with an integer extra
     * with this name.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Provide the resource id of the array with track types to expand with an integer extra with
     * this name.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Provide a boolean with this name to indicate that the playlist should be saved after
     * expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Name for the extra with the current status in PlaylistManager, sent with the error and
     * not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * A String with this broadcast intent shows that a playlist was loaded. The PLAYLIST_ID
     * extra holds the id of the new playlist that was loaded and the FILENAME extra holds
     * the file name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * A String with this broadcast intent shows that a playlist was expanded. The PLAYLIST_ID
     * extra holds the id of the playlist that was expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * A String with this broadcast intent shows that a playlist was saved. The FILENAME
     * extra holds the name of the file where the playlist was saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * A String with this broadcast intent shows that loading or expanding a playlist or saving to
     * a file failed or was cancelled. FILENAME (for load and save) or PLAYLIST_ID (for expand)
     * specifies the file name or playlist id of the playlist for which the operation failed (which
     * is null if no playlist exists yet). STATUS (see above) holds the exact status, which can e.g.
     * be ERROR_SAVING.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * A String with this broadcast intent shows that loading a playlist gave no playlist. The
     * actual status in PlaylistManager can be found in EXTRA_STATUS. The EXTRA_FILENAME extra is
     * the one sent with the ACTION_LOAD intent.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Static so the playlist outlives one service instance; EXPAND and SAVE work on whatever is
     * stored here, and getLoadedPlaylist exposes it to other classes.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onDestroy on the main thread reads it while the worker thread writes it.
     * setStatus also persists it for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public PlayerPlaylistManager() {
        // Requests run one at a time, in arrival order, on this worker thread.
        super("PlayerPlaylistManager");
    }

    /**
     * Get an Intent to load a playlist, with the ACTION_LOAD action, the FILENAME extra and the
     * MAX_AGE_MILLISECS extra.
     *
     * @param context  for creating the Intent.
     * @param filename to use when creating the Intent.
     * @return the Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
            PlayerPlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so loads started from this
        // intent are never STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename  to load the playlist from.
     * @param maxMillis maximum age in millis for the playlist.
     * @return the playlist loaded or null in case of any error, or it was stale.
     */
    private Playlist loadPlaylist(String filename, long maxMillis) {
        Playlist result = null;
        // Kept in a field so a cancel arriving on the main thread can stop this read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long age;
            try {
                // Time is taken before reading, so the read's own duration is not counted toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns null; only a failed one changes the
                // status, to ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is read time minus saved timestamp, e.g. 1,000,000 - 940,000 = 60,000
                    // ms.
                    age = now - loader.lastModifiedMillis;
                    // With a limit of 86,400,000 ms, an age of 60,000 is fresh. A negative age
                    // (timestamp in the future) counts as stale unless maxMillis <= 0 turns the
                    // check off.
                    if (maxMillis <= 0 || (age >= 0 && age <= maxMillis)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the status of PlaylistManager from the shared preferences file.
     * @param context from which to read.
     * @return the status read.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS)))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Get the action prefix. This allows classes from other packages to filter the intents and broadcasts
     * sent from this service, and get the names of the intents and broadcasts, for receiving them.
     *
     * @return the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the loaded playlist.
     *
     * @param playlist to set.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is handled; every broadcast from this service is local to the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, a running write is left alone; only reads are cancelled here.
        // onStartCommand cancels without this check.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()) )
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before reading, so isLoadingOrExpanding reports the load to other
                // components.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms (24 hours) applies only when the extra is missing;
                // createLoadIntent always sends 0.
                long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxMillis);
                    // Report the load only if it was not cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        // Cancellation wins even when a playlist was read, so that playlist is
                        // dropped and not stored. An expander cancelled earlier in this instance
                        // also makes the load count as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent endIntent = new Intent();
                            endIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            endIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            endIntent.putExtra(EXTRA_FILENAME, filename);
                            endIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(endIntent);
                        } else {
                            Intent endIntent = new Intent();
                            endIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            endIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason the load gave no playlist, such as NOT_FOUND or
                            // STALE.
                            endIntent.putExtra(EXTRA_STATUS, status.name());
                            endIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(endIntent);
                        }
                    }
                }
                else {
                    // A null or empty file name is reported as ERROR_LOADING without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a setLoadedPlaylist call during expansion does not change the
                // playlist being expanded.
                Playlist playlist_orig = loadedPlaylist;
                if (playlist_orig != null) {
                    String origId = playlist_orig.id;
                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for resource id 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int ttId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point skips reading resources entirely.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_orig.id);
                        return;
                    } else if (playlist_orig != null) {
                        playlist = null;
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so ACTION_CANCEL or onDestroy can stop the build;
                            // author, description and iconPath are copied from the original.
                            expander = new Playlist.PlaylistExpander(playlist_orig.id, playlist_orig.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descs = res.getStringArray(descId);
                                String[] ttypes = res.getStringArray(ttId);
                                expander.author = playlist_orig.author;
                                expander.description = playlist_orig.description;
                                expander.iconPath = playlist_orig.iconPath;
                                playlist = expander
                                    .addTracks(files, titles, descs, ttypes).build();
                            }
                        }
                    } else playlist = null;
                    // Checked before the result, so a cancel during the build is reported as
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent endIntent = new Intent();
                        endIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        endIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, so receivers see the expanded playlist.
                        loadedPlaylist = playlist;
                        endIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(endIntent);
                        // The save sends its own SAVED or ERROR broadcast after the EXPANDED one.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    }
                } else {
                    // With no loaded playlist, the error broadcast has neither a file name nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is loaded at this moment; if none is loaded, this
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Save playlist.
     *
     * @param playlist to save.
     * @param filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name falls through to ERROR_SAVING.
        if (!((playlist == null) || (filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees a writing handler while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Skips the error tail; only invalid input or an IOException reach it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set a new status.
     *
     * @param ps to set.
     */
    private void setStatus(PlaylistStatus ps) {
        // The field is set first because the broadcasts read it; the persisted copy is for
        // readStatus.
        status = ps;
        writeStatus(STATUS, ps);
    }

    /**
     * Broadcast that a playlist was saved.
     *
     * @param filename to use when broadcasting the intent.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent endIntent = new Intent();
        endIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        endIntent.addCategory(Intent.CATEGORY_DEFAULT);
        endIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(endIntent);
    }

    /**
     * Write a new status to the shared preferences file.
     * @param key  to use for the status.
     * @param status to write.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status can be read by readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast that there was an error loading, expanding or saving a playlist.
     *
     * @param filename of the playlist.
     * @param id of the expanded playlist.
     */
    private void broadcastError(String filename, String id) {
        Intent endIntent = new Intent();
        endIntent.setAction(BROADCAST_ERROR);
        endIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must set it beforehand.
        endIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) endIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) endIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(endIntent);
    }

    /**
     * Get the loaded playlist.
     *
     * @return the loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request
        // already running on the worker. The queued cancel intent itself is ignored by
        // onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Check if the PlaylistManager service is currently expanding a playlist.
     * @param context from which to read.
     * @return true if it is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they work without a running service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the PlaylistManager service is currently loading or expanding a playlist.
     * @param context from which to read.
     * @return true if it is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the PlaylistManager service is currently saving or expanding a playlist.
     * @param context from which to read.
     * @return true if it is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }
}
