/*
 * Thumb up or thumb down button with a label, set up once from XML attributes. approved picks the
 * icon, the tint and the text. usefulMode replaces that text with a fixed Spanish label. locked
 * dims the icon and the text. Only the locked state can change after construction, through the
 * public setLayoutLocked.
 */
package com.calsara.wiu.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.calsara.wiu.R;

public class ReportConfirmationButtonView extends RelativeLayout {
    /**
     * These three flags are final and come only from XML; approved defaults to true, while locked
     * and usefulMode default to false.
     */
    private final boolean approved;
    private final boolean locked;
    private final boolean usefulMode;
    private TextView text;
    private AppCompatImageView icon;

    public ReportConfirmationButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ReportConfirmationButtonView);
        this.approved = array.getBoolean(R.styleable.ReportConfirmationButtonView_approved, true);
        this.locked = array.getBoolean(R.styleable.ReportConfirmationButtonView_locked, false);
        this.usefulMode = array.getBoolean(R.styleable.ReportConfirmationButtonView_usefulMode, false);
        array.recycle();

        this.initViews();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_report_confirmation_button, this, true);

        this.icon = this.findViewById(R.id.icon);
        this.text = this.findViewById(R.id.text);

        // Appearance must run before the locked state, because setLayoutLocked changes the alpha
        // of the drawable that setLayoutAppearance has just set.
        setLayoutAppearance(approved);
        setLayoutLocked(locked);
    }

    private void setLayoutAppearance(boolean approved) {
        if(approved) {
            this.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_thumb_up_alt_24px));
            this.icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.green_confirmation));
            this.text.setTextColor(ContextCompat.getColor(getContext(), R.color.green_confirmation));
            this.text.setText(getContext().getString(R.string.good_approval));
            // Overrides the string resource with a fixed label when usefulMode is on; the green
            // color and the icon stay the same.
            if(usefulMode)
                this.text.setText("Es Útil");
        } else {
            this.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_thumb_down_alt_24px));
            this.icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.red_declination));
            this.text.setTextColor(ContextCompat.getColor(getContext(), R.color.red_declination));
            this.text.setText(getContext().getString(R.string.bad_approval));
            if(usefulMode)
                this.text.setText("Poco Útil");
        }
    }

    /**
     * mutate gives the icon its own drawable state, so the alpha change does not affect other
     * views using the same resource. 0x33 is 51 of 255, about 20 percent, which matches the text
     * alpha of 0.2.
     */
    public void setLayoutLocked(boolean locked) {
        if(locked) {
            this.icon.getDrawable().mutate().setAlpha(0x33);
            this.text.setAlpha(0.2f);
        } else {
            this.icon.getDrawable().mutate().setAlpha(0xff);
            this.text.setAlpha(1f);
        }
    }
}
