/*
 * Dims the screen with a half-transparent overlay and cuts a rounded horizontal strip out of it.
 * The strip is 40 dp tall, starts 130 dp from the top and is inset 2 dp from both sides. Taps
 * inside the strip go to a listener, which init sets to a no-op. Every touch is consumed, hit or
 * not. Touches within 600 ms of the last accepted tap are ignored, tracked in a static field
 * shared by all instances.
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

public class CoachFrameLayoutSinopticOne extends FrameLayout {
    private float left = 0, top = 0, rectHeight = 0, cornerRadius = 0;
    private Paint paint;
    private int overlayColor = Color.parseColor("#80000000");
    private int width, height;

    public interface CoachSinopticOneListener {
        void onTap();
    }
    public CoachSinopticOneListener listener;

    private static long lastTouchTime;

    public CoachFrameLayoutSinopticOne(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);

        setLayerType(View.LAYER_TYPE_HARDWARE,null );
        paint = new Paint();
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        left = DimensionUtils.dpToPx(2f, context);

        top = DimensionUtils.dpToPx(130f, context);
        rectHeight = DimensionUtils.dpToPx(40f, context);
        cornerRadius = DimensionUtils.dpToPx(20f, context);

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
        // The right edge, left + width - left * 2, equals width - left, so both sides get the same
        // inset. For example, a 1080 px wide view with a 6 px inset gives a strip from 6 to 1074.
        canvas.drawRoundRect(new RectF(left, top, left + width - left * 2, top + rectHeight), cornerRadius, cornerRadius,  paint);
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
        // Uses the same bounds as the drawn strip, but as a plain rectangle, so taps in its
        // rounded corners are still accepted.
        if (x >= left && x <= left + width - left * 2 && y >= top && y <= top + rectHeight) {
            listener.onTap();
            lastTouchTime = event.getEventTime();
        }

        return true;
    }
}
