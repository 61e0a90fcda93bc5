/*
 * Shows an incoming video call prompt over the lock screen, plays a ring sound if the "sound"
 * setting allows it, and shows the caller's picture, nickname, age, sex and country. A one-second
 * timer counts down the text of tv_count and closes the prompt with a toast when it reaches zero.
 * The close icon and cancel button send response type 1, reject sends 2 and accept sends 3, all
 * through finishActivity. That method either starts MainActivity with the response, when the
 * prompt came from a push and MainActivity has no instance, or broadcasts it. The static instance
 * and Common.show_accept_dialog and Common.call_id mark the prompt as open until close() clears
 * them.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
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

public class DialogVideoConfirm extends Activity {
    private String p_nicname, p_age, p_sex, p_imgurl, p_peer_id;
    private boolean isPush = false;
    ImageView img_sex, iv_country, img_profile;
    TextView txt_nic, txt_age, tv_count;

    private Context mContext;

    private TimerTask second;
    private Timer timer;

    /**
     * Bound to the main looper, so Update can move countdown text from the timer thread onto the
     * UI.
     */
    private final Handler handler = new Handler();

    MediaPlayer mp = null;

    /**
     * Holds the prompt now on screen. onCreate sets it after the user check and close() clears it.
     */
    private static DialogVideoConfirm instance;

    public static DialogVideoConfirm getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ignore calls addressed to a different logged-in user
        if(!MainApplication.GetUserID().equals(getIntent().getStringExtra("id"))) {
            // Returning early skips setting instance, the sound and the timer. onDestroy's
            // instance check then fails, so close() does not run for this rejected prompt.
            finish();
            return;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Together these flags show the window over the lock screen, turn the screen on, dismiss a
        // non-secure keyguard and keep the screen on while the prompt is up.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.dialog_vidio_confirm);
        instance= this;
        mContext = DialogVideoConfirm.this;

        Intent intent = getIntent();
        p_peer_id = intent.getStringExtra("peer_id");
        p_nicname = intent.getStringExtra("nicname");
        p_age = intent.getStringExtra("age");
        p_sex = intent.getStringExtra("sex");
        p_imgurl = intent.getStringExtra("imgurl");
        isPush = intent.getBooleanExtra("push", false);

        img_profile = findViewById(R.id.img_profile);
        txt_nic = findViewById(R.id.txt_nic);
        img_sex = findViewById(R.id.img_sex);
        iv_country = findViewById(R.id.iv_country);
        txt_age = findViewById(R.id.txt_age);
        tv_count = findViewById(R.id.tv_count);
        // The TextView's text is itself the countdown state that the timer reads. It starts from
        // "left_time" when that extra is present and otherwise from Common.WAITING_CLOSE_TIME.
        if(intent.hasExtra("left_time")){
            int t = getIntent().getIntExtra("left_time",Common.WAITING_CLOSE_TIME);
            tv_count.setText(""+t);
        }else{
            tv_count.setText(Common.WAITING_CLOSE_TIME + "");
        }


        // Marks a prompt as showing for this peer; close() resets both values.
        Common.show_accept_dialog = true;
        Common.call_id = p_peer_id;

        // The placeholder is chosen by "f", while the sex icon below is chosen by "m", so a value
        // other than these two gets the male default picture and the female icon.
        int imageResource = "f".equals(p_sex) ? R.drawable.default_woman : R.drawable.default_man;
        // A non-empty URL is loaded with the default picture as placeholder, and otherwise the
        // default picture alone is loaded; both are cropped by CircleTransform.
        if (p_imgurl != null && p_imgurl.length() >= 1) {
            Picasso.get().load(Uri.parse(p_imgurl))
                .fit()
                .placeholder(imageResource)
                .transform(new CircleTransform())
                .into(img_profile);
        } else {
            Picasso.get().load(imageResource)
                .fit()
                .transform(new CircleTransform())
                .into(img_profile);
        }
        txt_nic.setText(p_nicname);
        txt_age.setText(p_age);

        if (p_sex.equals("m")) {
            img_sex.setBackgroundResource(R.drawable.ic_male);
            txt_age.setTextColor(Color.parseColor("#5C9AFF"));
        } else {
            img_sex.setBackgroundResource(R.drawable.ic_female);
            txt_age.setTextColor(Color.parseColor("#FF5F7A"));
        }

        // finishActivity is overridden here so its int argument carries the response type instead
        // of a request code; the close icon and cancel both send 1.
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity(1);
            }
        });

        findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity(1);
            }
        });
        findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity(2);
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity(3);
            }
        });

        // Sound plays when the "sound" preference is missing or "1". If MediaPlayer.create fails
        // and returns null, the resulting exception is swallowed, so the prompt shows silently.
        try {
            SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
            if (pref.getString("sound", "1").equals("1")) {
                mp = MediaPlayer.create(this, R.raw.video_call_sound);
                mp.setLooping(false);
                mp.start();
            }
        } catch (Exception e) {

        }

        // The profile request is asynchronous, so the countdown starts without waiting for the
        // country flag.
        getPeerInfo();
        setTimer();
    }

    private void getPeerInfo() {
        // The flag stays hidden unless the profile response names a country with a matching
        // drawable.
        iv_country.setVisibility(View.INVISIBLE);

        HttpService http = new HttpService(DialogVideoConfirm.this, getResources().getString(R.string.waitingloagding) + "1");

        http.getProfileInfo(p_peer_id, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean result, String data) {
                if (result) {
                    try {
                        JSONObject json		= new JSONObject(data);
                        String strResult	= json.getString("result");

                        if ("success".equals(strResult)) {
                            String country = json.getString("country");

                            if (!TextUtils.isEmpty(country)) {
                                try {
                                    Resources res		= getResources();
                                    // As in the send screen, an unknown country name leads to
                                    // identifier 0, getDrawable throws, and the catch hides the
                                    // flag.
                                    Drawable drawable	= res.getDrawable(res.getIdentifier(country, "drawable", getPackageName()));

                                    iv_country.setVisibility(View.VISIBLE);
                                    iv_country.setImageDrawable(drawable);
                                } catch (Exception e) {
                                    iv_country.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                iv_country.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(DialogVideoConfirm.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DialogVideoConfirm.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void finishActivity(int type) {
        // MainActivity is started with mode "video" and the type only when the prompt came from a
        // push and MainActivity has no instance. Otherwise the same fields are broadcast for a
        // receiver to handle.
        if(isPush && MainActivity.getInstance() == null){
            Intent mainIntent = new Intent(DialogVideoConfirm.this, MainActivity.class);
            mainIntent.putExtra("mode", "video");
            mainIntent.putExtra("push", true);
            mainIntent.putExtra("type", type);
            mainIntent.putExtra("peer_id", p_peer_id);
            mainIntent.putExtra("sex", p_sex);
            mainIntent.putExtra("age", p_age);
            mainIntent.putExtra("profileimgurl", p_imgurl);
            mainIntent.putExtra("peer_nic", p_nicname);
            startActivity(mainIntent);
        }else {
            Intent acceptIntent = new Intent(Common.RESPONSE_VIDEO_DIALOG);
            // FLAG_RECEIVER_FOREGROUND lets receivers run at foreground priority, so the answer is
            // delivered without background delay.
            acceptIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            acceptIntent.putExtra("type", type);
            acceptIntent.putExtra("peer_id", p_peer_id);
            acceptIntent.putExtra("sex", p_sex);
            acceptIntent.putExtra("age", p_age);
            acceptIntent.putExtra("profileimgurl", p_imgurl);
            acceptIntent.putExtra("peer_nic", p_nicname);
            sendBroadcast(acceptIntent);
        }
        // Every response type also ends the prompt and its sound and timer.
        close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The instance is still this one when close() has not yet run, such as when the system
        // destroys the activity. The check keeps teardown from running twice, and from closing
        // a newer prompt's call.
        if(instance == this){
            close();
        }
    }

    /**
     * Runs from a button, from the countdown timeout, or from onDestroy when the prompt is still
     * the current instance. Clearing instance first makes the later onDestroy skip a second
     * teardown.
     */
    public void close() {
        instance = null;
        // second is null only if setTimer never ran; the timer is created right after second, so
        // checking second is enough.
        if(second != null) {
            second.cancel();
            timer.cancel();
        }
        // Errors from stopping or releasing the player are ignored so the Common reset and
        // finish() still run.
        try {
            if(mp != null){
                mp.stop();
                mp.release();
            }
        } catch (Exception e) { }
        Common.show_accept_dialog = false;
        Common.call_id = "";
        finish();
    }

    /**
     * The task runs on the Timer's own thread, first at once and then every 1000 ms, each time
     * reading the shown number and posting one less. Starting from 30, the text reaches 0 after 29
     * s, and the tick at 30 s reads 0 and stops.
     */
    public void setTimer(){
        second = new TimerTask() {
            @Override
            public void run() {
                int count = Integer.parseInt(tv_count.getText().toString());
                if(count < 1){
                    stopTimer();
                }else{
                    Update(count-1);
                }
            }
        };
        timer = new Timer();
        timer.schedule(second, 0, 1000);
    }

    /**
     * Cancelling ends further ticks. Closing is posted to the main thread because close() stops
     * the player and finishes the activity.
     */
    private void stopTimer() {
        second.cancel();
        closeHandler.sendEmptyMessage(0);
    }

    /**
     * Bound to the main looper. Any message shows the "unanswered" toast and closes the prompt.
     */
    Handler closeHandler = new Handler() {
        public void handleMessage(Message msg) {
            Toast.makeText(DialogVideoConfirm.this,getResources().getString(R.string.auto_finish_by_unaccept), Toast.LENGTH_SHORT).show();
            close();
        }
    };

    /**
     * Called from the timer thread, so the text change is posted to the main thread instead of
     * being set directly.
     */
    protected void Update(final int count){
        Runnable updater = new Runnable() {
            public void run() {
                tv_count.setText(""+count);
            }
        };
        handler.post(updater);

    }


    /**
     * Back is ignored, so the caller must answer with a button or wait for the timeout.
     */
    @Override
    public void onBackPressed() {


    }
    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    @Override
    public void finish() {
        // Finishing uses the same fade pair as onResume.
        super.finish();

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

}
