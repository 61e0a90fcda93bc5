/*
 * Shows a dimmed, dialog-styled screen for reporting another user, who is named by the "peerid"
 * intent extra. The reporter's own ID comes from MainApplication. onClickReportUser rejects empty
 * text and then calls reportUser. reportUser sends both IDs and the text through
 * HttpService.sendReportLog. A "success" result shows a toast and closes the screen. Any other
 * result, a parse error or a connection failure shows a toast and leaves it open.
 */
package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUserActivity extends Activity{
    private Context mContext;
    private PreferenceMgr mPref;
   
    private EditText mEditContent;
    
    private String mUserID = "";
    /**
     * Comes from the "peerid" extra and is null if the starting intent did not supply that extra.
     */
    private String mPeerID = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A fresh LayoutParams is applied with only the dim flag set. A dimAmount of 0.6 darkens
        // the content behind this window by 60 percent, on a scale where 0 is no dimming and 1 is
        // full black.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.6f;
        getWindow().setAttributes(lpWindow);
        
        mContext = this;
        mPref = new PreferenceMgr(mContext);

        mUserID = MainApplication.GetUserID();
        mPeerID = getIntent().getStringExtra("peerid");
        setContentView(R.layout.report_user_dialog);
        mEditContent = findViewById(R.id.edit_report_content);
    }

    @Override
    public void onBackPressed(){
		super.onBackPressed();

    }



    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void finish() {
        super.finish();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    public void onClickReportUser(View view) {

        String content = mEditContent.getText().toString();

        // Only an exactly empty string is rejected here, so text such as " " passes and is sent.
        if("".equals(content))
        {
            Toast.makeText(mContext, getString(R.string.intput_content), Toast.LENGTH_SHORT).show();
            return;
        }

        // reportUser is public and does no empty check of its own, so the check above applies only
        // to taps on the report button.
        reportUser(content);
        
    }

    public void onClickExit(View view){

        finish();
    }

    public void reportUser(String content)
    {
    	HttpService http = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    	http.sendReportLog(mUserID, mPeerID, content, new HttpService.ResponseListener(){
			
			@Override
			public void onResponseResult(Boolean success, String response) {
				// When success is false, the fail_to_connect toast is shown and the typed text
				// stays in place.
				if(success)
				{
	            	try {
	        			JSONObject json = new JSONObject(response.toString());
	
	        			if("success".equals(json.getString("result"))){
	           	            Toast.makeText(mContext, getResources().getString(R.string.report_success), Toast.LENGTH_SHORT).show();
	           	            
	           	            // The outer instance has to be named, because a plain this inside the
	           	            // anonymous listener would refer to the listener.
	           	            ReportUserActivity.this.finish();
	        			}
	        			else {
		           	         // The screen stays open after a rejected report, so the user can
		           	         // retry or leave with onClickExit.
		           	         Toast.makeText(mContext, getResources().getString(R.string.report_fail), Toast.LENGTH_SHORT).show();
		           	            
	        			}
	    		      
	        		} catch (JSONException e) {
	        			Toast.makeText(mContext, e.getMessage(),Toast.LENGTH_SHORT).show();
	        		}
				}
				else
	            {
	            	Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();        	
	            }
			}
		});
    }
}
