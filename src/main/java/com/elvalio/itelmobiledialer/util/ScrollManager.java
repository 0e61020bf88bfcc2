/*
 * Tracks a list's scroll state for one adapter. getScrollState lets callers see whether a fling is
 * under way.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class ScrollManager implements AbsListView.OnScrollListener {

    private BaseAdapter adapter;
    /**
     * Starts idle, so a first change to FLING and back triggers one redraw.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public ScrollManager(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * When a fling ends, the adapter is redrawn so rows bound with placeholders get their content.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int previous = this.scrollState;
        this.scrollState = scrollState;
        // Only leaving FLING redraws, for example FLING to IDLE or FLING to TOUCH_SCROLL.
        // TOUCH_SCROLL to IDLE does not.
        if (previous == SCROLL_STATE_FLING && scrollState != SCROLL_STATE_FLING) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public int getScrollState() {
        return scrollState;
    }
}
