/*
 * Shows an incoming audio-call prompt for the logged-in user. It displays the caller's picture,
 * nickname, age and sex from the launching intent, a country flag fetched from the server, an
 * optional call sound and a countdown that starts at Common.WAITING_CLOSE_TIME. Each button ends
 * in finishActivity with a type code. That call either restarts MainActivity with the call details
 * or broadcasts them as Common.RESPONSE_AUDIO_DIALOG, then calls close(). While open, the prompt
 * sets Common.show_accept_dialog, Common.call_id and the static instance, and close() clears all
 * three. When the countdown runs out, closeHandler shows a toast and calls close() without sending
 * any answer.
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

public class DialogAudioConfirm extends Activity {

    /**
     * Set to this in onCreate and cleared first thing in close(), so getInstance() gives the open
     * prompt or null once it has closed.
     */
    private static DialogAudioConfirm instance;

    ImageView img_profile;
    ImageView img_sex;
    ImageView iv_country;
    TextView txt_nic;
    TextView txt_age;
    TextView tv_count;

    MediaPlayer mp;

    private String p_peer_id;
    private String p_nicname;
    private String p_age;
    private String p_sex;
    private String p_imgurl;

    private Context mContext;

    /**
     * Taken from the "push" extra; together with a null MainActivity instance it sends
     * finishActivity down the restart path instead of the broadcast.
     */
    boolean isPush = false;
    private String room_id;

    private TimerTask second;
    private Timer timer;
    private final Handler handler = new Handler();

    public static DialogAudioConfirm getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only continues when the "id" extra matches the logged-in user ID; otherwise finishes at
        // once, before any view, timer or sound exists, leaving the shared call flags and the
        // instance to the prompt that may be open.
        if(!MainApplication.GetUserID().equals(getIntent().getStringExtra("id"))) {
            finish();
            return;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.dialog_audio_confirm);

        instance = this;

        mContext = DialogAudioConfirm.this;

        Intent get_intent = getIntent();

        p_peer_id = get_intent.getStringExtra("peer_id");
        p_nicname = get_intent.getStringExtra("nicname");
        p_age = get_intent.getStringExtra("age");
        p_sex = get_intent.getStringExtra("sex");
        p_imgurl = get_intent.getStringExtra("imgurl");
        isPush = get_intent.getBooleanExtra("push",false);
        room_id = get_intent.getStringExtra("videosockid");

        // These shared values stay set for as long as the prompt is open; close() puts them back
        // to false and "".
        Common.show_accept_dialog = true;
        Common.call_id = p_peer_id;

        img_profile = findViewById(R.id.img_profile);
        txt_nic = findViewById(R.id.txt_nic);
        img_sex = findViewById(R.id.img_sex);
        iv_country = findViewById(R.id.iv_country);
        txt_age = findViewById(R.id.txt_age);
        tv_count = findViewById(R.id.tv_count);
        // Seeds the countdown; the timer task parses this text back each second, so it must always
        // hold a plain integer.
        tv_count.setText(Common.WAITING_CLOSE_TIME + "");

        int placeholder_image;
        if ("f".equals(p_sex)) {
            placeholder_image = R.drawable.default_woman;
        } else {
            placeholder_image = R.drawable.default_man;
        }

        // A null or empty URL loads the placeholder itself; otherwise the placeholder shows until
        // Picasso has loaded and circled the remote image.
        if (p_imgurl != null && p_imgurl.length() >= 1) {
            Picasso.get().load(Uri.parse(p_imgurl)).fit().placeholder(placeholder_image).transform(new CircleTransform()).into(img_profile);
        } else {
            Picasso.get().load(placeholder_image).fit().transform(new CircleTransform()).into(img_profile);
        }

        txt_nic.setText(p_nicname);
        txt_age.setText(p_age);
        // The placeholder choice tests for "f" but this tests for "m", so a sex value that is
        // neither gets the man placeholder with the female icon and colour.
        if (p_sex.equals("m")) {
            img_sex.setBackgroundResource(R.drawable.ic_male);
            txt_age.setTextColor(Color.parseColor("#5C9AFF"));
        } else {
            img_sex.setBackgroundResource(R.drawable.ic_female);
            txt_age.setTextColor(Color.parseColor("#FF5F7A"));
        }

        // The close icon and the cancel button both answer with type 1, reject with 2 and accept
        // with 3.
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity(1);
            }
        });

        findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity(1);
            }
        });

        findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity(2);
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity(3);
            }
        });

        // The flag request is asynchronous, so the countdown is already ticking while it is in
        // flight.
        getPeerInfo();
        setTimer();


        SharedPreferences settings = getSharedPreferences("setting",0);
        // Sound defaults to on: a stored "1" or no stored value plays the call sound once, without
        // looping.
        String selected = settings.getString("sound","1");

        if (selected.equals("1")) {
            // play
            mp=MediaPlayer.create(this, R.raw.video_call_sound);
            mp.setLooping(false);
            mp.start();
        }
    }

    /**
     * Hides the flag, then fetches the peer's profile; on result "success" a non-empty country is
     * looked up as a drawable name. getIdentifier gives 0 for an unknown name, and getDrawable(0)
     * throws, which the inner catch turns into a hidden flag. Unparsable JSON or a missing key
     * toasts the parse message, and a failed request toasts the network error.
     */
    private void getPeerInfo() {
        iv_country.setVisibility(View.INVISIBLE);
        String message = getResources().getString(R.string.waitingloagding) + "1";
        HttpService postService = new HttpService(DialogAudioConfirm.this, message);
        postService.getProfileInfo(p_peer_id, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccess, String response) {
                if (isSuccess) {
                    try {
                        JSONObject ret_obj = new JSONObject(response);
                        if ("success".equals(ret_obj.getString("result"))) {
                            String nation = ret_obj.getString("country");
                            if (!TextUtils.isEmpty(nation)) {
                                try {
                                    Resources res = getResources();
                                    int drawableId = res.getIdentifier(nation, "drawable", getPackageName());
                                    Drawable drawable = res.getDrawable(drawableId);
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
                        Toast.makeText(DialogAudioConfirm.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DialogAudioConfirm.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void finishActivity(int type) {
        Intent intent;
        if(isPush && MainActivity.getInstance()==null){ // main 이 종료되어 있을때
            intent = new Intent(DialogAudioConfirm.this, MainActivity.class);
            intent.putExtra("mode","audio");
            intent.putExtra("push",true);
            intent.putExtra("type",type);
            intent.putExtra("peer_id",p_peer_id);
            intent.putExtra("sex", p_sex);
            intent.putExtra("age", p_age);
            intent.putExtra("profileimgurl", p_imgurl);
            intent.putExtra("peer_nic", p_nicname);
            startActivity(intent);
        } else {
            intent = new Intent(Common.RESPONSE_AUDIO_DIALOG);
            // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so
            // no manifest-declared receiver is started for this answer.
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("type",type);
            intent.putExtra("peer_id",p_peer_id);
            intent.putExtra("sex",p_sex);
            intent.putExtra("age",p_age);
            intent.putExtra("profileimgurl",p_imgurl);
            intent.putExtra("peer_nic",p_nicname);
            sendBroadcast(intent);
        }
        // Runs on both paths, so every answer also stops the timer and the sound, resets the
        // shared flags and finishes.
        close();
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
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. stopTimer posts here from the Timer thread, so the toast and close() run on the main
     * thread.
     */
    Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(DialogAudioConfirm.this,getResources().getString(R.string.auto_finish_by_unaccept),Toast.LENGTH_SHORT).show();
            close();
        }
    };

    /**
     * Left empty so Back cannot dismiss the prompt; it ends only through a button, the countdown
     * or onDestroy.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onDestroy without a prior close() still cancels the timer and releases the player; after
        // close(), or for a prompt that a newer one replaced, the instance is not this one.
        if(instance==this){
            close();
        }
    }

    /**
     * Nulling instance first makes the later onDestroy skip a second close(). The second check
     * covers the case where setTimer never ran. Errors from stopping or releasing the player are
     * swallowed so the flags are still reset and the activity still finishes.
     */
    public void close(){

        instance = null;

        if(second!=null) {
            second.cancel();
            timer.cancel();
        }

        try {
            if(mp!=null) {
                mp.stop();
                mp.release();
            }
        } catch(Exception e){
        }

        Common.show_accept_dialog = false;
        Common.call_id="";

        this.finish();
    }

    public void setTimer()
    {


        second = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread right away and then each second. For a start value of
                // 3, the ticks at 0, 1 and 2 s show 2, 1 and 0, and the tick at 3 s reads 0 and
                // closes.
                int intTimer = Integer.parseInt(tv_count.getText().toString());

                if (intTimer<1)
                {
                    stopTimer();
                }
                else
                {
                    Update(intTimer - 1);
                }
            }
        };

        // A new Timer thread each call; close() cancels it with the task.
        timer = new Timer();
        timer.schedule(second, 0, 1000);   //타이머 스케줄러 설정하기
    }

    /**
     * Cancels only the task; the Timer thread itself is cancelled later, when closeHandler reaches
     * close().
     */
    private void stopTimer(){
        second.cancel();    //타이머 종료
        closeHandler.sendEmptyMessage(0); //핸들러로 보내기
    }

    /**
     * Views may only be changed on the thread that created them, so the new count is posted to the
     * main-thread handler instead of set from the Timer thread.
     */
    protected void Update(int count)
    {
        Runnable updater = new Runnable() {
            public void run() {
                tv_count.setText(count+"");
            }

        };
        handler.post(updater);
    }
}
