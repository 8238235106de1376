/*
 * ListView that asks its ancestors not to intercept touches once it is scrolled away from its very
 * top. That lets the list keep a gesture that an enclosing sheet or scroller would otherwise
 * claim.
 */
package com.calsara.wiu.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAtEdge(AbsListView listView) {

        // A null or childless list is never at an edge.
        if (listView == null || listView.getChildCount() <= 0) return false;

        // True when the first visible row is not position 0 or the first child is offset; position
        // 0 with top 0 gives false.
        boolean topEdge = listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0;
        boolean bottomEdge = topEdge && (listView.getLastVisiblePosition() == listView.getChildCount());

        // bottomEdge requires topEdge, so the result is the same as topEdge.
        return topEdge || bottomEdge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isAtEdge(this)) {
            // Applies only to the current gesture; each new gesture checks again here.
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAtEdge(this)) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.onTouchEvent(ev);
    }

}
