/*
 * Gives JavaScript two calls that close the host activity; each posts its work to a Handler tied
 * to the thread that built the bridge, because these calls arrive on a different thread.
 */
package com.syvanor.jellycam.commonlib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

public class AndroidBridge {
	
	Handler handler = new Handler();
	Context mContext;
	String mDuplicode;
	
	public AndroidBridge(Context context, String duplicode) {
		mContext = context;
		mDuplicode = duplicode;
	}
	
	@JavascriptInterface
	public void close() {
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				((Activity)mContext).finish();
			}
		});
	}
	
	@JavascriptInterface
	public void noOpen() {
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				// Stores true under the key given to the constructor before finishing, so later
				// reads of that key return true.
				new PreferenceMgr(mContext).put(mDuplicode, true);
				((Activity)mContext).finish();
				
			}
		});	
	}
}
