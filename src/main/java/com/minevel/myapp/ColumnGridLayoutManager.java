/*
 * Widens a GridLayoutManager's column count on large screens so that columns stay close to the
 * width they would have across the full screen. The setSpanCount override stores the requested
 * count in spanCount. Attaching to a window records the RecyclerView and applies a computed count
 * through the superclass only. If the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout. Detaching clears the reference, so later computations
 * return the count unchanged.
 */
package com.minevel.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep the view alive. It refers to null before the first
     * attach and after each detach, and computeSpanCount then returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The span count asked for. A widened count goes to GridLayoutManager alone, so each attach
     * fits the columns from this one.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int currentSpanCount) {
        Context context;
        int widthPixels;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return currentSpanCount;

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: compute again once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return currentSpanCount;
        }

        context = recyclerView.getContext();

        // Only large screens are adjusted; other screens keep the requested count.
        if (ScreenUtils.isLargeScreen(context)) {
            final int availableWidthPixels = recyclerView.getWidth();
            widthPixels = ScreenUtils.getScreenWidthPixels(context) / currentSpanCount;
            // Try up to 9 span counts and keep the one whose column width is closest to the screen-based column width
            int minDiff = Integer.MAX_VALUE, bestCurrentSpanCount = currentSpanCount, newSpanCount;
            int newWidthPixels;
            int diff = Integer.MAX_VALUE, newDiff;
            // Example: a screen width of 1000 with count 2 gives a target of 500. A view 1600 wide
            // then gives 800 at count 2 (gap 300), 533 at count 3 (gap 33) and 400 at count 4 (gap
            // 100), so the loop stops and returns 3.
            for (int i = 0; i < 9; i++) {
                newSpanCount = currentSpanCount + i;
                newWidthPixels = availableWidthPixels / newSpanCount;
                newDiff = Math.abs(newWidthPixels - widthPixels);
                if (newDiff < minDiff) {
                    bestCurrentSpanCount = newSpanCount;
                    minDiff = newDiff;
                } else if (newDiff > diff) { // If this new difference is greater than the previous one, then stop
                    return bestCurrentSpanCount;
                }
                // Holds the previous gap, so an equal gap continues the search and only a rise
                // stops it.
                diff = newDiff;
            }

            return bestCurrentSpanCount;
        }

        return currentSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Must be set before computeSpanCount runs, which otherwise finds no view and keeps the
        // count.
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // Removing first makes this a one-shot listener; below Jelly Bean the older method
            // name is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Starts again from the requested count, not the count already applied. If the view
            // was detached in the meantime, the count stays unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
