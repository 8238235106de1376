/*
 * Bottom-sheet behavior that can be frozen: while locked is true, each overridden touch and
 * nested-scroll callback skips BottomSheetBehavior. The boolean callbacks then report false, so
 * the sheet neither claims nor consumes the gesture. While unlocked, every call passes straight to
 * the parent behavior.
 */
package com.calsara.wiu.slidingUpPanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Read by every override; false by default, so a new instance behaves exactly like
     * BottomSheetBehavior.
     */
    private boolean locked = false;

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       V child, View directTargetChild, View target,
                                       int nestedScrollAxes, int type) {
        // Returning false means the sheet receives no further nested-scroll callbacks for this
        // gesture.
        if (!locked)
            return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild,
                    target, nestedScrollAxes, type);
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout,
                                   V child, View target, int type) {
        if (!locked)
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child,
                                         MotionEvent event) {
        if (!locked)
            return super.onTouchEvent(parent, child, event);
        // Reporting false leaves the touch to other views while locked.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!locked)
            return super.onInterceptTouchEvent(parent, child, event);
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout,
                                    V child, View target, float velocityX, float velocityY) {
        if (!locked)
            return super.onNestedPreFling(coordinatorLayout, child, target,
                    velocityX, velocityY);
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                                  V child, View target, int dx, int dy, int[] consumed, int type) {
        // When skipped, consumed stays untouched, so the scrolling child keeps the whole dx and
        // dy.
        if (!locked)
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    public LockableBottomSheetBehavior() {
        super();
    }

    /**
     * This two-argument form lets the behavior be declared in a layout file.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
