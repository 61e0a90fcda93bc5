/*
 * ViewGroup that places every visible child in the same rectangle, given as percentages of its own
 * size; by default that rectangle is the whole layout. The children therefore overlap, and later
 * children are drawn over earlier ones.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a rectangle given in percent of its own size.
 */
public class PercentFrameLayout extends ViewGroup {
  private int xPercent = 0;
  private int yPercent = 0;
  private int widthPercent = 100;
  private int heightPercent = 100;

  public PercentFrameLayout(Context context) {
    super(context);
  }

  public PercentFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Only stores the values; they take effect on the next measure and layout pass, which this
   * method does not request.
   */
  public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
    this.xPercent = xPercent;
    this.yPercent = yPercent;
    this.widthPercent = widthPercent;
    this.heightPercent = heightPercent;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The offered sizes are used as they are, whatever the spec mode.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);

    // Integer division truncates, so 25 percent of 1081 px gives 270 px.
    int childWidthSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.EXACTLY);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.EXACTLY);
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.measure(childWidthSpec, childHeightSpec);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;
    // With a width of 1080 and xPercent 50, children start 540 px from the left edge; their size
    // comes from the measure pass.
    int subLeft = width * xPercent / 100;
    int subTop = height * yPercent / 100;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.layout(subLeft, subTop, subLeft + child.getMeasuredWidth(), subTop + child.getMeasuredHeight());
      }
    }
  }
}
