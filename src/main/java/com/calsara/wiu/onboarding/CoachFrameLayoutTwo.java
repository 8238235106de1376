/*
 * Dims the screen with a half-transparent overlay that has a rounded window, 280 by 124 dp. The
 * window is centred horizontally, shifted 119 dp above the vertical centre, and taps inside it are
 * forwarded to a listener. onDraw and onTouchEvent work out the window position the same way from
 * the measured size, which keeps the hole and the hit area aligned. All touches are consumed, and
 * a static timestamp shared by all instances drops those within 600 ms of the last accepted tap.
 */
package com.calsara.wiu.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import common.DimensionUtils;

public class CoachFrameLayoutTwo extends FrameLayout {
    private float rectWidth = 0, rectHeight = 0, offsetY = 0;
    private Paint paint;
    private int overlayColor = Color.parseColor("#80000000");
    private int width, height;

    public interface CoachTwoListener {
        void onTap();
    }
    public CoachTwoListener listener;

    private static long lastTouchTime;

    public CoachFrameLayoutTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);

        setLayerType(View.LAYER_TYPE_HARDWARE,null );
        paint = new Paint();
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        rectWidth = DimensionUtils.dpToPx(280f, context);
        rectHeight = DimensionUtils.dpToPx(124f, context);
        offsetY = DimensionUtils.dpToPx(119f, context);

        resetListener();
    }

    public void resetListener() {
        listener = () -> {
            // Do nothing
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
        // Example in pixels: take a 1080 by 1920 view, a 560 by 248 window and a 238 offset. Then
        // left is (1080 - 560) / 2 = 260, and top is (1920 - 248) / 2 - 238 = 598.
        float left = ((float) width - rectWidth) / 2,
                top = ((float) height - rectHeight) / 2 - offsetY;
        // The corner radii of 20 are raw pixels, not converted from dp.
        canvas.drawRoundRect(new RectF(left, top, left + rectWidth, top + rectHeight), 20, 20,  paint);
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
        if (Math.abs(lastTouchTime - event.getEventTime()) < 600) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        float left = ((float) width - rectWidth) / 2,
                top = ((float) height - rectHeight) / 2 - offsetY;
        // The hit area is the plain rectangle, so taps in the rounded corners still count.
        if (x >= left && x <= left + rectWidth && y >= top && y <= top + rectHeight) {
            listener.onTap();
            lastTouchTime = event.getEventTime();
        }

        return true;
    }
}
