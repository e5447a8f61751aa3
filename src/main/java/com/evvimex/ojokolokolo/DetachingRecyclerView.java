/*
 * A RecyclerView that clears its adapter whenever it is detached from the window, so the adapter
 * and its views are let go along with the view.
 */
package com.evvimex.ojokolokolo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current child views instead of keeping them for a
        // later adapter.
        swapAdapter(null, true);
    }
}
