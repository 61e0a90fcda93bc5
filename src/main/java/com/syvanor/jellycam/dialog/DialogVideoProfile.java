/*
 * Shows a peer's profile card as a popup with like, video call, audio call, full-profile and close
 * actions. onCreate fills the card from intent extras, sets Common.video_chatting_req_dialog and
 * Common.call_id, wires the buttons, then calls getInfo to replace the like count, ratings and
 * flag with server values. Every shown exit goes through closeActivity, which resets both Common
 * fields before finishing; the call buttons close first and then hand the peer data to
 * MainActivity. The text of tv_ulike is the like-count state: seeded with "0", overwritten by
 * getInfo, raised on a successful like, and passed on to calls and the full profile.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.user.MoreProfileActivity;
import com.syvanor.jellycam.commonlib.CircleTransform;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.view.CircleImageView;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogVideoProfile extends Activity {
    private CircleImageView img_profile;
    private ImageView img_sex;
    private ImageView iv_country;
    private TextView tv_nic;
    private TextView tv_age;
    /**
     * Besides display, this view's text is read back as the current like count by the like, call
     * and photo handlers.
     */
    private TextView tv_ulike;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_videoprofile);

        // Stays true for the popup's lifetime and is cleared only in closeActivity.
        Common.video_chatting_req_dialog = true;
        final Intent intent = getIntent();
        final String peer_id = intent.getStringExtra("peer_id");
        final String profile_img_url = intent.getStringExtra("profile_img_url");
        final String nickname = intent.getStringExtra("nickname");
        final String sex = intent.getStringExtra("sex");
        final String age = intent.getStringExtra("age");

        // index, distance, content and location are not shown here; they are only forwarded to
        // MoreProfileActivity.
        final String index = intent.getStringExtra("index");
        final String confirm = intent.getStringExtra("confirm");
        // True when the popup was opened from MoreProfileActivity; the photo area then only closes
        // the popup.
        final boolean isFromMoreProfile = intent.getBooleanExtra("from_more_profile", false);
        final String distance = intent.getStringExtra("distance");
        final String content = intent.getStringExtra("content");
        final String location = intent.getStringExtra("location");

        final String country = intent.getStringExtra("country");

        iv_country = findViewById(R.id.iv_country);
        img_profile = findViewById(R.id.img_profile);
        tv_nic = findViewById(R.id.text_nickname);
        img_sex = findViewById(R.id.img_sex);
        tv_age = findViewById(R.id.tv_age);
        tv_ulike = findViewById(R.id.tv_ulike);

        Common.call_id = peer_id;
        // Null or any value other than "f" selects the male placeholder.
        int iconResId = "f".equals(sex) ? R.drawable.default_woman : R.drawable.default_man;
        if (profile_img_url != null && profile_img_url.length() >= 1) {
            // A non-empty URL is still replaced by the default icon when confirm is "0"; otherwise
            // the URL loads with that icon as placeholder.
            if (confirm.equals("0") ){
                Picasso.get()
                        .load(iconResId)
                        .fit()
                        .transform(new CircleTransform())
                        .into(img_profile);
            } else {
                Picasso.get()
                        .load(Uri.parse(profile_img_url))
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
        tv_nic.setText(nickname);
        tv_age.setText(age);

        // Placeholder until getInfo returns the server count; a like tapped before then counts up
        // from this 0.
        tv_ulike.setText("0");

        // Only "m" gets male styling; any other value is styled female.
        if(sex.equals("m")) {
            img_sex.setBackgroundResource(R.drawable.ic_male);
            tv_age.setTextColor(Color.parseColor("#5C9AFF"));
        } else {
            img_sex.setBackgroundResource(R.drawable.ic_female);
            tv_age.setTextColor(Color.parseColor("#FF5F7A"));
        }
        // The extra's country shows at once and getInfo may replace or hide it later. An unmatched
        // name makes getIdentifier yield 0 and getDrawable throw; the catch leaves the view as the
        // layout set it.
        if (!TextUtils.isEmpty(country)) {
            try {
                Resources res = getResources();
                Drawable drawable = res.getDrawable(res.getIdentifier(country, "drawable", getPackageName()));
                iv_country.setVisibility(View.VISIBLE);
                iv_country.setImageDrawable(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            iv_country.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.ID_BN_PRO_LIKE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpService httpService = new HttpService(DialogVideoProfile.this,
                        getResources().getString(R.string.waitingloagding));
                // Sends the current user and this peer; the server's result decides whether the
                // like counts.
                httpService.setUserLike(MainApplication.GetUserID(), peer_id, new HttpService.ResponseListener() {
                    @Override
                    public void onResponseResult(Boolean bResult, String strResult) {
                        if (bResult) {
                            try {
                                JSONObject jObject = new JSONObject(strResult);
                                String result = jObject.getString("result");
                                if ("success".equals(result)) {
                                    // Counts up from the displayed text instead of refetching,
                                    // e.g. "12" becomes "13".
                                    int cnt = Integer.parseInt( tv_ulike.getText().toString());
                                    tv_ulike.setText( (cnt + 1) + "");
                                    Toast.makeText(DialogVideoProfile.this,
                                            getResources().getString(R.string.hit_popular_score), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Every result other than success is reported as a like
                                    // already given.
                                    Toast.makeText(DialogVideoProfile.this,
                                            getResources().getString(R.string.already_hit_popular_score), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException jObjErr) {
                                Toast.makeText(DialogVideoProfile.this, jObjErr.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(DialogVideoProfile.this,
                                    getResources().getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        findViewById(R.id.ID_BN_PRO_VIDEO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Peer ids starting with "web" cannot be called; a toast explains and the
                    // popup stays open.
                    if(peer_id.startsWith("web")) {
                        Toast.makeText(DialogVideoProfile.this, getResources().getString(R.string.video_chatting_stop_user), Toast.LENGTH_SHORT).show();

                    } else {
                        // Closing first resets call_id and the dialog flag, then MainActivity
                        // starts the request with the current like count.
                        closeActivity();
                        MainActivity.getInstance().requestVideoChat(peer_id, profile_img_url, nickname,  age,  sex,  tv_ulike.getText().toString(), confirm);

                    }

            }
        });
        findViewById(R.id.ID_BN_PRO_AUDIO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same "web" rule and close-then-request order as the video button, for an audio
                // call.
                if(peer_id.startsWith("web")){
                    Toast.makeText(DialogVideoProfile.this, getResources().getString(R.string.sound_chatting_stop_user), Toast.LENGTH_SHORT).show();

                } else {
                    closeActivity();
                    MainActivity.getInstance().requestAudioChat(peer_id, profile_img_url, nickname, age, sex, tv_ulike.getText().toString(), confirm);
                }
            }
        });

        findViewById(R.id.ID_RL_PRO_CLOSE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        findViewById(R.id.ID_RL_PRO_PHOTO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the popup came from MoreProfileActivity no new one is started; in both
                // cases the popup then closes.
                if (!isFromMoreProfile) {
                    Intent intent = new Intent(DialogVideoProfile.this, MoreProfileActivity.class);
                    intent.putExtra("peer_id", peer_id);
                    intent.putExtra("profile_img_url", profile_img_url);
                    intent.putExtra("nickname", nickname);
                    intent.putExtra("sex", sex);
                    intent.putExtra("age", age);
                    // The like count comes from the view, so it includes any server update or
                    // local like rather than the original extra.
                    intent.putExtra("ulike", tv_ulike.getText().toString());
                    intent.putExtra("index", index);
                    intent.putExtra("confirm", confirm);
                    intent.putExtra("distance", distance);
                    intent.putExtra("content", content);
                    intent.putExtra("location", location);
                    startActivity(intent);
                }
                closeActivity();
            }
        });
        getInfo(peer_id);
    }


    @Override
    public void onBackPressed() {
        // Back goes through closeActivity so the Common fields are reset just as for the close
        // button.
        closeActivity();
    }

    /**
     * Shared exit for back and every button that leaves; clears the call state before finish.
     */
    private void closeActivity() {
        Common.video_chatting_req_dialog = false;
        Common.call_id = "";
        finish();
    }

    /**
     * Fetches the peer's review summary and fills the rating average and sum, the like count and
     * the flag from it.
     */
    private void getInfo(final String peer_id){
        HttpService httpService = new HttpService(this,
                getResources().getString(R.string.waitingloagding));

        httpService.getReviewList(peer_id, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean bResult, String strResult) {

                if (bResult) {

                    try {
                        JSONObject jObject = new JSONObject(strResult);
                        // Keys are read in order with getString, so a missing key throws after
                        // earlier values are already shown, leaves the rest unchanged, and toasts
                        // the exception message.
                        String avg = jObject.getString("avg");
                        TextView tv_rating_avg = findViewById(R.id.ID_TV_RAITING1);
                        tv_rating_avg.setText(avg);

                        TextView tv_rating_sum = findViewById(R.id.ID_TV_RAITING2);
                        tv_rating_sum.setText(jObject.getString("sum"));

                        String ulike = jObject.getString("ulike");
                        tv_ulike.setText(ulike);

                        String country = jObject.getString("country");
                        // Unlike onCreate, an unmatched country name here hides the flag.
                        if (!TextUtils.isEmpty(country)) {

                            try {
                                Resources res = getResources();
                                Drawable drawable = res.getDrawable(res.getIdentifier(country, "drawable", getPackageName()));
                                iv_country.setVisibility(View.VISIBLE);
                                iv_country.setImageDrawable(drawable);
                            } catch (Exception e) {
                                iv_country.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            iv_country.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(DialogVideoProfile.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DialogVideoProfile.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fade in when shown; finish applies the same fade on exit.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
