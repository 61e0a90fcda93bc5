/*
 * A translucent custom dialog with a title, a message and two buttons, all set through the long
 * constructor. Values are only stored at construction. onCreate inflates confirm_custom_dialog,
 * looks up the views, and then applies the text and listeners to them. The dialog does not dismiss
 * itself, so the caller's listeners must do that if needed. With the one-argument constructor,
 * every text and listener is null when onCreate applies them.
 */
package com.syvanor.jellycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvanor.jellycam.R;

public class ConfirmCustomDialog extends Dialog {

	private String mTitle, mContent, mConfirm, mCancel;

	private TextView mBtnConfirm, mTitleView, mContentView, mBtnCancel;
	private View.OnClickListener mConfirmClickListener, mCloseClickListener;

	public ConfirmCustomDialog(@NonNull Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public ConfirmCustomDialog(@NonNull Context context, String title, String content, String confirm, String cancel, View.OnClickListener clsOnclickListener, View.OnClickListener confirmOnclickListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mTitle = title;
		this.mContent = content;
		// The close listener goes to the cancel button and the confirm listener to the confirm
		// button; note the argument order differs from the field order.
		this.mCloseClickListener = clsOnclickListener;
		this.mConfirmClickListener = confirmOnclickListener;
		this.mConfirm = confirm;
		this.mCancel = cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirm_custom_dialog);

		// The views must be found first, because the setters below write to them.
		setLayout();
		setTitle(mTitle);
		setContent(mContent);
		setBtnText(mConfirm, mCancel);
		setClickListener(mCloseClickListener, mConfirmClickListener);
	}

	/**
	 * This private String overload is picked over Dialog.setTitle(CharSequence) for String
	 * arguments, so the text goes into the layout's title view and not the window title.
	 */
	private void setTitle(String title) {
		mTitleView.setText(title);
	}

	private void setContent(String content) {
		mContentView.setText(content);
	}

	private void setBtnText(String confirm, String cancel) {
		mBtnConfirm.setText(confirm);
		mBtnCancel.setText(cancel);
	}

	private void setClickListener(View.OnClickListener clsOnclickListener, View.OnClickListener confirmOnclickListener) {
		mBtnConfirm.setOnClickListener(confirmOnclickListener);
		mBtnCancel.setOnClickListener(clsOnclickListener);
	}

	private void setLayout() {
		mTitleView = findViewById(R.id.text_title);
		mContentView = findViewById(R.id.text_content);
		mBtnConfirm = findViewById(R.id.btn_confirm);
		mBtnCancel = findViewById(R.id.btn_cancel);
	}
}
