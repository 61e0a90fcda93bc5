/*
 * Logs the type name of the active network through DLog whenever a connectivity-change broadcast
 * arrives, and returns without logging when no network is active. Both branches of the type check
 * write the same text, so MOBILE and other types differ only in the printed name.
 */
package com.syvanor.jellycam.commonlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(final Context context, Intent intent) {
       String action = intent.getAction();
       if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
           ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           conMan.getActiveNetworkInfo();
           conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
           NetworkInfo activeInfo = conMan.getActiveNetworkInfo();
           // no active network when connectivity is lost
           if (activeInfo == null) {
               return;
           }
           String netInfo = activeInfo.getTypeName();
           if (netInfo.equals("MOBILE")) {
               // This output appears only when Common.DEBUG_MODE is true, since DLog drops every
               // message otherwise.
               DLog.d("CONNECTIVITY_ACTION", "Network - > " + netInfo);
           }else {
               DLog.d("CONNECTIVITY_ACTION", "Network - > " + netInfo);
           }
       }
   }
}
