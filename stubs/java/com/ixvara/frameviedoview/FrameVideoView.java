// Plain stand-in for the video frame view of a library that cannot be had: an empty FrameLayout.
package com.ixvara.frameviedoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameVideoView extends FrameLayout {
    public FrameVideoView(Context context) {
        super(context);
    }

    public FrameVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
