/*
 * Robolectric tests that start playlist manager services with their own action intents and read
 * back the broadcasts, the static loaded playlist, AudioService.playlist and the persisted status.
 * setUp clears every manager's static playlist and AudioService.playlist, builds a fresh AppRunner
 * and records the player manager's five broadcasts into received. run starts the given intents and
 * then runs the runner to the end, so every check happens afterwards. Tracks are compared as one
 * string per track built by tracks, and only() insists on exactly one broadcast.
 */
package com.minevel.myapp;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static com.minevel.myapp.PlayerPlaylistManager.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist managers, driven with their own intents as a caller does: the one the player uses
 * job by job and rule by rule, the other three once each
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "playlist.json";
    private static final String ID = "pl-1";
    /**
     * Times in milliseconds, matching System.currentTimeMillis and File.setLastModified as
     * loadWithAge uses them.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    /**
     * A playlist file as the app saves one
     */
    private static final String SAVED_JSON = "{\"id\":\"pl-1\",\"title\":\"Walk\",\"description\":\"For a walk\","
      + "\"author\":\"Ann\",\"tracks\":["
      + "{\"fileName\":\"http://localhost/a.mp3\",\"title\":\"A\",\"description\":\"First\",\"trackType\":\"music\"},"
      + "{\"fileName\":\"http://localhost/b.mp3\",\"title\":\"B\",\"description\":\"Second\",\"trackType\":\"speech\"}]}";
    /**
     * What tracks() gives for SAVED_JSON: one line per track, in file order.
     */
    private static final List<String> SAVED_TRACKS = asList(
      "http://localhost/a.mp3 | A | First | music",
      "http://localhost/b.mp3 | B | Second | speech");
    /**
     * The tracks of the app's arrays
     */
    private static final List<String> APP_TRACKS = asList(
      "http://localhost:8080/audio/morning.mp3 | Morning | A quiet start | music",
      "http://localhost:8080/audio/noon.mp3 | Noon | Bright and busy | music",
      "http://localhost:8080/audio/evening.mp3 | Evening | Slow and calm | music");

    private AppRunner runner;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // These playlists are set through static calls and AudioService.playlist is a static
        // field, so each test starts them from null.
        PlayerPlaylistManager.setLoadedPlaylist(null);
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        DevPlaylistManager.setCurrentPlaylist(null);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        runner = new AppRunner();
        // Records only the player manager's broadcasts; loadsExpandsAndSaves adds a listener for
        // the manager it tests.
        listen(getActionPrefix());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void loadOfAFreshFile() throws IOException {
        write(FILE, SAVED_JSON);

        // A fresh file with no max age loads and sets both the manager's playlist and
        // AudioService.playlist to the same object; the persisted status is FRESH.
        run(job("LOAD").putExtra(EXTRA_FILENAME, FILE));

        Intent loaded = only(BROADCAST_PLAYLIST_LOADED);
        assertEquals(FILE, loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals(ID, loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(SAVED_TRACKS, tracks(getLoadedPlaylist()));
        assertSame(getLoadedPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(runner.app));
    }

    @Test
    public void loadOfAnOldFileIsStale() throws IOException {
        // Two hours old against a one-hour max age is STALE: NOT_LOADED carries the status, and
        // neither playlist is set.
        assertEquals(PlaylistStatus.STALE, loadWithAge(System.currentTimeMillis() - 2 * HOUR, HOUR));

        assertEquals(PlaylistStatus.STALE.name(), only(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertNull(getLoadedPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // No file was written, so the load ends NOT_FOUND and the broadcast names the file asked
        // for.
        run(job("LOAD").putExtra(EXTRA_FILENAME, FILE));

        Intent notLoaded = only(BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.getStringExtra(EXTRA_STATUS));
        assertEquals(FILE, notLoaded.getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(runner.app));
    }

    @Test
    public void loadWithAnEmptyFileNameIsAnError() {
        // An empty file name is reported through BROADCAST_ERROR, not NOT_LOADED as a missing file
        // is.
        run(job("LOAD").putExtra(EXTRA_FILENAME, ""));

        assertEquals(PlaylistStatus.ERROR_LOADING.name(), only(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(runner.app));
    }

    @Test
    public void loadAfterACancelIsCancelled() throws IOException {
        write(FILE, SAVED_JSON);

        // CANCEL started before LOAD makes a valid file's load end as CANCELLED_LOADING, with the
        // file name on the error and no playlist loaded.
        run(job("CANCEL"), job("LOAD").putExtra(EXTRA_FILENAME, FILE));

        Intent error = only(BROADCAST_ERROR);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA_STATUS));
        assertEquals(FILE, error.getStringExtra(EXTRA_FILENAME));
        assertNull(getLoadedPlaylist());
    }

    @Test
    public void loadOfAFileWithoutAPlaylistIsAnError() throws IOException {
        // An empty file gives ERROR_LOADING on NOT_LOADED, and the persisted status no longer
        // counts as loading.
        write(FILE, "");

        run(job("LOAD").putExtra(EXTRA_FILENAME, FILE));

        assertEquals(PlaylistStatus.ERROR_LOADING.name(), only(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertNull(getLoadedPlaylist());
        assertFalse(isLoadingOrExpanding(runner.app));
    }

    @Test
    public void expandAddsTheAppsTracksAndSaves() {
        // The loaded playlist has no tracks; EXPAND fills it from the four resource arrays that
        // withArrays adds.
        setLoadedPlaylist(playlist());

        run(withArrays(job("EXPAND")).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // EXPANDED comes before SAVED, and the expanded playlist keeps its id and text fields
        // while gaining exactly the app's three tracks.
        assertEquals(asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), actions());
        assertEquals(ID, received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(FILE, received.get(1).getStringExtra(EXTRA_FILENAME));
        Playlist expanded = getLoadedPlaylist();
        assertEquals(APP_TRACKS, tracks(expanded));
        assertSame(expanded, AudioService.playlist);
        assertEquals(asList(ID, "Walk", "For a walk", "Ann"),
          asList(expanded.id, expanded.title, expanded.description, expanded.author));
        assertTrue(runner.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, readStatus(runner.app));
    }

    @Test
    public void expandWithoutSaveAfterExpandingWritesNoFile() {
        setLoadedPlaylist(playlist());

        // Without EXTRA_SAVE_AFTER_EXPANDING only EXPANDED is sent, no file appears and the status
        // stays EXPANDED.
        run(withArrays(job("EXPAND")).putExtra(EXTRA_FILENAME, FILE));

        assertEquals(singletonList(BROADCAST_PLAYLIST_EXPANDED), actions());
        assertEquals(3, getLoadedPlaylist().tracks.size());
        assertFalse(runner.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.EXPANDED, readStatus(runner.app));
    }

    @Test
    public void expandWithNothingLoadedIsAnError() {
        // Nothing is loaded and no file name is given, so the error carries ERROR_EXPANDING but no
        // playlist id.
        run(withArrays(job("EXPAND")));

        Intent error = only(BROADCAST_ERROR);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA_STATUS));
        assertFalse(error.hasExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(runner.app));
    }

    @Test
    public void saveWritesAFileThatLoadsBackTheSameTracks() throws IOException {
        write("source.json", SAVED_JSON);
        run(job("LOAD").putExtra(EXTRA_FILENAME, "source.json"));
        // Drops the broadcasts of the setup load, so only() sees just the SAVE result.
        received.clear();

        run(job("SAVE").putExtra(EXTRA_FILENAME, FILE));

        assertEquals(FILE, only(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(runner.app));
        // Clearing the playlist before reloading shows that the tracks and description come from
        // the file just written.
        setLoadedPlaylist(null);
        run(job("LOAD").putExtra(EXTRA_FILENAME, FILE));
        assertEquals(SAVED_TRACKS, tracks(getLoadedPlaylist()));
        assertEquals("For a walk", getLoadedPlaylist().description);
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // With nothing persisted yet, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(runner.app));
        // Writes each status name straight into the manager's preferences under STATUS and checks
        // that readStatus parses it. isExpanding must hold for EXPANDING alone,
        // isLoadingOrExpanding also for LOADING, and isSavingOrExpanding also for SAVING.
        SharedPreferences prefs = runner.app.getSharedPreferences(
          "com.alex_sample.myapp.Audioplayer_1613490046_5ba634baee.PlaylistManager", Context.MODE_PRIVATE);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            prefs.edit().putString("STATUS", status.name()).commit();
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(status, readStatus(runner.app));
            assertEquals(status.name(), expanding, isExpanding(runner.app));
            assertEquals(status.name(), expanding || status == PlaylistStatus.LOADING, isLoadingOrExpanding(runner.app));
            assertEquals(status.name(), expanding || status == PlaylistStatus.SAVING, isSavingOrExpanding(runner.app));
        }
    }

    @Test
    public void ageCheckCountsFromTheFilesLastModified() throws IOException {
        long now = System.currentTimeMillis();
        // Half an hour old with a one-hour limit is fresh. A time one hour ahead is stale even
        // with a day's limit. A max age of 0 turns the check off, so thirty days old is still
        // fresh.
        assertEquals("within the max age", PlaylistStatus.FRESH, loadWithAge(now - HOUR / 2, HOUR));
        assertEquals("in the future", PlaylistStatus.STALE, loadWithAge(now + HOUR, DAY));
        assertEquals("no max age", PlaylistStatus.FRESH, loadWithAge(now - 30 * DAY, 0));
    }

    @Test
    public void cancelReachingAnExpandCancelsIt() {
        Playlist loaded = playlist();
        setLoadedPlaylist(loaded);

        // CANCEL before EXPAND: the error names the loaded playlist's id, and the same playlist
        // object stays loaded with no tracks added.
        run(job("CANCEL"), withArrays(job("EXPAND")));

        Intent error = only(BROADCAST_ERROR);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA_STATUS));
        assertEquals(ID, error.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(runner.app));
        assertSame(loaded, getLoadedPlaylist());
        assertTrue(loaded.tracks.isEmpty());
    }

    @Test
    public void audioplayerPlaylistManagerLoadsExpandsAndSaves() throws IOException {
        loadsExpandsAndSaves(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPackagePrefix(),
          "com.example.myapp.PlaylistManager.extra.", AudioplayerPlaylistManager::setLoadedPlaylist,
          AudioplayerPlaylistManager::getLoadedPlaylist, AudioplayerPlaylistManager::getStatus);
    }

    @Test
    public void devPlaylistManagerLoadsExpandsAndSaves() throws IOException {
        loadsExpandsAndSaves(DevPlaylistManager.class,
          DevPlaylistManager.getActionPrefix(),
          "com.example_dev.myapp.PlaylistManager.extra.",
          DevPlaylistManager::setCurrentPlaylist,
          DevPlaylistManager::getCurrentPlaylist,
          DevPlaylistManager::readStatus);
    }

    @Test
    public void playlistManagerLoadsExpandsAndSaves() throws IOException {
        loadsExpandsAndSaves(PlaylistManager.class, PlaylistManager.getActionPrefix(),
          "com.minevel.myapp.PlaylistManager.extra.", PlaylistManager::setCurrentPlaylist,
          PlaylistManager::getCurrentPlaylist, PlaylistManager::readStatus);
    }

    /**
     * Expands a loaded playlist and saves it, loads that file back, and saves it again, with the
     * manager's own actions and extras; a file without a playlist then fails to load
     */
    private void loadsExpandsAndSaves(Class<? extends Service> manager, String prefix, String extras,
                                      Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                                      Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        // Adds a listener for this manager's five broadcasts, and actions() then lists only
        // broadcasts with this manager's prefix.
        listen(prefix);
        setPlaylist.accept(playlist());
        // Extras are keyed with the prefix passed in for this manager, not with the player
        // manager's constants.
        run(new Intent(prefix + "action.EXPAND", null, runner.app, manager)
          .putExtra(extras + "FILES_RES_ID", R.array.track_files)
          .putExtra(extras + "TITLES_RES_ID", R.array.track_titles)
          .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
          .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.track_types)
          .putExtra(extras + "FILENAME", FILE)
          .putExtra(extras + "SAVE_AFTER_EXPANDING", true));
        assertEquals(asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(APP_TRACKS, tracks(playlist.get()));
        // This manager also publishes the expanded playlist as AudioService.playlist.
        assertSame(playlist.get(), AudioService.playlist);

        setPlaylist.accept(null);
        received.clear();
        run(new Intent(prefix + "action.LOAD", null, runner.app, manager).putExtra(extras + "FILENAME", FILE));
        assertEquals(singletonList(prefix + "broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(ID, received.get(0).getStringExtra(extras + "PLAYLIST_ID"));
        assertEquals(APP_TRACKS, tracks(playlist.get()));

        received.clear();
        run(new Intent(prefix + "action.SAVE", null, runner.app, manager).putExtra(extras + "FILENAME", "copy.json"));
        assertEquals(singletonList(prefix + "broadcast.PLAYLIST_SAVED"), actions());
        assertTrue(runner.app.getFileStreamPath("copy.json").exists());
        assertEquals(PlaylistStatus.SAVED, status.apply(runner.app));

        received.clear();
        // The same empty-file failure as in the player manager tests, here through this manager's
        // own LOAD action.
        write("empty.json", "");
        run(new Intent(prefix + "action.LOAD", null, runner.app, manager).putExtra(extras + "FILENAME", "empty.json"));
        assertEquals(singletonList(prefix + "broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(runner.app));
    }

    /**
     * Records the broadcasts of the manager whose actions have this prefix
     */
    private void listen(String prefix) {
        List<String> actions = new ArrayList<>();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
            actions.add(prefix + "broadcast." + name);
        runner.listen(received::add, actions);
    }

    /**
     * An intent for a job of the manager the player uses
     */
    private Intent job(String name) {
        // An explicit intent for PlayerPlaylistManager, using the action prefix that its
        // getActionPrefix reports.
        return new Intent(getActionPrefix() + "action." + name, null, runner.app,
          PlayerPlaylistManager.class);
    }

    private static Intent withArrays(Intent expand) {
        return expand.putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
          .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
          .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
          .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    private void run(Intent... intents) {
        for (Intent intent : intents)
            runner.app.startService(intent);
        // All intents are started before one runAll, and the cancel tests rely on CANCEL being
        // started ahead of the job it cancels.
        runner.runAll();
    }

    /**
     * Loads the saved file with the given last modified time and max age
     *
     * @return The status the load ended with
     */
    private PlaylistStatus loadWithAge(long lastModified, long maxAge) throws IOException {
        // setLastModified returns false when the time cannot be set, which would leave the wrong
        // age in the file, so its result is asserted.
        assertTrue(write(FILE, SAVED_JSON).setLastModified(lastModified));
        // EXTRA_MAX_AGE_MILLISECS sets the allowed age; the status read afterwards is the one the
        // load persisted.
        run(job("LOAD").putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge));
        return readStatus(runner.app);
    }

    private File write(String name, String content) throws IOException {
        try (OutputStream out = runner.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
        return runner.app.getFileStreamPath(name);
    }

    /**
     * A playlist with no tracks yet, as the player makes one
     */
    private static Playlist playlist() {
        // Uses the same id as SAVED_JSON, so checks on EXTRA_PLAYLIST_ID hold for either source.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Walk");
        expander.description = "For a walk";
        expander.author = "Ann";
        return expander.build();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction());
        return actions;
    }

    /**
     * @return The one broadcast received, after checking that it has this action
     */
    private Intent only(String action) {
        // Fails unless exactly one broadcast was received and it has this action.
        assertEquals(singletonList(action), actions());
        return received.get(0);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem track : playlist.tracks)
            tracks.add(track.fileName + " | " + track.title + " | " + track.description + " | " + track.trackType);
        return tracks;
    }
}
