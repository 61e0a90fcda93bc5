/*
 * Implements press-back-twice-to-exit: a first press shows a short toast with showMsg, and a
 * second press within 2000 ms of it calls the listener and cancels that toast.
 */
package com.syvanor.jellycam.commonlib;

import android.app.Activity;
import android.widget.Toast;

public class BackPressCloseHandler {
	private long backKeyPressedTime = 0;
	private Toast toast;

	private BackPressCloseListener mBackPressCloseListener;

	private Activity activity;
	public String showMsg;

	public BackPressCloseHandler(Activity context, String showMsg, BackPressCloseListener listener) {
		this.activity = context;
		this.showMsg = showMsg;
		this.mBackPressCloseListener = listener;
	}

	public void onBackPressed() {
		// A press more than 2000 ms after the last recorded one starts a new window. For example,
		// presses at 0 and 1500 ms close, while presses at 0 and 2500 ms only show the toast
		// again.
		if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
			backKeyPressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}
		if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
		    
			mBackPressCloseListener.onBackPressClose();

			// The toast is always set here, because backKeyPressedTime starts at 0 and the first
			// press always takes the showGuide branch.
			toast.cancel();
		}
	}

	private void showGuide() {
		toast = Toast.makeText(activity, showMsg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public interface BackPressCloseListener {
		void onBackPressClose();
	}

}
