/*
 * Paints a solid dark background over its whole area and cuts a transparent circle out of its
 * centre, so whatever lies behind the view shows through that hole.
 */
package com.calsara.wiu.map.model.bus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import common.DimensionUtils;

public class CropCircle extends FrameLayout {
    private Paint paint;
    private float radius = 24;
    private int backgroundColor = Color.parseColor("#222222");
    private int width;
    private int height;

    public CropCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // FrameLayout skips onDraw by default, so without this the background and the hole would
        // never be painted.
        setWillNotDraw(false);
        // Drawing into a separate layer lets the CLEAR paint leave transparent pixels in that
        // layer, which are then composited over what lies behind.
        setLayerType(View.LAYER_TYPE_HARDWARE,null );
        paint = new Paint();
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The 24 set in the field initialiser is a dp value. It is replaced here by its pixel
        // equivalent.
        radius = DimensionUtils.dpToPx(radius, context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        canvas.drawCircle(width / 2, height / 2,  radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
