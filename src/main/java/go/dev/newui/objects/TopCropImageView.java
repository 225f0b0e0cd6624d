/*
 * ImageView that scales its drawable uniformly until it covers the padded area, keeping the
 * top-left corner fixed so that any overflow is cut off at the right or bottom. The MATRIX scale
 * type is set in every constructor so the custom matrix is honoured. The matrix is recomputed on
 * each frame change and each layout.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {
    public TopCropImageView(Context context) {
        super(context);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // At this point getWidth still reports the old frame, so onLayout recomputes the matrix
        // once the new size is in place.
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    private void recomputeImgMatrix() {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        final Matrix matrix = getImageMatrix();
        float scale;
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int dWidth = drawable.getIntrinsicWidth();
        final int dHeight = drawable.getIntrinsicHeight();

        // Cross-multiplying compares aspect ratios without dividing. A 100x200 drawable in a
        // 100x100 view gives 100*100 > 100*200, which is false, so scale = 100/100 = 1, and the
        // extra 100px of height is cut at the bottom.
        if (dWidth * viewHeight > viewWidth * dHeight) {
            scale = (float) viewHeight / (float) dHeight;
        } else {
            scale = (float) viewWidth / (float) dWidth;
        }

        // setScale replaces the whole matrix, leaving no translation, so the image stays anchored
        // at top-left.
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }
}
