/*
 * Draws a grey track, a coloured segment between the selected values, and two circular thumbs.
 * Values map linearly onto the track, which is inset by the thumb radius. ACTION_DOWN picks a
 * thumb and stores it in pressedThumb, which onDraw also reads to darken that thumb. ACTION_MOVE
 * converts x back to a value through the clamping setters. ACTION_UP or ACTION_CANCEL releases the
 * thumb. The listener is called only from moves that actually changed the selection, never from
 * the public setters.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs that pick a whole-number range between the range values. The thumb
 * nearest to the touch is dragged, and the listener hears every change of the selection.
 */
public class RangeSeekBar extends View {
    private static final int COLOR_TRACK = Color.LTGRAY;
    private static final int COLOR_RANGE = Color.rgb(0x3F, 0x51, 0xB5);
    private static final int COLOR_PRESSED = Color.rgb(0x1A, 0x23, 0x7E);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp in pixels, fixed at construction; it also sets the track inset, the measured height
     * and the stroke width.
     */
    private final float thumbRadius;
    private int absoluteMin = 0;
    private int absoluteMax = 100;
    /**
     * The two setters keep absoluteMin <= selectedMin <= selectedMax <= absoluteMax.
     */
    private int selectedMin = 0;
    private int selectedMax = 100;
    // 0 = no thumb pressed, 1 = min thumb, 2 = max thumb.
    private int pressedThumb = 0;
    private OnRangeSeekBarChangeListener listener;

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
    }

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the bounds and selects the whole range.
     */
    public void setRangeValues(int min, int max) {
        // The selection is reset to the full range, so a saved range must be restored with the two
        // setters after this call.
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = min;
        selectedMax = max;
        invalidate();
    }

    public void setSelectedMinValue(int value) {
        // Clamped between absoluteMin and the current max, e.g. with bounds 18..60 and selectedMax
        // 40, a value of 50 becomes 40 and a value of 10 becomes 18.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        // Mirror of the min setter: the max can never drop below selectedMin or rise above
        // absoluteMax.
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred height is one thumb diameter plus vertical padding; resolveSize lets an exact
        // or at-most height from the parent override it.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float trackLeft() {
        // Insetting the track by the radius keeps the thumb circles at either end inside the
        // padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(int value) {
        // A range with a single value would divide by zero below, so every value is drawn at the
        // left end.
        if (absoluteMax == absoluteMin) return trackLeft();
        // With trackLeft 20, trackRight 220 and range 0..100, value 25 maps to 20 + 200 * 25 / 100
        // = 70.
        return trackLeft() + (trackRight() - trackLeft()) * (value - absoluteMin) / (absoluteMax - absoluteMin);
    }

    private int xToValue(float x) {
        float width = trackRight() - trackLeft();
        // Before layout the width is 0, so the lower bound is returned instead of dividing by
        // zero.
        if (width <= 0) return absoluteMin;
        // The ratio is clamped to 0..1, so dragging past either end yields exactly the bounds.
        float ratio = Math.max(0, Math.min(1, (x - trackLeft()) / width));
        // Rounds to the nearest whole value: with the track above, x = 71 gives ratio 0.255, 25.5,
        // and round gives 26.
        return Math.round(absoluteMin + ratio * (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical centre of the area inside the top and bottom padding.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);

        // The single Paint is shared, so its colour is set before each shape; the range line is
        // drawn after the grey track so it covers it.
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(COLOR_TRACK);
        canvas.drawLine(trackLeft(), centerY, trackRight(), centerY, paint);
        paint.setColor(COLOR_RANGE);
        canvas.drawLine(minX, centerY, maxX, centerY, paint);

        // Only the thumb recorded in pressedThumb is drawn in the darker colour.
        paint.setColor(pressedThumb == 1 ? COLOR_PRESSED : COLOR_RANGE);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        paint.setColor(pressedThumb == 2 ? COLOR_PRESSED : COLOR_RANGE);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled bar's touches pass to other views.
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float minX = valueToX(selectedMin);
                float maxX = valueToX(selectedMax);
                // When both thumbs sit together, a touch to their right takes the max thumb.
                if (Math.abs(x - minX) < Math.abs(x - maxX) || (minX == maxX && x < minX))
                    pressedThumb = 1;
                else
                    pressedThumb = 2;
                // Stops a scrolling parent from taking over the drag once a thumb is held.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The old values let a move that clamps to the same value, such as dragging min
                // past max, skip the listener.
                int oldMin = selectedMin;
                int oldMax = selectedMax;
                // With no thumb pressed (pressedThumb 0) a move changes nothing.
                if (pressedThumb == 1)
                    setSelectedMinValue(xToValue(x));
                else if (pressedThumb == 2)
                    setSelectedMaxValue(xToValue(x));
                if (listener != null && (oldMin != selectedMin || oldMax != selectedMax))
                    listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        // Other actions fall through to the default View handling.
        return super.onTouchEvent(event);
    }
}
