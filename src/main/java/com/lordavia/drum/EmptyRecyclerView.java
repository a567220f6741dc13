/*
 * A RecyclerView that shows a separate empty view in its place whenever the adapter has no items.
 * An observer registered on the current adapter rechecks the count after each reported change, and
 * setAdapter and setEmptyView also recheck it, so the two can be called in either order.
 */
package com.lordavia.drum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * A single observer moves from one adapter to the next. It covers full changes, insertions and
     * removals, the events that can change the item count.
     */
    private final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            EmptyRecyclerView.this.updateEmptyState();
        }



        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            Log.i("EmptyRecyclerView", "onItemRangeInserted"+itemCount);
            EmptyRecyclerView.this.updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            EmptyRecyclerView.this.updateEmptyState();
        }
    };


    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing until both the empty view and an adapter are set; after that exactly one of the
     * two views is visible.
     */
    private void updateEmptyState() {
        if (this.emptyView != null && getAdapter() != null) {
            boolean isEmpty =
                    getAdapter().getItemCount() == 0;
            this.emptyView.setVisibility(isEmpty  ? VISIBLE : GONE);
            setVisibility(isEmpty  ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Detaching from the old adapter keeps it from toggling this view after replacement;
            // the same observer can then register on the new one, since registering an observer
            // twice throws IllegalStateException.
            oldAdapter.unregisterAdapterDataObserver(this.adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.adapterDataObserver);
        }
        // The observer only fires on later changes, so the current count is applied here.
        updateEmptyState();
    }

    /**
     * Rechecks at once, so a list that is already empty shows this view straight away.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }



}
