// Small working replacement for the swipe library's item manager for RecyclerView rows.
package com.daimajia.swipe.implments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SwipeItemRecyclerMangerImpl extends SwipeItemMangerImpl {

    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    public void bindView(View itemView, int position) {
        bindLayout(itemView, position);
    }
}
