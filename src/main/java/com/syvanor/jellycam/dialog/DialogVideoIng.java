/*
 * Shows a waiting screen while a call request to a peer is outstanding, filling a peer card from
 * intent extras and a profile lookup and closing itself after a countdown. onCreate stores itself
 * in a static instance and the peer id in Common.call_id, then runs getPeerInfo and setTimer. A
 * java.util.Timer ticks every second off the main thread, reads the displayed number and posts the
 * next value back through handler. At zero, closeHandler shows a toast and calls close. close
 * clears the static instance and Common.call_id and cancels the timer; the close button, the
 * timeout and onDestroy all reach it.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.commonlib.CircleTransform;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogVideoIng extends Activity {

    /**
     * All peer details come from intent extras in onCreate; mConfirm decides whether the peer's
     * picture URL is shown at all.
     */
    private String mPeerUserID = "";

    private String mPeerSex = "";
    private String mPeerAge = "";
    private String mPeerNic = "";
    private String mPeerProfileImg = "";
    private String mPeerHit = "";
    private String mConfirm = "";


    ImageView img_profile;
    ImageView img_sex;

    TextView txt_nic;
    TextView txt_age;

    TextView tv_count;
    TextView tv_count_str;

    private TimerTask second;
    private Timer timer;
    /**
     * Created with the activity on the main thread, so runnables posted from the timer thread
     * update views there.
     */
    private final Handler handler = new Handler();
    ImageView iv_country;
    /**
     * Set in onCreate and cleared in close, so getInstance returns null before this screen opens
     * and after it closes.
     */
    private static DialogVideoIng instance;

    public static DialogVideoIng getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vidioing);

        instance = this;
        Intent intent = getIntent();
        mPeerUserID = intent.getStringExtra("mPeerUserID");
        mPeerProfileImg = intent.getStringExtra("peerprofileimgurl");
        mPeerSex = intent.getStringExtra("peersex");
        mPeerAge = intent.getStringExtra("peerage");
        mPeerNic = intent.getStringExtra("peernic");
        mPeerHit = intent.getStringExtra("hit");
        mConfirm = intent.getStringExtra("confirm");
        Common.call_id = mPeerUserID;
        img_profile = findViewById(R.id.img_profile);
        img_sex = findViewById(R.id.img_sex);
        iv_country = findViewById(R.id.iv_country);
        txt_nic = findViewById(R.id.txt_nic);
        txt_age = findViewById(R.id.txt_age);
        tv_count = findViewById(R.id.tv_count);
        tv_count_str = findViewById(R.id.tv_count_str);

        // The countdown text is the only record of the remaining seconds; setTimer parses it back
        // every tick, so it must hold a plain integer.
        tv_count.setText(Common.WAITING_CLOSE_TIME + "");
        tv_count_str.setText(Common.WAITING_CLOSE_TIME + getString(R.string.connecting_cancel));
        // Any sex value other than "f", including null, gets the male placeholder.
        int iconResId = "f".equals(mPeerSex) ? R.drawable.default_woman : R.drawable.default_man;
        if (mPeerProfileImg != null && mPeerProfileImg.length() >= 1) {
            // With a non-empty URL, confirm "0" still shows the default icon; any other value
            // loads the URL with the icon as placeholder.
            if (mConfirm.equals("0") ){
                Picasso.get()
                        .load(iconResId)
                        .fit()
                        .transform(new CircleTransform())
                        .into(img_profile);
            } else {
                Picasso.get()
                        .load(Uri.parse(mPeerProfileImg))
                        .fit()
                        .placeholder(iconResId).transform(new CircleTransform())
                        .into(img_profile);
            }
        } else {
            Picasso.get()
                    .load(iconResId)
                    .fit()
                    .transform(new CircleTransform())
                    .into(img_profile);
        }


        // Only "m" gets the male icon and blue age text; every other value gets the female
        // styling.
        if(mPeerSex.equals("m")) {
            img_sex.setBackgroundResource(R.drawable.ic_male);
            txt_age.setTextColor(Color.parseColor("#5C9AFF"));
        } else {
            img_sex.setBackgroundResource(R.drawable.ic_female);
            txt_age.setTextColor(Color.parseColor("#FF5F7A"));
        }
        txt_nic.setText(mPeerNic);
        txt_age.setText(mPeerAge);

        findViewById(R.id.txt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the peer the request is withdrawn before closing;
                // MainActivity.getInstance() must be non-null here.
                MainActivity.getInstance().sendResponseChatWorkingPush("refuse_video_audio_chat", mPeerUserID,
                        MainApplication.GetUserNickName(), MainApplication.GetUserID());
                close();
            }
        });
        getPeerInfo();
        setTimer();
    }

    private void getPeerInfo() {

        // The flag stays hidden unless the lookup returns a country whose name matches a drawable
        // resource.
        iv_country.setVisibility(View.INVISIBLE);
        HttpService httpService = new HttpService(this,
                getResources().getString(R.string.waitingloagding) + "1");
        httpService.getProfileInfo(mPeerUserID,
                new HttpService.ResponseListener() {
                    @Override
                    public void onResponseResult(Boolean bResult, String strResult) {
                        if (bResult) {
                            try {
                                JSONObject jsonObject = new JSONObject(strResult);
                                String result = jsonObject.getString("result");
                                // A non-success result leaves the flag hidden and shows no
                                // message.
                                if ("success".equals(result)) {
                                        String country = jsonObject.getString("country");
                                        if (!TextUtils.isEmpty(country)) {
                                            try {
                                                Resources res = getResources();
                                                // The country string is used as a drawable resource
                                                // name; an unknown name makes getIdentifier return 0
                                                // and getDrawable throw, and the catch leaves the
                                                // flag hidden.
                                                Drawable drawable = res.getDrawable(res.getIdentifier(country, "drawable", getPackageName()));
                                                iv_country.setVisibility(View.VISIBLE);
                                                 iv_country.setImageDrawable(drawable);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            iv_country.setVisibility(View.INVISIBLE);
                                        }

                                }
                            } catch (JSONException e) {
                                Toast.makeText(DialogVideoIng.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(DialogVideoIng.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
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

    /**
     * Back is swallowed, so the screen leaves only through the close button or the timeout.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Requires setTimer to have run, since it cancels second and timer. Clearing instance first
     * keeps onDestroy, which follows finish, from running close a second time.
     */
    public void close(){
        instance = null;
        Common.call_id = "";
        second.cancel();
        timer.cancel();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers destruction that did not go through close, so the timer still stops and call_id
        // is cleared.
        if (instance != null){
            close();
        }
    }

    public void setTimer() {
        second = new TimerTask() {
            @Override
            public void run() {
                // Trace with a start of 30: the tick at delay 0 reads 30 and posts 29, the tick
                // reading 1 posts 0, and the next tick reads 0 and stops, about 30 seconds after
                // start.
                int count = Integer.parseInt(tv_count.getText().toString());
                String t = String.valueOf(count - 1);

                if (count == 0) {
                    stopTimer();
                } else {
                    Update(t);
                }
            }
        };

        // close() cancels the Timer with the task.
        timer = new Timer();
        timer.schedule(second, 0, 1000);
    }

    private void stopTimer() {
        second.cancel();
        // The task runs on the Timer thread, so the toast and close are handed to closeHandler on
        // the main looper.
        closeHandler.sendEmptyMessage(0);
    }

    /**
     * Posts through handler because the TimerTask calling it is not on the UI thread.
     */
    protected void Update(final String text) {
        Runnable updater = new Runnable() {
            public void run() {
                tv_count.setText(text);
                tv_count_str.setText(text + getString(R.string.connecting_cancel));
            }
        };
        handler.post(updater);
    }

    Handler closeHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Toast.makeText(DialogVideoIng.this, getResources().getString(R.string.retry_by_absent), Toast.LENGTH_SHORT).show();
            close();
        }
    };


}
