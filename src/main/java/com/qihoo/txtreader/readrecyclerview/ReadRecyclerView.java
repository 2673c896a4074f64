package com.qihoo.txtreader.readrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * SKELETON
 */
public class ReadRecyclerView extends RecyclerView {
    public ReadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        stopScroll();
    }
}
