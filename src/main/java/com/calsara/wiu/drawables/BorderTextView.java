/*
 * Custom layout that shows a text with an optional outline. It inflates two overlapping text
 * views: a main one and a stroked copy used as the border. XML attributes give the initial text
 * and highlight color. highlight and unhighlight switch between two looks, and setText keeps both
 * views showing the same text so the outline stays aligned.
 */
package com.calsara.wiu.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calsara.wiu.R;

public class BorderTextView extends LinearLayout {

    private TextView textView;
    private TextView shadowTextView;
    private String text;
    private Integer textColor;

    //Constructors--------------------------------------------------------------
    public BorderTextView(Context context, AttributeSet attrs) {
        // Uses the platform textViewStyle as the default style attribute.
        super(context, attrs, android.R.attr.textViewStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        // The text is null when absent. The color defaults to background_black.
        this.text = array.getString(R.styleable.BorderTextView_borderText);
        this.textColor = array.getColor(R.styleable.BorderTextView_borderTextColor, ContextCompat.getColor(getContext(), R.color.background_black));
        array.recycle();

        this.initViews();
    }


    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_border_text, this, true);

        this.textView = this.findViewById(R.id.textViewId);
        this.textView.setText(text);
        textView.setTextColor(textColor);

        this.shadowTextView = this.findViewById(R.id.textViewShadowId);
        this.shadowTextView.setText(this.text);

        // A stroke width of 5 pixels with the STROKE paint style makes the shadow view draw only
        // the outline of each letter around the main text.
        shadowTextView.getPaint().setStrokeWidth(5);
        shadowTextView.getPaint().setStyle(Paint.Style.STROKE);
    }

    /**
     * The highlighted look shows the outline and uses the configured color at size 14; unhighlight
     * hides the outline and uses white at size 15.
     */
    public void highlight() {
        shadowTextView.setVisibility(View.VISIBLE);
        textView.setTextColor(textColor);
        textView.setTextSize(14);
    }

    public void unhighlight() {
        shadowTextView.setVisibility(View.INVISIBLE);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.background_white));
        textView.setTextSize(15);
    }

    /**
     * Counts characters in the main text view only; the shadow view always holds the same text.
     */
    public int getTextLength() {
        return textView.length();
    }

    /**
     * Updates both views so the outline matches the visible text, then asks for a redraw.
     */
    public void setText(String newText) {
        shadowTextView.setText(newText);
        textView.setText(newText);
        invalidate();
    }
}
