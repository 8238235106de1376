/*
 * Grid RecyclerView that picks its column count from its measured width and the
 * android:columnWidth layout attribute. It starts with one span and recomputes the span count on
 * each measure pass.
 */
package com.calsara.wiu.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {

  private GridLayoutManager gridLayoutManager;
  /**
   * Stays -1 when attrs is null or the attribute is absent, which leaves the grid at one column.
   */
  private int columnWidth = -1;

  public AutofitRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initColumns(context, attrs);
  }

  private void initColumns(Context context, AttributeSet attrs) {

    if (attrs != null) {
      int[] attrsArray = {
          android.R.attr.columnWidth
      };
      TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
      // Index 0 refers to the single entry of attrsArray.
      columnWidth = array.getDimensionPixelSize(0, -1);
      array.recycle();
    }

    gridLayoutManager = new GridLayoutManager(getContext(), 1);
    setLayoutManager(gridLayoutManager);
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    super.onMeasure(widthSpec, heightSpec);

    if (columnWidth > 0) {
      // Example: width 1080 px with columnWidth 300 gives 1080 / 300 = 3 columns; a width under
      // 300 still yields 1.
      int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
      gridLayoutManager.setSpanCount(spanCount);
    }
  }
}
