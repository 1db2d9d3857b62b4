package com.minevel.myapp;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * @return The span count of a manager of 3 columns once its view, of the given width, is laid
     * out in a window, taken out of it and put back
     */
    private int spanCountInAViewOf(int widthPixels) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(widthPixels, 100));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(widthPixels, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-land-mdpi")
    public void largeScreenFitsMoreColumnsToTheViewWidth() {
        // Columns a third of the 1200 px screen wide: 4 of 400 px fit 1600 px best
        assertEquals(4, spanCountInAViewOf(1600));
    }

    @Test
    public void otherScreensKeepTheirColumns() {
        assertEquals(3, spanCountInAViewOf(1600));
    }
}
