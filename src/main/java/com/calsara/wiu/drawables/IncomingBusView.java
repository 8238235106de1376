/*
 * Compound view that draws an incoming bus as either a full or a minimized layout. It has an
 * electric badge and a bubble that counts events. Four fields, first read from XML attributes,
 * fully describe its state. updateViews sets up every child from those fields, and each setter
 * stores its value and calls updateViews, so the view always reflects the latest values.
 */
package com.calsara.wiu.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import c8.BusResources;

import com.calsara.wiu.R;

import java.util.Locale;

public class IncomingBusView extends RelativeLayout {

    private ImageView busImage;
    private View bubble;
    private TextView bubbleQuantity;
    private ImageView electricBadge;

    private ImageView busMinImage;
    private View bubbleMin;
    private ImageView electricBadgeMin;

    private int busResource;
    private int events;
    private boolean electric;
    private boolean minimized;

    /**
     * Only one of these two containers is visible at a time, depending on minimized.
     */
    private View minView;
    private View maxView;

    public IncomingBusView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IncomingBusView);
        // busResource defaults to 4, events to 0, electric and minimized to false.
        this.busResource = array.getInt(R.styleable.IncomingBusView_busResource, 4);
        this.events = array.getInt(R.styleable.IncomingBusView_busEvents, 0);
        this.electric = array.getBoolean(R.styleable.IncomingBusView_busElectric, false);
        this.minimized = array.getBoolean(R.styleable.IncomingBusView_busMinimized, false);
        array.recycle();

        this.initViews();
    }

    /**
     * Each child reference must be found before updateViews runs, since updateViews uses all of
     * them.
     */
    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_incoming_bus, this, true);

        busImage = findViewById(R.id.bus);
        bubble = findViewById(R.id.bubble);
        bubbleQuantity = findViewById(R.id.bubble_quantity);
        electricBadge = findViewById(R.id.electric_badge);

        busMinImage = findViewById(R.id.bus_min);
        bubbleMin = findViewById(R.id.bubble_min);
        electricBadgeMin = findViewById(R.id.electric_badge_min);

        maxView = findViewById(R.id.max_view);
        minView = findViewById(R.id.min_view);

        updateViews();
    }

    /**
     * Rebuilds every child from the current fields each time, so the result does not depend on the
     * order of earlier calls.
     */
    private void updateViews() {

        // Both images receive the same drawable instance.
        Drawable drawable = ContextCompat.getDrawable(getContext(),
                BusResources.forType(busResource, 0).imageResource());

        // set bus image
        busImage.setImageDrawable(drawable);
        // A horizontal scale of -1 mirrors the image left to right.
        busImage.setScaleX(-1);

        busMinImage.setImageDrawable(drawable);
        busMinImage.setScaleX(-1);

        // The hidden container is GONE, so it takes no space in the layout.
        if (minimized) {
            maxView.setVisibility(GONE);
            minView.setVisibility(VISIBLE);
        } else {
            maxView.setVisibility(VISIBLE);
            minView.setVisibility(GONE);
        }

        // set electric badge
        if (electric) {
            electricBadge.setVisibility(VISIBLE);
            electricBadgeMin.setVisibility(VISIBLE);
        } else {
            electricBadge.setVisibility(GONE);
            electricBadgeMin.setVisibility(GONE);
        }

        // set events bubble
        if (events == 0) {
            bubble.setVisibility(INVISIBLE);
            bubbleMin.setVisibility(INVISIBLE);
        } else {
            bubble.setVisibility(VISIBLE);
            bubbleMin.setVisibility(VISIBLE);
            bubbleQuantity.setText(String.format(Locale.getDefault(), "! %d", events));
        }
    }

    public void setBusIcon(Drawable busIcon) {
        updateViews();
    }

    /**
     * Stores the new type and redraws both bus images from it.
     */
    public void setBusResource(int busResource) {
        this.busResource = busResource;
        updateViews();
    }

    public void setElectric(boolean electric) {
        this.electric = electric;
        updateViews();
    }

    public void setEvents(int events) {
        this.events = events;
        updateViews();
    }
}
