/*
 * Robolectric tests of AudioplayerActivity in native graphics mode, each with its own AppRunner, a
 * cleared player playlist and shadow media info for every data source. startWith writes a
 * two-track playlist file before the activity starts, and start builds the activity and waits for
 * rows in its track list. Tests then tap or long-press rows and check the cache service's files,
 * the player's data source, the info dialogs, toasts and the activity's error message. tearDown
 * destroys the activity, if one was built, before stopping the runner.
 */
package com.minevel.myapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerActivityTest {
    private AppRunner runner;
    private ActivityController<AudioplayerActivity> controller;

    @Before
    public void setUp() {
        // The loaded playlist is set through a static method, so it is cleared before each test to
        // keep one test's playlist from reaching the next.
        PlayerPlaylistManager.setLoadedPlaylist(null);
        runner = new AppRunner();
        // Every data source the shadow player opens reports a duration of 1000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        runner.stop();
    }

    /**
     * Starts the player on a saved playlist of the two tracks, as an earlier run left it
     */
    private RecyclerView startWith(String firstUrl, String secondUrl) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("saved", "Saved")
          .addTracks(new String[]{firstUrl, secondUrl}, new String[]{"One", "Two"},
            new String[]{"First track", "Second track"}, new String[]{"music", "music"})
          .build();
        // Written to playlist.json before the activity starts, so the activity shows these two
        // tracks rather than the three it shows on a fresh start.
        new Playlist.PlaylistLoader(playlist).save(runner.app, "playlist.json");
        return start();
    }

    private RecyclerView start() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        final RecyclerView trackList = controller.get().findViewById(R.id.track_list);
        // Waits both for adapter items and for rows laid out, since the tests click the views from
        // getChildAt.
        runner.runUntil(() -> trackList.getAdapter().getItemCount() > 0 && trackList.getChildCount() > 0);
        return trackList;
    }

    /**
     * The start: the app's tracks show, and a picture of the window is saved to target/
     */
    @Test
    public void startShowsTheTracks() throws Exception {
        RecyclerView trackList = start();
        runner.runAll();

        // A fresh start with no saved playlist shows the app's three tracks and writes
        // playlist.json.
        assertEquals(3, trackList.getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) trackList.getChildAt(0).findViewById(R.id.track_title)).getText().toString());
        assertTrue(controller.get().getFileStreamPath("playlist.json").exists());

        View window = controller.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The picture goes to target/audioplayer.png under the working directory; that directory
        // must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "audioplayer.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void tappedTrackIsDownloadedAndPlayedThenPlaysAtOnceWhenCached() throws Exception {
        byte[] audio = "ID3 audio bytes".getBytes("UTF-8");
        String url = runner.serve("/one.mp3", "audio/mpeg", audio);
        RecyclerView trackList = startWith(url, runner.serve("/two.mp3", "audio/mpeg", audio));
        final AudioService audioService = runner.service(AudioService.class);

        // The first tap downloads the track through the cache service and hands the player the
        // cached file, not the URL.
        trackList.getChildAt(0).performClick();
        runner.runUntil(() -> audioService.player != null && audioService.player.isPlaying());

        assertArrayEquals(audio, Files.readAllBytes(new File(runner.cacheService.getCachedPath(url)).toPath()));
        assertEquals(DataSource.toDataSource(runner.cacheService.getCachedPath(url)),
          shadowOf(audioService.player).getDataSource());

        // Cached now: the tap hands the file to the player at once, with no download
        trackList.getChildAt(0).performClick();
        // The second tap starts exactly one service, with ACTION_PLAY, and nothing after it.
        assertEquals(AudioService.ACTION_PLAY, shadowOf(runner.app).getNextStartedService().getAction());
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    private String trackInfoText(int id) {
        // Reads a text view of dialog 2, which these tests show is the track info dialog.
        return ((TextView) shadowOf(controller.get()).getDialogById(2).findViewById(id)).getText().toString();
    }

    /**
     * Starts the player and taps its first track, served at the url, until it is cached
     */
    private RecyclerView startWithCached(String url) throws Exception {
        // The second track gets the same URL with ?2 added, a different cache key, so only the
        // first row is downloaded.
        RecyclerView trackList = startWith(url, url + "?2");
        trackList.getChildAt(0).performClick();
        runner.runUntil(() -> runner.cacheService.isCached(url));
        return trackList;
    }

    @Test
    public void trackInfoShowsTheTagsOfTheCachedFile() throws Exception {
        String url = runner.serve("/one.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        RecyclerView trackList = startWithCached(url);
        String path = runner.cacheService.getCachedPath(url);
        // The tags are registered for the cached path, so they appear only if the lookup reads the
        // downloaded file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");

        trackList.getChildAt(0).performLongClick();
        // Right after the long press the lookup shows dialog 3, a ProgressDialog; by the time the
        // info dialog shows, it has been removed.
        Dialog lookingUp = shadowOf(controller.get()).getDialogById(3);
        assertTrue(lookingUp instanceof ProgressDialog && lookingUp.isShowing());
        runner.runUntil(() -> controller.get().trackInfoDialogShown);

        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());
        assertEquals("Sunrise", trackInfoText(R.id.track_info_title));
        assertEquals("The Band", trackInfoText(R.id.track_info_artist));
        assertEquals("Days", trackInfoText(R.id.track_info_album));
        // The description comes from the playlist and the file name shows the URL, while title,
        // artist and album come from the file's tags.
        assertEquals("First track", trackInfoText(R.id.track_info_description));
        assertEquals(url, trackInfoText(R.id.track_info_file_name));
    }

    @Test
    public void trackInfoOfATrackNotCachedShowsTheItemAlone() throws Exception {
        // Nothing serves these URLs and no tap happens, so neither track is cached; the info
        // dialog still opens, with an empty title and the playlist's own fields.
        RecyclerView trackList = startWith("http://127.0.0.1:1/one.mp3", "http://127.0.0.1:1/two.mp3");

        trackList.getChildAt(1).performLongClick();
        runner.runUntil(() -> controller.get().trackInfoDialogShown);

        assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());
        assertEquals("", trackInfoText(R.id.track_info_title));
        assertEquals("Second track", trackInfoText(R.id.track_info_description));
        assertEquals("http://127.0.0.1:1/two.mp3", trackInfoText(R.id.track_info_file_name));
    }

    @Test
    public void failedTrackInfoLookupShowsAToast() throws Exception {
        String url = runner.serve("/one.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        RecyclerView trackList = startWithCached(url);
        // The retriever throws for the cached file; the activity answers with the
        // unable_to_get_track_info toast and opens neither dialog.
        ShadowMediaMetadataRetriever.addException(
          DataSource.toDataSource(runner.cacheService.getCachedPath(url)), new IllegalArgumentException("corrupt"));

        trackList.getChildAt(0).performLongClick();
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertNull(shadowOf(controller.get()).getDialogById(2));
    }

    /**
     * Errors -1 (the download failed) and -3 (it could not start) keep their message; others not
     */
    @Test
    public void failedLoadsKeepTheMessageOfErrorsMinusOneAndMinusThree() throws Exception {
        // The first track is served as text/html, so its download fails; the second is an ordinary
        // file but is tapped with no network.
        String refused = runner.serve("/page.mp3", "text/html", "<html></html>".getBytes("UTF-8"));
        String offline = runner.serve("/two.mp3", "audio/mpeg", new byte[]{1});
        RecyclerView trackList = startWith(refused, offline);
        final AudioplayerActivity player = controller.get();

        trackList.getChildAt(0).performClick();
        // The message kept is the failed track's URL.
        runner.runUntil(() -> player.trackErrorMessage != null);
        assertEquals(refused, player.trackErrorMessage);

        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        trackList.getChildAt(1).performClick();
        // The offline tap sets the message at once, with no runner step between the click and the
        // check.
        assertEquals(offline, player.trackErrorMessage);

        // A cancel error reported straight to a new listener leaves the earlier message in place.
        new PlayerTrackLoadListener(player, null).onError("cancelled", TrackLoader.ERROR_CANCELLED);
        assertEquals(offline, player.trackErrorMessage);
    }
}
