/*
 * A RecyclerView that gives up its adapter whenever it leaves the window, so the adapter and its
 * child views are not kept alive by a detached view.
 */
package com.mivorio.dev651113.app913268;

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
        // Passing true recycles and removes the current child views before the null adapter is
        // set.
        swapAdapter(null, true);
    }

}
