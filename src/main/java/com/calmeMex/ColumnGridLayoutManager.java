package com.calmeMex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose span count is chosen at attach time from the view width, so that columns come closest
 * to the configured target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Tracks the last span count passed to setSpanCount. It is used as the minimum for the next
     * computation, so a recomputed count never falls below the previous result.
     */
    protected int spanCount;

    // recomputes the span count once the view has been laid out
    protected final class ColumnSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnSpanUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            RecyclerView view = this.recyclerView;
            // The listener is removed so it fires only once. The removal method has a different
            // name below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // API 16
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * minSpans must be at least 1, since it is used as a divisor. Example: target 300, minSpans 2,
     * width 1080 gives diffs of 240, 60, 30 and 84 for 2 to 5 spans; the loop stops at 5 and
     * returns 4.
     */
    protected final int computeSpanCount(int minSpans)
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
        {
            return minSpans;
        }

        if (recyclerView.getWidth() == 0)
        {
            // Width is zero before the first layout, so the computation is repeated once the
            // layout has happened.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanUpdater(recyclerView));
            return minSpans; // the width is not known yet, retry after layout
        }

        Context context = recyclerView.getContext();

        if (!LayoutSettings.isGridLayout(context))
        {
            return minSpans;
        }

        int width = recyclerView.getWidth();

        int approx_column_width = LayoutSettings.getTargetWidth(context);
        int min = minSpans;
        int min_diff = Integer.MAX_VALUE;
        int previous_diff = Integer.MAX_VALUE;

        // try up to 9 span counts and keep the one whose column width is closest to the target
        for(int step = 0; step < 9; ++step)
        {
            int spans = minSpans + step;

            int diff = Math.abs((width / spans) - approx_column_width);
            if(diff < min_diff)
            {
                min = spans;
                min_diff = diff;
            }
            else if (diff > previous_diff)
            {
                // Stops once the difference starts growing, since more spans only narrow the
                // columns further.
                break;
            }

            previous_diff = diff;
        }

        return min;

    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the reference makes computeSpanCount return the minimum while the view is
        // detached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
