/*
 * Adapts a GridLayoutManager's column count to the width of its RecyclerView once it is attached.
 * The count given to setSpanCount is kept as the base. computeSpanCount tries the base and up to
 * eight more counts, picking the one whose column width is closest to the screen width divided by
 * the base. The result goes through the superclass setter, so the base stays unchanged. When the
 * view has no width yet, a self-removing global layout listener repeats the computation after
 * layout.
 */
package com.drarivex.diamondplatnumzsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. While it is empty,
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * The count that columns adapt from, as given to setSpanCount; the adapted count is set on the
     * GridLayoutManager alone. Has no initializer, so a value stored by the overridden setSpanCount
     * while the GridLayoutManager constructor runs is not overwritten afterwards.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    /**
     * n must be positive, since it divides the screen width.
     */
    protected final int computeSpanCount(int n) {
        int newCount = n;
        RecyclerView recycler = recyclerRef.get();
        if (recycler != null) {
            if (recycler.getWidth() == 0) {
                // wait until layout finished to compute span count
                ViewTreeObserver observer = recycler.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new SpanCountListener(recycler));
            } else {
                Context context = recycler.getContext();
                if (ScreenUtils.useAdaptiveColumns(context)) {
                    int recyclerWidth = recycler.getWidth();
                    // With a 1080-pixel screen and n = 2, the target column width is 540. For a
                    // 1920-pixel RecyclerView the loop sees deltas of 420, 100 and 60 for 2, 3 and
                    // 4 columns. It then sees 156 for 5 columns, which stops it, so 4 is returned.
                    int minColumnWidth =
                            ScreenUtils.getScreenWidth(context) / n;
                    int minDelta = Integer.MAX_VALUE, prevDelta = Integer.MAX_VALUE, testDelta, testColumnWidth;
                    // try up to 9 extra columns, stopping once the width difference grows again
                    for (int i = 0; i < 9; i++) {
                        testColumnWidth = (recyclerWidth / (n + i)) - minColumnWidth;
                        testDelta = Math.abs(testColumnWidth);
                        // The strict comparison keeps the smaller count on a tie.
                        if (testDelta < minDelta) {
                            minDelta = testDelta;
                            newCount = n + i;
                        } else if (testDelta > prevDelta) {
                            break;
                        }
                        prevDelta = testDelta;
                    }
                }
            }
        }
        return newCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);

        // The view is stored before computing because computeSpanCount reads it. The adapted count
        // then goes to super.setSpanCount, so spanCount keeps the base.
        recyclerRef = new WeakReference<RecyclerView>(recycler);
        // calculate grid span count
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler viewRecycler) {
        super.onDetachedFromWindow(recycler, viewRecycler);

        // Cleared so later calls neither measure nor keep the detached view.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spans) {
        super.setSpanCount(spans);
        // Records the base count that a later attach or layout adapts from.
        spanCount = spans;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recycler) {
            super();

            recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            // remove listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the only name available before API 16, where
                // removeOnGlobalLayoutListener was added.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the outer class's superclass setter, so spanCount keeps the base count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }


}
