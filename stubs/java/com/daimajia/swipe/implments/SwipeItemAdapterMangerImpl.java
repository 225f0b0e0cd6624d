// Small working replacement for the swipe library's item manager for list (BaseAdapter) rows.
package com.daimajia.swipe.implments;

import android.view.View;
import android.widget.BaseAdapter;

public class SwipeItemAdapterMangerImpl extends SwipeItemMangerImpl {

    public SwipeItemAdapterMangerImpl(BaseAdapter adapter) {
        super(adapter);
    }

    public void initialize(View convertView, int position) {
        bindLayout(convertView, position);
    }

    /** A recycled row now shows position. */
    public void updateConvertView(View convertView, int position) {
        bindLayout(convertView, position);
    }
}
