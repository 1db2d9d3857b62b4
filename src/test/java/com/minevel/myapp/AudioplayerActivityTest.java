package com.minevel.myapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerActivityTest {
    private AppRunner runner;
    private ActivityController<AudioplayerActivity> controller;

    @Before
    public void setUp() {
        Audioplayer_1613490046_5ba634baee_PlaylistManager.setLoadedPlaylist(null);
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private RecyclerView start() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        final RecyclerView trackList = controller.get().findViewById(R.id.track_list);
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

        assertEquals(3, trackList.getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) trackList.getChildAt(0).findViewById(R.id.track_title)).getText().toString());
        assertTrue(controller.get().getFileStreamPath("playlist.json").exists());

        View window = controller.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target", "audioplayer.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
