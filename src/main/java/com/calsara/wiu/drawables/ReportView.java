/*
 * Report icon with a partial overlay that acts like a fill gauge. The overlay is a clip drawable
 * made of two layers of the same picture: a copy tinted white under a grey, half-transparent copy.
 * It is revealed from the bottom up. The XML attribute level, or setShadowLevel, sets the revealed
 * part as a percentage from 0 to 100. setImageDrawable changes the main image and rebuilds the
 * overlay from the same resource.
 */
package com.calsara.wiu.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.calsara.wiu.R;
import com.calsara.wiu.RedApplication;

public class ReportView extends RelativeLayout {
    private ImageView image;
    private ImageView shadowImage;
    private ClipDrawable clipDrawable;

    public ReportView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int level;
        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ReportView,
                0, 0);

        try {
            // The level defaults to 40 percent when the attribute is absent.
            level = array.getInt(R.styleable.ReportView_level, 40);
        } finally {
            array.recycle();
        }

        initViews(level);
    }

    /**
     * Creates a new drawable from the shared constant state; the callers then mutate it so that
     * their filters stay off other users of the resource.
     */
    private Drawable copyDrawable(Drawable d) {
        return d.getConstantState().newDrawable();
    }

    private void initViews(int shadow) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_report, this, true);

        this.image = this.findViewById(R.id.image);
        this.shadowImage = this.findViewById(R.id.shadow);

        // Until setImageDrawable is called, the overlay is built from report_otro, whatever image
        // the layout shows.
        setShadow(R.drawable.report_otro);

        this.setShadowLevel(shadow);
    }

    private void desaturate(Drawable inDrawable) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 turns the copy grey, and an alpha of 0x80 (128 of 255) makes it about half
        // transparent.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        inDrawable.setColorFilter(filter);
        inDrawable.setAlpha(0x80);
    }

    private void setShadow(int drawableRes) {
        // Loads through RedApplication's stored context, so it needs that application to have
        // finished onCreate.
        Drawable drawable = ContextCompat.getDrawable(RedApplication.getAppContext(), drawableRes);

        Drawable destinationDrawableDark = copyDrawable(drawable).mutate();
        desaturate(destinationDrawableDark);

        Drawable destinationDrawableLight = copyDrawable(drawable).mutate();
        // SRC_ATOP paints white only over the drawable's opaque pixels, which keeps the icon's
        // shape.
        destinationDrawableLight.setColorFilter(ContextCompat.getColor(getContext(), R.color.background_white), PorterDuff.Mode.SRC_ATOP);

        // Later entries draw on top, so the grey copy sits over the white one.
        Drawable[] drawables = { destinationDrawableLight, destinationDrawableDark };
        LayerDrawable layerDrawable = new LayerDrawable(drawables);

        // Clipping vertically with bottom gravity reveals the layers from the bottom up; for
        // example, level 40 becomes setLevel(4000) out of 10000, which shows the bottom 40
        // percent.
        this.clipDrawable = new ClipDrawable(layerDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        this.shadowImage.setImageDrawable(this.clipDrawable);
    }

    public Drawable getImageDrawable() {
        return this.image.getDrawable();
    }

    /**
     * The overlay is rebuilt with a new clip drawable at level 0, so the previous level is not
     * carried over and the overlay stays fully clipped until setShadowLevel runs again.
     */
    public void setImageDrawable(int drawableRes) {
        this.image.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
        this.setShadow(drawableRes);
    }

    public void setShadowLevel(float level) {
        // Values outside 0 to 100 are ignored without changing anything.
        if(level < 0 || level > 100)
            return;

        // The cast truncates, so a level of 12.345 becomes 1234 out of 10000.
        this.clipDrawable.setLevel((int)(level*100));
    }
}
