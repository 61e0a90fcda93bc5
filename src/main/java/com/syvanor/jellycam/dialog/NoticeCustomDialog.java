/*
 * Builds a dimmed notice dialog with a title, a body and up to two buttons. The constructors only
 * store the text and listeners. `onCreate`, which runs when the dialog is first shown, sets the
 * window dim, inflates the layout, binds the views and then applies the stored values. With the
 * one-argument constructor every stored value stays null.
 */
package com.syvanor.jellycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvanor.jellycam.R;

public class NoticeCustomDialog extends Dialog {
    private TextView mTitleView;
    private TextView mContentView;
    private TextView mBtnClose;
    private TextView mBtnConfirm;
    private String mTitle;
    private String mContent;
    private View.OnClickListener mCloseClickListener;
    private View.OnClickListener mConfirmClickListener;


    public NoticeCustomDialog(Context context, String title, String content, View.OnClickListener singleListener, View.OnClickListener confirmListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mTitle = title;
        this.mContent = content;
        this.mCloseClickListener = singleListener;
        this.mConfirmClickListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh `LayoutParams` replaces the window attributes, turning on dimming behind the
        // dialog at 80% darkness.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.notice_custom_dialog);

        // Views must be bound before the setters below, or they would call methods on null fields.
        setLayout();

        // A `String` argument resolves to the private `setTitle(String)` overload, not
        // `Dialog.setTitle(CharSequence)`, so the text goes into the layout's title view.
        setTitle(mTitle);
        setContent(mContent);
        setClickListener(mCloseClickListener, mConfirmClickListener);
    }

    public NoticeCustomDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public NoticeCustomDialog(Context context, String title, View.OnClickListener singleListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mTitle = title;
        this.mCloseClickListener = singleListener;
    }

    private void setTitle(String title) {
        mTitleView.setText(title);
    }

    private void setContent(String content) {
        mContentView.setText(content);
    }

    /**
     * With a confirm listener, both buttons are bound, and the close button may get null. With
     * only a single listener, just close is bound. With neither, no button gets a handler.
     */
    private void setClickListener(View.OnClickListener singleListener, View.OnClickListener confirmListener) {
        if (confirmListener != null) {
            mBtnClose.setOnClickListener(singleListener);
            mBtnConfirm.setOnClickListener(confirmListener);
        } else if (singleListener != null && confirmListener == null) {
            mBtnClose.setOnClickListener(singleListener);
        }
    }

    private void setLayout() {
        mTitleView = findViewById(R.id.text_title);
        mContentView = findViewById(R.id.text_content);
        mBtnClose = findViewById(R.id.btn_exit);
        mBtnConfirm = findViewById(R.id.btn_confirm);
    }

}
