/*
 * Thumb up or thumb down button that shows a label or a count. The XML attribute approved chooses
 * only the icon, since both versions use the same grey tint. The label attribute gives the first
 * text, and setTextValue later replaces it with a number.
 */
package com.calsara.wiu.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calsara.wiu.R;

import java.util.Locale;

public class ReportValidationsButtonView extends RelativeLayout {
    private final String label;
    private final boolean approved;
    private TextView text;
    private ImageView icon;

    public ReportValidationsButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ReportValidationsButtonView);
        this.approved = array.getBoolean(R.styleable.ReportValidationsButtonView_approved, true);
        // Null if the attribute is absent, in which case the text view starts empty.
        this.label = array.getString(R.styleable.ReportValidationsButtonView_label);
        array.recycle();

        this.initViews();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_report_validations_button, this, true);

        this.icon = this.findViewById(R.id.icon);
        this.text = this.findViewById(R.id.text);

        setLayoutAppearance(approved);
    }

    /**
     * The two branches differ only in the icon; the grey tint and the label are the same.
     */
    private void setLayoutAppearance(boolean approved) {
        if(approved) {
            this.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_thumb_up_alt_24px));
            this.icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_message));
        } else {
            this.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_thumb_down_alt_24px));
            this.icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_message));
        }
        this.text.setText(label);
    }

    /**
     * Replaces the label with the count, formatted with the default locale; for example, 12 shows
     * as "12".
     */
    public void setTextValue(int value) {
        this.text.setText(String.format(Locale.getDefault(), "%d", value));
    }
}
