/*
 * Shows an audio-chat waiting screen for a peer whose id, picture, sex, age, nickname and confirm
 * flag come from the intent. It adds a server-fetched country flag and a countdown from
 * Common.WAITING_CLOSE_TIME, shown both as a number and inside a sentence. While open, it sets
 * Common.call_id to the peer and holds the static instance; close() clears both, cancels the timer
 * and finishes. The close text sends a refusal push through MainActivity and finishes. When the
 * countdown passes zero, closeHandler shows a retry toast and calls close().
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Context;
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

public class DialogAudioIng extends Activity {

    private static DialogAudioIng instance;
    ImageView img_profile;
    ImageView img_sex;
    ImageView iv_country;
    TextView txt_nic;
    TextView txt_age;
    TextView tv_count, tv_count_str;
    /**
     * The "" defaults are replaced in onCreate by getStringExtra, which yields null for any extra
     * the intent lacks.
     */
    private String mPeerUserID = "";
    private String mPeerSex = "";
    private String mPeerAge = "";
    private String mPeerNic = "";
    private String mPeerProfileImg = "";
    private String mPeerHit = "";
    /**
     * Compared with "0" to decide whether the peer's own picture may be shown.
     */
    private String mConfirm = "";
    private Context mContext;
    private TimerTask second;
    private Timer timer;
    private final Handler handler = new Handler();

    public static DialogAudioIng getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = DialogAudioIng.this;
        setContentView(R.layout.dialog_audioing);

        instance = this;

        mPeerUserID = getIntent().getStringExtra("mPeerUserID");
        mPeerProfileImg = getIntent().getStringExtra("peerprofileimgurl");
        mPeerSex = getIntent().getStringExtra("peersex");
        mPeerAge = getIntent().getStringExtra("peerage");
        mPeerNic = getIntent().getStringExtra("peernic");
        mPeerHit = getIntent().getStringExtra("hit");
        mConfirm = getIntent().getStringExtra("confirm");

        // Only call_id is set here; Common.show_accept_dialog is left as it is.
        Common.call_id = mPeerUserID;

        img_profile = findViewById(R.id.img_profile);
        img_sex = findViewById(R.id.img_sex);
        iv_country = findViewById(R.id.iv_country);
        txt_nic = findViewById(R.id.txt_nic);
        txt_age = findViewById(R.id.txt_age);
        tv_count = findViewById(R.id.tv_count);
        tv_count_str = findViewById(R.id.tv_count_str);

        tv_count.setText(Common.WAITING_CLOSE_TIME + "");
        tv_count_str.setText(Common.WAITING_CLOSE_TIME + getString(R.string.connecting_cancel));

        int placeholder_image;
        if ("f".equals(mPeerSex)) {
            placeholder_image = R.drawable.default_woman;
        } else {
            placeholder_image = R.drawable.default_man;
        }

        if(mPeerProfileImg!=null && mPeerProfileImg.length()>=1) {
            // A confirm value of "0" shows the placeholder even when a URL exists; any other value
            // loads the URL, with the placeholder shown while it loads.
            if(mConfirm.equals("0")) // 프로필 미인증, 디폴트 이미지
                Picasso.get().load(placeholder_image).fit().transform(new CircleTransform()).into(img_profile);
            else // 프로필 인증 사용자
                Picasso.get().load(Uri.parse(mPeerProfileImg)).fit().placeholder(placeholder_image).transform(new CircleTransform()).into(img_profile);

        } else{
            Picasso.get().load(placeholder_image).fit().transform(new CircleTransform()).into(img_profile);
        }

        if(mPeerSex.equals("m")) {
            img_sex.setBackgroundResource(R.drawable.ic_male);
            txt_age.setTextColor(Color.parseColor("#5C9AFF"));
        }
        else {
            img_sex.setBackgroundResource(R.drawable.ic_female);
            txt_age.setTextColor(Color.parseColor("#FF5F7A"));
        }

        txt_nic.setText(mPeerNic);
        txt_age.setText(mPeerAge);

        findViewById(R.id.txt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a live MainActivity instance to send the refusal, which carries the peer
                // id plus the user's own nickname and id. The plain finish() skips close(), so
                // instance is still set and onDestroy does the cleanup.
                MainActivity.getInstance().sendResponseChatWorkingPush("refuse_video_audio_chat",mPeerUserID,MainApplication.GetUserNickName(),MainApplication.GetUserID());

                finish();
            }
        });

        getPeerInfo();
        setTimer();
    }


    /**
     * Same flow as the incoming prompt: the flag shows only for a "success" result whose country
     * names an existing drawable; otherwise it stays hidden or a toast reports the error.
     */
    private void getPeerInfo() {
        iv_country.setVisibility(View.INVISIBLE);
        String message = getResources().getString(R.string.waitingloagding) + "1";
        HttpService postService = new HttpService(DialogAudioIng.this, message);
        postService.getProfileInfo(mPeerUserID, new HttpService.ResponseListener() {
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
                        Toast.makeText(DialogAudioIng.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DialogAudioIng.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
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
     * Bound explicitly to the main looper, so the empty message sent from the Timer thread runs
     * the toast and close() on the UI thread.
     */
    Handler closeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(DialogAudioIng.this, getResources().getString(R.string.retry_by_absent), Toast.LENGTH_SHORT).show();
            close();
        }
    };

    /**
     * Empty so Back cannot leave the waiting screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // close() nulls instance, so this runs only when the screen ended without it, such as
        // after the close text's finish().
        if(instance!=null){
            close();
        }
    }

    /**
     * Cancels second and timer directly, relying on setTimer having run, which onCreate does
     * before returning.
     */
    public void close(){
        instance = null;
        Common.call_id = "";
        second.cancel();
        timer.cancel();
        finish();
    }

    public void setTimer()
    {
        second = new TimerTask() {

            @Override
            public void run() {
                // Parses the shown count each second and posts count minus 1; the tick that reads
                // 0 stops instead. Starting from 3, the ticks at 0, 1 and 2 s show 2, 1 and 0, and
                // the tick at 3 s closes.
                String tmp = tv_count.getText().toString();

                int intTimer = Integer.parseInt(tmp);
                tmp = (intTimer - 1) + "";

                if (intTimer==0)
                {
                    stopTimer();
                }
                else
                {
                    Update(tmp);
                }
            }
        };

        timer = new Timer();
        timer.schedule(second, 0, 1000);   //타이머 스케줄러 설정하기
    }

    private void stopTimer(){
        second.cancel();    //타이머 종료
        closeHandler.sendEmptyMessage(0); //핸들러로 보내기
    }

    /**
     * Posts to the main-thread handler and changes both the bare number and the sentence built
     * from it, so the two views always agree.
     */
    protected void Update(String count)
    {
        Runnable updater = new Runnable() {
            public void run() {
                tv_count.setText(count);
                tv_count_str.setText(count + getString(R.string.connecting_cancel));
            }

        };
        handler.post(updater);
    }
}
