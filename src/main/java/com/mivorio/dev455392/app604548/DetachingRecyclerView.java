/*
 * A RecyclerView that swaps in a null adapter each time it is detached from its window, so a
 * reattached view shows nothing until an adapter is set again.
 */
package com.mivorio.dev455392.app604548;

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
    public void onDetachedFromWindow() {
        // The superclass detach runs first, and the adapter is released only after it returns.
        super.onDetachedFromWindow();

        swapAdapter(null, true);        // Release the adapter and recycle its views once detached
    }
}
