package com.prinelin.alan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager selects the number of columns of a GridLayoutManager
 * to fit a predetermined width in a fixed total available width
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive. It is cleared
     * on detach, after which computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }


    /**
     * Select number of columns to be used to minimize the difference between
     * actual width of column (total width / number of columns)
     * and preferred width #prf_clmn_w# of a column
     *
     * @param max_spans Smallest number of columns to be considered
     * @return Number of columns (>= #max_spans#) on which the difference between {real width of a cell} and {preferred column width} is minimal
     */
    protected final int computeSpanCount(int max_spans) {

        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return max_spans;
        }
        // Width is 0 before the first layout. A listener recomputes once layout is known, and
        // meanwhile the given count is used.
        if (rv.getWidth() == 0) {
            // Schedule count update when RecyclerView layout is known
            SpanUpdateListener listener = new SpanUpdateListener(rv);
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(listener);
            return max_spans;
        }

        Context context = rv.getContext();


        if (DeviceUtils.isTablet(context)) {  // multi-column layout


            // compute ideal column count (i.e., which minimizes difference of cell width from prf_clmn_w)
            int rv_w = rv.getWidth();
            // max_spans must be positive. Example: a screen width of 1200 and max_spans 2 give
            // prf_clmn_w 600. For rv_w 1800, the search tries 2 columns (900, diff 300), then 3
            // (600, diff 0), then 4 (450, diff 150 > 0), so it stops and returns 3.
            int prf_clmn_w = DeviceUtils.getScreenWidth(context) / max_spans;
            int best_diff = Integer.MAX_VALUE;
            int best_cols = max_spans;
            int old_diff = Integer.MAX_VALUE;
            int searchMaxIncrement = 9;
            // Counts from max_spans to max_spans+8 are tried. An equal diff does not stop the
            // search.
            for (int i = 0; i < searchMaxIncrement; i++) {
                int tot_cols = max_spans + i;
                int cell_w = rv_w / tot_cols;
                int diff = Math.abs(cell_w - prf_clmn_w);

                if (diff < best_diff) {      // tot_cols yields a 'better' cell width than any previous tot_cols
                    best_cols = tot_cols;
                    best_diff = diff;
                } else if (diff > old_diff) {
                    // past the point of closest cell width to prf_clmn_w, assuming monotonic dependence of cell_w on tot_cols;
                    // any further increase of tot_cols increases abs diff (|cell_w - prf_clmn_w|)
                    return best_cols;
                }
                old_diff = diff;
            }

            return best_cols;


        } else {        // single column layout
            return max_spans;
        }

    }



    @Override
    public void onAttachedToWindow(RecyclerView v) {
        super.onAttachedToWindow(v);
        recyclerView = new WeakReference<>(v);
        int spans = computeSpanCount(spanCount);
        setSpanCount(spans);
    }


    @Override
    public void onDetachedFromWindow(RecyclerView v, RecyclerView.Recycler r) {
        super.onDetachedFromWindow(v, r);
        recyclerView = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(int spans) {
        super.setSpanCount(spans);
        // The field keeps the count given at construction, so every recompute starts from it and
        // not from the count applied last.
    }


    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;


        public SpanUpdateListener(RecyclerView rv) {
            recyclerView = rv;
        }


        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener is available from JellyBean SDK 16 on
            View rv = recyclerView;
            // Removing itself first makes the listener fire once. If the width is still 0,
            // computeSpanCount registers a fresh one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            // Reads the outer weak reference, so if the view was detached before layout, the count
            // is left as it was.
            int spans = computeSpanCount(spanCount);
            glm.setSpanCount(spans);
        }
    }
}
