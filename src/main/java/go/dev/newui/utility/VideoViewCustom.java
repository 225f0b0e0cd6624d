/*
 * Video view that ignores the layout's measure specs and takes the width and height last given to
 * setDimensions.
 */
package go.dev.newui.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewCustom extends VideoView {

    private int mForceHeight = 0;
    private int mForceWidth = 0;

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public VideoViewCustom(Context context) {
	super(context);
    }

    public void setDimensions(int w, int h) {
	this.mForceHeight = h;
	this.mForceWidth = w;
    }

    /**
     * Both fields start at 0, so the view measures 0 by 0 until setDimensions is called; that call
     * does not itself request a new layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	setMeasuredDimension(mForceWidth, mForceHeight);
    }
}
