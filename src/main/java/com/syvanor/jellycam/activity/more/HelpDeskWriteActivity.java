/*
 * Lets the user write a help-desk message with a reply e-mail address, checks the input, and sends
 * it to the server through HttpService.writeHelpDesk. onCreate fills the e-mail field and reads
 * the user ID, which onClickWrite later sends. onClickWrite runs three checks in order: content
 * present, e-mail present, e-mail valid. The first check that fails opens DialogAlert and stops
 * the send. The server reply is handled in a listener that closes the screen only when the JSON
 * "result" is exactly "success".
 */
package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.DialogAlert;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpDeskWriteActivity extends Activity{
    private Context mContext;
    private PreferenceMgr mPref;
   
    private EditText mEditContent;
    private EditText mEditEmail;
    
    /**
     * Read from MainApplication in onCreate and sent as the first argument of writeHelpDesk, so it
     * must be set before any send.
     */
    private String mMyUserID = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        mPref = new PreferenceMgr(mContext);

        setContentView(R.layout.activity_helpdesk_write);
        mMyUserID = MainApplication.GetUserID();
        
        mEditContent = findViewById(R.id.editArticle);
        mEditEmail = findViewById(R.id.edit_email);
        // The e-mail field starts with the value from Utils.getGoogleAccount, and the user can
        // edit it before sending.
        mEditEmail.setText(Utils.getGoogleAccount(mContext));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    @Override
    public void finish() {
        // Every close that goes through finish gets the fade transition, including onClickExit and
        // the close after a successful send.
        super.finish();
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();

    }
    public void onClickExit(View view) {
        finish();
    }
    /**
     * Only one problem is reported per tap, because each failed check shows its dialog and returns
     * before the next check runs.
     */
    public void onClickWrite(View view) {

        // length() counts raw characters, so content made only of spaces has length 1 or more and
        // passes this check.
        if(mEditContent.length() == 0){
            Intent intent = new Intent(this, DialogAlert.class);
            intent.putExtra("title", getResources().getString(R.string.helpdesk_write));
            intent.putExtra("text", getString(R.string.helpdesk_input_content));
            // With SINGLE_TOP, repeated taps while the alert is already on top do not stack a
            // second copy of DialogAlert.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }

        // Empty is checked apart from validity so that a blank field gets its own message before
        // the format check runs.
        if(mEditEmail.getText().toString().isEmpty()){
            Intent intent = new Intent(this, DialogAlert.class);
            intent.putExtra("title", getResources().getString(R.string.helpdesk_write));
            intent.putExtra("text", getString(R.string.helpdesk_input_email));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }

        if(!Utils.isValidEmail(mEditEmail.getText().toString())){
            Intent intent = new Intent(this, DialogAlert.class);
            intent.putExtra("title", getResources().getString(R.string.helpdesk_write));
            intent.putExtra("text", getString(R.string.helpdesk_input_valid_email));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }

        HttpService http = new HttpService(this, getResources().getString(R.string.waitingloagding));
        // The second argument is always an empty string here, and the outcome comes back only
        // through the listener below.
        http.writeHelpDesk(mMyUserID, "", mEditContent.getText().toString(), mEditEmail.getText().toString(), new HttpService.ResponseListener(){
            @Override
            public void onResponseResult(Boolean success, String response) {

                // When success is false, nothing is shown and the screen stays open with the text
                // still in place.
                if(success)
                {
                    try {
                        JSONObject json = new JSONObject(response);

                        // getString throws JSONException if "result" is missing, and that
                        // exception is caught below.
                        if ("success".equals(json.getString("result"))) {
                            Toast.makeText(
                                    mContext,
                                    getString(R.string.helpdesk_send_success), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else {
                            // Any other result shows a dialog and leaves the activity open, so the
                            // user can try again without retyping.
                            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getResources().getString(R.string.community_write_title))
                                    .setMessage(getResources().getString(R.string.community_upload_fail))
                                    .setPositiveButton(getResources().getString(R.string.ok), null)
                                    .show();
                        }
                    }catch(JSONException e){
                        // A reply that is not valid JSON, or lacks "result", only shows the
                        // exception message.
                        Toast.makeText(mContext, e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
