/*
 * Infers soft-keyboard visibility from this view's own height changes: a shrink of more than about
 * 100dp at unchanged width counts as shown, and a growth of more than that counts as hidden. The
 * matching listener, if set, is called once per change.
 */
package com.syvanor.jellycam.commonlib;

import android.content.Context;
import android.view.View;

/**
 * Invisible full-size view that reports the soft keyboard showing or hiding from its own height
 * changes.
 */
public class SoftKeyboardDectectorView extends View {
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private OnShownKeyboardListener mOnShownKeyboard;
    private OnHiddenKeyboardListener mOnHiddenKeyboard;
    /**
     * Last reported state, so repeated shrinks or growths do not report a second time.
     */
    private boolean mShown = false;

    public SoftKeyboardDectectorView(Context context) {
        super(context);
    }

    public interface OnShownKeyboardListener {
        void onShowSoftKeyboard();
    }

    public interface OnHiddenKeyboardListener {
        void onHiddenSoftKeyboard();
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        mOnShownKeyboard = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        mOnHiddenKeyboard = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, and a width change comes from a rotation or resize rather
        // than the keyboard, so neither case is compared.
        if (oldh == 0 || w != oldw) {
            return;
        }
        // At density 3.0 the threshold is 300 px; a height drop from 1800 to 1100, which is 700
        // px, counts as shown.
        int threshold = (int) (MIN_KEYBOARD_HEIGHT_DP * getResources().getDisplayMetrics().density);
        if (!mShown && oldh - h > threshold) {
            mShown = true;
            if (mOnShownKeyboard != null) {
                mOnShownKeyboard.onShowSoftKeyboard();
            }
        } else if (mShown && h - oldh > threshold) {
            mShown = false;
            if (mOnHiddenKeyboard != null) {
                mOnHiddenKeyboard.onHiddenSoftKeyboard();
            }
        }
    }
}
