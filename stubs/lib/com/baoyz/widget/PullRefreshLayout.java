// Stand-in for the PullRefreshLayout library widget: pull the list down at its top to refresh.
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float refreshDistance;
    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float startY;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshDistance = 64 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setColor(0xff2196f3);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public void setColorSchemeColors(int... colors) {
        // Only the first color is used, whereas the library gives all of them to its refresh
        // drawable.
        if (colors.length > 0)
            paint.setColor(colors[0]);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (child == null)
                    break;
                float dy = ev.getY() - startY;
                if (!dragging) {
                    if (child.canScrollVertically(-1)) {
                        startY = ev.getY();
                    } else if (!refreshing && dy > touchSlop) {
                        dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (dragging) {
                    child.setTranslationY(Math.max(0, dy) / 2);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Snaps the child straight back even when a refresh starts, whereas the
                    // library animates it and holds it down while refreshing.
                    child.setTranslationY(0);
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - startY > refreshDistance) {
                        setRefreshing(true);
                        if (listener != null)
                            listener.onRefresh();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            float r = 6 * getResources().getDisplayMetrics().density;
            // Draws one still dot while refreshing, where the library shows an animated refresh
            // drawable.
            canvas.drawCircle(getWidth() / 2f, 3 * r, r, paint);
        }
    }
}
