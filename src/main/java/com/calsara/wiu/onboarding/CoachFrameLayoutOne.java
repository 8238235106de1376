/*
 * Dims the screen with a half-transparent overlay that has a circular hole, 35 dp in radius. The
 * hole is centred horizontally and raised 12 dp above the vertical centre. Taps inside the hole
 * are reported to a listener, and every touch is consumed, so nothing behind the overlay receives
 * it. A static timestamp, shared by all instances, ignores touches that arrive within 600 ms of
 * the last accepted tap.
 */
package com.calsara.wiu.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import common.DimensionUtils;

public class CoachFrameLayoutOne extends FrameLayout {
    private float radius = 0, offsetY = 0;
    private Paint paint;
    private int overlayColor = Color.parseColor("#80000000");
    private int width, height;

    public interface CoachOneListener {
        void onTap();
    }
    public CoachOneListener listener;
    private static long lastTouchTime;

    public CoachFrameLayoutOne(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);

        setLayerType(View.LAYER_TYPE_HARDWARE,null );
        paint = new Paint();
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        radius = DimensionUtils.dpToPx(35, context);
        offsetY = DimensionUtils.dpToPx(-12, context);
    }

    /**
     * Swaps in a listener that does nothing, so later taps are still consumed but trigger no
     * action.
     */
    public void resetListener() {
        listener = () -> {
            // Do nothing
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
        canvas.drawCircle(width / 2,  height / 2 + offsetY,  radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Event times are in milliseconds. Any event within 600 ms of the last accepted tap is
        // swallowed, including the up event of that same tap.
        if (Math.abs(lastTouchTime - event.getEventTime()) < 600) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        // The hit test uses the square that bounds the circle, so taps in its corners, just
        // outside the drawn hole, still count.
        if (Math.abs(x - width / 2) <= radius && Math.abs(y - (height / 2 + offsetY)) <= radius) {
            listener.onTap();
            lastTouchTime = event.getEventTime();
        }

        return true;
    }
}
