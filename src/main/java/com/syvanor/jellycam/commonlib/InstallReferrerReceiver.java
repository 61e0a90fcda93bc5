/*
 * Handles the Play Store install-referrer broadcast. It reads the referrer extra, reports it
 * through HttpService.installReferrerLog, and saves it under PREF_PID only when the server's JSON
 * reply has result "success".
 */
package com.syvanor.jellycam.commonlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerReceiver extends BroadcastReceiver {
	
	private String mPartnerID = "";
    private PreferenceMgr mPref;
    @Override
    public void onReceive(Context context, Intent intent) {
    	mPref = new PreferenceMgr(context);
    	
	    if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
	    	try {
	    		// A missing extra gives null, and an exception here is swallowed. In either case
	    		// the value that results is still logged and reported.
	    		mPartnerID = intent.getExtras().getString("referrer");
	    	} catch (Exception e) {
	    	}
	    	DLog.d("Referrer", "REFERRER: " + mPartnerID);
	    	
	    	new HttpService(context, "").installReferrerLog(mPartnerID, new HttpService.ResponseListener() {
				
				@Override
				public void onResponseResult(Boolean result, String str) {
					if(result) {
						try {
							JSONObject jobj = new JSONObject(str);
							String str_result = jobj.getString("result");
							if("success".equals(str_result)) {
								// The callback reads the mPref and mPartnerID fields. A failed
								// request, a reply other than "success", or malformed JSON leaves
								// the stored value unchanged.
								mPref.put(mPref.PREF_PID, mPartnerID);
							}
						} catch (JSONException e) {

						}
					}
				}
			});
	    }
    }
}
