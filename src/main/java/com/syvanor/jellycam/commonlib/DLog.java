/*
 * Forwards to Log.d only when Common.DEBUG_MODE is true and both arguments are non-null; the
 * Activity overload tags the message with the activity's local class name.
 */
package com.syvanor.jellycam.commonlib;

import android.app.Activity;
import android.util.Log;

public class DLog {
	public static final boolean D = Common.DEBUG_MODE;
	
	public static void d(String tag, String log) {
		if(D && tag!=null && log!=null)
			Log.d(tag,log);
	}

    public static void d(Activity act, String log) {
        if(D && act!=null && log!=null)
            Log.d(act.getLocalClassName(),log);
    }
}
