/*
 * Confirms and sends a paid message to another user. The target's nickname, sex, age and country
 * come from intent extras and are shown next to the user's formatted point balance and the cost,
 * and the text field is prefilled with the last message sent. Send opens DialogCharge instead when
 * the cost exceeds the balance. Otherwise it disables the button, posts the message through
 * HttpService.sendMsg and saves the text as "last_msg". The response either updates the stored
 * balance and closes, closes with a blocked notice, or shows a failure alert that re-enables Send.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSendTalk extends Activity {

    private Context mContext;

    String targetSex;
    String targetNickName;
    String targetAge;
    String targetCountry;
    String targetId;
    String myId;

    String needPoint;
    EditText    et_Msg;
    TextView    tv_Send;

    /**
     * "#,##0" groups thousands and drops decimals, using the default locale's separator; 12345
     * formats as "12,345" in an English locale.
     */
    DecimalFormat df	= new DecimalFormat("#,##0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_send_talk);
        mContext = DialogSendTalk.this;

        myId = getIntent().getStringExtra("myId");
        targetId = getIntent().getStringExtra("targetId");
        targetNickName = getIntent().getStringExtra("targetNickName");
        targetSex = getIntent().getStringExtra("targetSex");
        targetAge = getIntent().getStringExtra("targetAge");
        targetCountry = getIntent().getStringExtra("targetCountry");
        needPoint = getIntent().getStringExtra("point");

        et_Msg = findViewById(R.id.et_Msg);
        tv_Send = findViewById(R.id.tv_Send);

        // Any sex other than "f", including a missing extra, gets the male icon and blue text.
        if("f".equals(targetSex)) {
            ((ImageView)findViewById(R.id.iv_sex)).setImageResource(R.drawable.ic_female);
            ((TextView)findViewById(R.id.tv_SexAge)).setTextColor(Color.parseColor("#F66363"));
        } else {
            ((ImageView)findViewById(R.id.iv_sex)).setImageResource(R.drawable.ic_male);
            ((TextView)findViewById(R.id.tv_SexAge)).setTextColor(Color.parseColor("#004e92"));
        }

        ImageView iv_country = findViewById(R.id.iv_country);

        if (!TextUtils.isEmpty(targetCountry)) {
            try {
                Resources res		= getResources();
                // getIdentifier looks up a drawable named exactly as the country code and returns
                // 0 when there is none. getDrawable(0) then throws, and the catch hides the flag.
                Drawable drawable	= res.getDrawable(res.getIdentifier(targetCountry, "drawable", getPackageName()));

                iv_country.setVisibility(View.VISIBLE);
                iv_country.setImageDrawable(drawable);
            } catch (Exception e) {
                iv_country.setVisibility(View.INVISIBLE);
            }
        } else {
            iv_country.setVisibility(View.INVISIBLE);
        }

        ((TextView)findViewById(R.id.tv_NickName)).setText(targetNickName);
        ((TextView)findViewById(R.id.tv_SexAge)).setText(targetAge);
        ((TextView)findViewById(R.id.tv_MyPoint)).setText(df.format(Long.parseLong(MainApplication.GetUserPoint()))+getResources().getString(R.string.point));

        // The same preferences file and key are written on send, so the field reopens with the
        // last message that was sent.
        SharedPreferences pref = getSharedPreferences("setting", MODE_MULTI_PROCESS);
        et_Msg.setText(pref.getString("last_msg", ""));

        ((TextView)findViewById(R.id.tv_NeedPoint)).setText(needPoint+getResources().getString(R.string.point));

        tv_Send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are parsed as int. For example, a cost of "100" against a balance of
                // "80" opens the charge screen, while an equal balance is enough to send.
                if (Integer.valueOf(needPoint) > Integer.valueOf(MainApplication.GetUserPoint())) {
                    Intent intent   = new Intent(mContext, DialogCharge.class);
                    // String.format puts the required point count into the resource's template.
                    intent.putExtra("message", String.format(getResources().getString(R.string.point_empty_msg_stop), needPoint));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    // The confirm screen closes once the charge screen is started.
                    finish();
                } else {
                    String msg = et_Msg.getText().toString();
                    // This is a plain empty check; text made only of spaces still passes.
                    if (msg.equalsIgnoreCase("")) {
                        Toast.makeText(mContext, getResources().getString(R.string.send_memo_input_content), Toast.LENGTH_SHORT).show();
                    } else {
                        // Disabled to block double sends while the request is in flight. The finish
                        // paths end it; a failure alert enables it again for a retry.
                        tv_Send.setEnabled(false);
                        // The text is saved as soon as the request is started, whatever its
                        // outcome.
                        sendNoticeChat(msg);
                        SharedPreferences pref = getSharedPreferences("setting", MODE_MULTI_PROCESS);
                        pref.edit().putString("last_msg", msg).commit();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The activity closes on Back, the same as the default handling that follows.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    public void onClickExit(View v) {
        finish();

    }


    /**
     * The response's "result" field picks the path. "success" stores the returned point balance
     * and closes, "userblock" shows a toast and closes, and any other result, a JSON error or a
     * failed request shows the failure alert while the screen stays open.
     */
    public void sendNoticeChat(String msg) {
        HttpService http = new HttpService(this,getResources().getString(R.string.waitingloagding));

        http.sendMsg(myId, targetId, msg,new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean result, String data) {
                if (result) {
                    try {
                        JSONObject json = new JSONObject(data);

                        String strResult = json.getString("result");

                        if ("success".equals(strResult)) {
                            // The server's new balance replaces the cached one, so the next cost
                            // check compares against it.
                            MainApplication.SetUserPoint(json.getString("point"));
                            Toast.makeText(mContext, getResources().getString(R.string.send_msg_connect_chatroom), Toast.LENGTH_SHORT).show();

                            finish();
                        } else if ("userblock".equals(strResult)){
                            Toast.makeText(mContext, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            showFailAlert();
                        }
                    } catch (JSONException e) {
                        showFailAlert();
                    }
                } else {
                    showFailAlert();
                }
            }
        });
    }

    /**
     * Re-enables Send so the user can retry, then shows a one-button alert that only dismisses
     * itself.
     */
    private void showFailAlert() {
        tv_Send.setEnabled(true);
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getResources().getString(R.string.fail))
                .setMessage(getResources().getString(R.string.send_memo_fail))
                .setPositiveButton(getResources().getString(R.string.ok), null).show();
    }
}
