/*
 * Picks a RecyclerView grid's column count from the view's width, so each column stays close to
 * the width it would have at the default count across the whole screen. The default is the first
 * span count ever set, kept in spanCount, and attaching to a window recomputes from it. If the
 * view has not been measured yet, a one-shot global layout listener recomputes once layout is
 * done. The view is held weakly and cleared on detach, so without a view the default is returned.
 */
package com.peltavik.songs.amardig;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/* A GridLayoutManager that adjusts its number of columns to the width
 * of the RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    
    public ColumnGridLayoutManager(Context context, int cols) {
        super(context, cols);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Removes itself before recomputing, so it runs once per unmeasured attach.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Deprecated call for API levels below 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)
                    recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return defaultSpanCount;
        }

        // A width of 0 means the view has not been laid out yet, so the default is used until the
        // listener fires.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(rv));
            return defaultSpanCount;
        }

        Context c = rv.getContext();
        int screenWidthDp = -1;

        // With dynamic columns off the default count is kept.
        if (ScreenUtils.useDynamicColumns(c)) {
            screenWidthDp = ScreenUtils.getScreenWidth(c);
        } else {
            return defaultSpanCount;
        }

        // Converts the view's pixel width to dp so it matches the screen width units.
        int recyclerViewW = (int) (rv.getWidth() / c.getResources().getDisplayMetrics().density);

        // E.g. screen 360dp, default 2: target 180dp; a 600dp view gives 300 (diff 120) at 2, 200
        // (diff 20) at 3, 150 (diff 30) at 4, so 3 is returned.
        int columnWidthDp = screenWidthDp / defaultSpanCount;
        int bestColCount = defaultSpanCount;
        int bestColDiff = Integer.MAX_VALUE;
        int lastColDiff = 0;

        // Tries the default through default plus 8 columns, never fewer than the default.
        for (int col = defaultSpanCount; col < defaultSpanCount + 9; col++) {
            int currColumnWidthDp = recyclerViewW / col;
            int currColDiff = currColumnWidthDp - columnWidthDp;
            currColDiff = Math.abs(currColDiff);
            if (currColDiff < bestColDiff) {
                bestColCount = col;
                bestColDiff = currColDiff;
            } else {
                // The first iteration always improves on MAX_VALUE; later, once the difference
                // grows past its previous value the minimum has been passed.
                if (currColDiff > lastColDiff) {
                    // There's a minimum diff and we're trending upwards
                    // => can bail
                    return bestColCount;
                }
            }
            lastColDiff = currColDiff;
        }

        return bestColCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        recyclerViewRef = new WeakReference<>(rv);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv,
                                     RecyclerView.Recycler rc) {
        super.onDetachedFromWindow(rv, rc);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The first count set (the constructor's) is kept as the starting default of every later
        // recomputation, so a recomputed count does not feed the next one.
        if (this.spanCount == 0)
            this.spanCount = spanCount;
    }
}
