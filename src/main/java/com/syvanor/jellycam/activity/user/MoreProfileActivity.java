/*
 * Shows another user's profile and the actions the current user can take on it. onCreate reads the
 * peer's basic data from the launching Intent, binds the views and click handlers, and then asks
 * the server for the peer's review summary and details. The response overwrites several Intent
 * values before setData fills the views. Clicks start a report, a report screen, a video or audio
 * call, a friend request, a block, or the paid-message flow. The message flow goes through a price
 * check and an open-room check before it opens either an existing chat or the send-talk dialog.
 * The screen shares state with the rest of the app through static fields on Common and through the
 * MainActivity returned by MainActivity.getInstance().
 */
package com.syvanor.jellycam.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.more.ReportUserActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;
import com.syvanor.jellycam.dialog.DialogCharge;
import com.syvanor.jellycam.dialog.DialogSendTalk;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Page the screen was opened from, read from the "page" extra and 0 when that extra is absent;
     * only 0 lets the message button start a chat, any other value just closes the screen.
     */
    private int nPage;

    private ImageView ivProfile;
    private TextView tvNickname;
    private TextView tvBeforeDistance;
    private TextView tvMark;
    private TextView tvScore;
    private TextView tvContent;
    private ImageView ivCountry;
    /**
     * Holds whichever confirm dialog is showing, for blocking or for deleting; its dismiss
     * listener sets it back to null, and the button handlers dismiss through this field.
     */
    private ConfirmCustomDialog mConfirmDialog = null;

    /**
     * The signed-in user's id, copied once in onCreate and used as the sender for block, chat and
     * delete requests.
     */
    private String my_user_id;
    private String peer_id;
    private String profile_img_url;
    private String nickname;
    private String sex;
    private String age;
    private String distance;
    private String country;
    private String profile_img_confirm;

    /**
     * Fields from here on come partly from the Intent and partly from the server reply; getInfo
     * overwrites content, location and distance, and adds the rest.
     */
    private String index;
    private String before;
    private String content;
    private String location;
    private String allow_video;
    private String all_score;
    private String avgAndSum;
    private String hit;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and hides the window in the recent-apps preview; it is
        // skipped when Common.DEBUG_MODE is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Common.DEBUG_MODE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_more_profile);

        // Static handle to the live instance, cleared again in onDestroy so it does not outlive
        // the activity.
        Common.mpActivity = this;

        my_user_id = MainApplication.GetUserID();

        // Order matters: LoadData must set peer_id before LoadLayout compares it with the user id,
        // and the views must be bound before getInfo's callback calls setData.
        LoadData();
        LoadLayout();
        getInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.mpActivity = null;
    }

    /**
     * Loads the peer's review summary and profile details, then calls setData. The review list
     * itself is not used, but a reply without "reviewList", or without any other key read below,
     * throws JSONException. That skips setData entirely and shows the exception message instead.
     */
    private void getInfo() {
        HttpService request = new HttpService(this, getResources().getString(R.string.waitingloagding));
        request.getReviewList(peer_id, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean success, final String response) {
                if (success) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json.getJSONArray("reviewList");

                        String strMyLatitude = MainApplication.GetUserLatitude();
                        String strMyLongitude = MainApplication.GetUserLongitude();

                        String strPeerLatitude = json.getString("lati");
                        String strPeerLongitude = json.getString("long");

                        // Distance is only computed when the user's own coordinates are non-empty;
                        // without them it stays unknown even if the peer has coordinates.
                        if (strMyLatitude != null && strMyLatitude.length() >= 1 && strMyLongitude != null && strMyLongitude.length() >= 1) {
                            if (strMyLatitude != null && strMyLatitude.length() >= 1 && strMyLongitude != null && strMyLongitude.length() >= 1) {
                                try {
                                    float fDistance = Utils.distance(Double.valueOf(strMyLatitude), Double.valueOf(strMyLongitude), Double.valueOf(strPeerLatitude), Double.valueOf(strPeerLongitude));
                                    // The result of Utils.distance is divided by 1000 and shown
                                    // with one decimal, for example 12345 becomes 12.345 and then
                                    // "12.3"; the message path later appends "km".
                                    float fDistance_km = fDistance / 1000;
                                    distance = String.format("%.01f", fDistance_km);
                                } catch (NumberFormatException e) {
                                    // A peer without stored coordinates has no known distance.
                                    distance = null;
                                }
                            }
                        } else {
                            distance = null;
                        }

                        // Combined into one label as average followed by count in brackets, e.g.
                        // avg "4.5" and sum "12" give "4.5(12)".
                        avgAndSum = json.getString("avg");
                        avgAndSum += "(" + json.getString("sum") + ")";

                        content = json.getString("msg");
                        location = json.getString("addr");
                        before = json.getString("before");
                        allow_video = json.getString("allow_video");
                        all_score = json.getString("all_score");
                        country = json.getString("country");

                        setData();
                    } catch (JSONException err) {
                        Toast.makeText(MoreProfileActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MoreProfileActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Wires every action view to this activity's onClick and keeps references to the views that
     * setData fills later.
     */
    private void LoadLayout() {
        findViewById(R.id.bt_Back).setOnClickListener(this);
        findViewById(R.id.iv_audio).setOnClickListener(this);
        findViewById(R.id.iv_video).setOnClickListener(this);
        findViewById(R.id.iv_message).setOnClickListener(this);
        findViewById(R.id.rly_report).setOnClickListener(this);
        findViewById(R.id.rly_report_user).setOnClickListener(this);
        findViewById(R.id.rly_add_friend).setOnClickListener(this);
        findViewById(R.id.rly_block).setOnClickListener(this);

        tvContent = findViewById(R.id.tv_content);
        tvMark = findViewById(R.id.tv_mark);
        tvScore = findViewById(R.id.tv_score);
        ivCountry = findViewById(R.id.iv_country);
        // On the user's own profile the call and message buttons are removed, so none of those
        // paths can be clicked there.
        if (MainApplication.GetUserID().equals(peer_id)) {
            findViewById(R.id.iv_audio).setVisibility(View.GONE);
            findViewById(R.id.iv_video).setVisibility(View.GONE);
            findViewById(R.id.iv_message).setVisibility(View.GONE);
        }

        ivProfile = findViewById(R.id.iv_profile);
        tvNickname = findViewById(R.id.text_nickname);
        tvBeforeDistance = findViewById(R.id.text_time_distance);
    }
    private void LoadData() {
        Intent i = getIntent();

        peer_id = i.getStringExtra("peer_id");
        profile_img_url = i.getStringExtra("profile_img_url");
        profile_img_confirm = i.getStringExtra("confirm");
        nickname = i.getStringExtra("nickname");
        sex = i.getStringExtra("sex");
        age = i.getStringExtra("age");
        hit = i.getStringExtra("ulike");
        distance = i.getStringExtra("distance");
        content = i.getStringExtra("content");
        location = i.getStringExtra("location");
        index = i.getStringExtra("index");
        nPage = i.getIntExtra("page", 0);
    }

    /**
     * Fills the views from the fields; it runs only from getInfo's success path, so allow_video,
     * all_score and avgAndSum are set by then.
     */
    private void setData() {
        int defaultImage = R.drawable.default_man;
        // Any sex other than "f", including null, falls back to the male placeholder.
        if ("f".equals(sex)) {
            defaultImage = R.drawable.default_woman;
        }

        // The real photo is loaded only when the URL is non-empty and the confirm flag is not "0";
        // otherwise the sex-based placeholder is shown.
        if (profile_img_url.equals("")) {
            Picasso.get().load(defaultImage).into(ivProfile);
        } else if (profile_img_confirm.equals("0")) {
            Picasso.get().load(defaultImage).into(ivProfile);
        } else {
            Picasso.get().load(Uri.parse(profile_img_url)).into(ivProfile);
        }

        tvNickname.setText(nickname);

        String strLocation = distance;
        if (strLocation == null) {
            strLocation = getString(R.string.position_unknow);
        }

        // When the peer's allow_video is "n", the time text is replaced by the blocked-receiving
        // message.
        if (allow_video.equals("n")) {
            tvBeforeDistance.setText(getResources().getString(R.string.recv_block));
        } else {
            tvBeforeDistance.setText(before);
        }

        if (!TextUtils.isEmpty(country)) {
            try {
                Resources res = getResources();
                // The country code is looked up as a drawable name in this package; an unknown
                // name gives identifier 0, getDrawable then throws, and the catch hides the flag.
                Drawable countryFlag = res.getDrawable(res.getIdentifier(country, "drawable", getPackageName()));
                ivCountry.setVisibility(View.VISIBLE);
                ivCountry.setImageDrawable(countryFlag);
            } catch (Exception e) {
                ivCountry.setVisibility(View.INVISIBLE);
            }
        } else {
            ivCountry.setVisibility(View.INVISIBLE);
        }
        tvMark.setText(avgAndSum);
        tvContent.setText(content);
        tvScore.setText(all_score);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids with no case are ignored.
        switch (view.getId()) {
            case R.id.rly_report:
                // The report dialog owned by MainActivity is given its subject through these
                // static Common fields, so they are all filled before showReportDlg is called,
                // with fixed room, seconds and mode values for a profile-page report.
                Common.vc_reviewer_id = my_user_id;
                Common.vc_reviewer_nickname = MainApplication.GetUserNickName();
                Common.vc_reviewer_sex = MainApplication.GetUserSex();
                Common.vc_peer_id = peer_id;
                Common.vc_peer_nickname = nickname;
                Common.vc_peer_sex = sex;
                Common.vc_room_id = "PROFILE";
                Common.vc_seconds = "0";
                Common.vc_mode = "profile";

                MainActivity.getInstance().showReportDlg(this);
                break;
            case R.id.rly_report_user:
                startActivity(new Intent(this, ReportUserActivity.class).putExtra("peerid", peer_id));
                break;
            case R.id.iv_audio:
                // 2 selects audio and 1 selects video in goVideoAndAudio.
                goVideoAndAudio(2);
                break;
            case R.id.iv_video:
                goVideoAndAudio(1);
                break;
            case R.id.rly_add_friend:
                addFriend();
                break;
            case R.id.rly_block:
                cmdUserBlock(my_user_id, peer_id);
                break;
            case R.id.iv_message:
                if (nPage == 0) {
                    // Messaging a user whose sex matches the current user's is refused with a
                    // toast, and no request is sent.
                    if (MainApplication.GetUserSex().equals(sex)) {
                        Toast.makeText(this, getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The distance passed on is the unknown-position text when distance is null,
                    // otherwise the number with "km" appended, e.g. "12.3km".
                    talkButtonClick(index, peer_id, nickname, sex, age, country, profile_img_url, distance == null ? getString(R.string.position_unknow) : distance + "km");
                } else {
                    finish();
                }
                break;
            case R.id.bt_Back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sends a friend request; any reply whose result is not "success" is reported as already
     * registered, and a failed request shows the connection error.
     */
    private void addFriend() {
        HttpService request = new HttpService(this, getResources().getString(R.string.waitingloagding));
        request.addFriend(MainApplication.GetUserID(), peer_id, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean success, final String response) {
                if (success) {
                    try {
                        JSONObject json = new JSONObject(response);

                        if ("success".equals(json.getString("result")))
                        {
                            Toast.makeText(MoreProfileActivity.this, getResources().getString(R.string.success_reg_friend), Toast.LENGTH_SHORT).show();
                        } else
                        {
                            Toast.makeText(MoreProfileActivity.this, getResources().getString(R.string.already_reg_friend), Toast.LENGTH_SHORT).show();
                        }
                    } catch (final JSONException err) {
                        Log.d("BKY","err.. : "+err.toString());
                        Toast.makeText(MoreProfileActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MoreProfileActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts a video call for mode 1 and an audio call for any other mode, through MainActivity's
     * shared instance.
     */
    private void goVideoAndAudio(int nDialMode) {
        // While Common.video_chatting_req_dialog is set, clicks do nothing, so a second call
        // request cannot start over a pending one.
        if (Common.video_chatting_req_dialog) {
            return;
        }

        if (nDialMode == 1) {
            // Peers whose id starts with "web" get a toast instead of a call, for both video and
            // audio.
            if (peer_id.startsWith("web")) {
                Toast.makeText(this, getResources().getString(R.string.video_chatting_stop_user), Toast.LENGTH_SHORT).show();
            } else {
                MainActivity.getInstance().requestVideoChat(peer_id, profile_img_url, nickname, age, sex, "", profile_img_confirm);
            }
        } else {
            if (peer_id.startsWith("web")) {
                Toast.makeText(this, getResources().getString(R.string.sound_chatting_stop_user), Toast.LENGTH_SHORT).show();
            } else {
                MainActivity.getInstance().requestAudioChat(peer_id, profile_img_url, nickname, age, sex, "", profile_img_confirm);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks for confirmation and, on OK, sends the block request; the dialog is closed before the
     * request starts.
     */
    private void cmdUserBlock(final String myUserID, final String peerUserID) {
        mConfirmDialog = new ConfirmCustomDialog(this, getResources().getString(R.string.block_user), getResources().getString(R.string.ask_block_user), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //no
                mConfirmDialog.dismiss();
                return;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //yes
                mConfirmDialog.dismiss();

                final HttpService request = new HttpService(MoreProfileActivity.this, getResources().getString(R.string.waitingloagding));
                request.addBlockFriend(myUserID, peerUserID, new HttpService.ResponseListener() {
                    @Override
                    public void onResponseResult(Boolean success, final String response) {
                        // Only a "success" result shows a toast; a failed request or any other
                        // result gives the user no feedback.
                        if (success) {
                            try {
                                JSONObject json = new JSONObject(response);

                                if ("success".equals(json.getString("result"))) {
                                    Toast.makeText(MoreProfileActivity.this, R.string.alert_user_block, Toast.LENGTH_SHORT).show();
                                }
                            } catch (final JSONException err) {
                                Toast.makeText(MoreProfileActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
        mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mConfirmDialog = null;
            }
        });
        // Not cancelable, so only the two buttons can close the dialog and clear the field.
        mConfirmDialog.setCancelable(false);
        mConfirmDialog.show();
    }

    /**
     * For another user it fetches the message price and compares it with the user's points; for
     * the user's own id it offers to delete the item instead.
     */
    private void talkButtonClick(final String index, final String userId, final String nickName, final String sex, final String age, final String country, final String photoImgUrl, final String distance) {
        if (!my_user_id.equals(userId)) {
            HttpService request = new HttpService(this, getResources().getString(R.string.waitingloagding));
            request.getPointSetting(new HttpService.ResponseListener() {
                @Override
                public void onResponseResult(Boolean success, final String response) {
                    if (success) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if ("success".equals(json.getString("result"))) {
                                // A balance below the price opens the charge screen.
                                if (Integer.valueOf(json.getString("price_msg")) > Integer.valueOf(MainApplication.GetUserPoint())) {
                                    Intent intent = new Intent(MoreProfileActivity.this, DialogCharge.class);
                                    intent.putExtra("message", String.format(getResources().getString(R.string.point_empty_msg_stop),
                                            json.getString("price_msg")));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                } else {
                                    // The price is passed on as the point value for the send-talk
                                    // dialog.
                                    checkOpenChat(my_user_id, userId, nickName, sex, age, country, json.getString("price_msg"), distance);
                                }
                            }
                        } catch (final JSONException err) {
                            Toast.makeText(MoreProfileActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            //if same user then offer to delete the item.
            mConfirmDialog = new ConfirmCustomDialog(this, getResources().getString(R.string.alarm), getResources().getString(R.string.delete_sel_item), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //no
                    mConfirmDialog.dismiss();
                    return;
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //yes
                    mConfirmDialog.dismiss();
                    deleteChat(my_user_id, index, photoImgUrl);
                }
            });
            mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mConfirmDialog = null;
                }
            });
            mConfirmDialog.setCancelable(false);
            mConfirmDialog.show();
        }
    }

    /**
     * Deletes the item on the server; on success it also clears the "video" entry in the
     * "talksave" preferences, written synchronously with commit before the toast.
     */
    public void deleteChat(String myId, String ind, String imgUrl) {
        HttpService request = new HttpService(this, getResources().getString(R.string.waitingloagding));
        request.deleteVideo(myId, ind, imgUrl, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean success, final String response) {
                if (success) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if ("success".equals(json.getString("result"))) {
                            SharedPreferences preferences = getSharedPreferences("talksave", MODE_PRIVATE | MODE_MULTI_PROCESS);
                            preferences.edit().putString("video", "").commit();
                            Toast.makeText(MoreProfileActivity.this, getResources().getString(R.string.success_del), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MoreProfileActivity.this, getResources().getString(R.string.working_process_error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        Toast.makeText(MoreProfileActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Asks whether a chat room with the target already exists: if so it opens that chat and closes
     * this screen, otherwise it opens the send-talk dialog with the target's details.
     */
    public void checkOpenChat(String myId, String targetId, String targetNickName, String targetSex, String targetAge, String targetCountry, String point, String distance) {
        HttpService request = new HttpService(this, getResources().getString(R.string.waitingloagding));
        request.checkOpenRoom(myId, targetId, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean success, final String response) {
                if (success) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if ("success".equals(json.getString("result"))) {
                            Intent intent = new Intent(MoreProfileActivity.this, ChatContentsViewActivity.class);
                            intent.putExtra("calluserid", targetId);
                            startActivity(intent);
                            // This screen is finished only when the existing chat opens; the
                            // send-talk dialog opens on top of it and leaves it in place.
                            finish();
                        } else {
                            Intent intent = new Intent(MoreProfileActivity.this, DialogSendTalk.class);
                            // The myId extra is taken from the my_user_id field, not from the myId
                            // parameter.
                            intent.putExtra("myId", my_user_id);
                            intent.putExtra("targetId", targetId);
                            intent.putExtra("targetNickName", targetNickName);
                            intent.putExtra("targetSex", targetSex);
                            intent.putExtra("targetAge", targetAge);
                            intent.putExtra("targetCountry", targetCountry);
                            intent.putExtra("point", point);
                            intent.putExtra("distance", distance);
                            // SINGLE_TOP keeps a second tap from stacking another copy of the
                            // dialog when it is already on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    } catch (JSONException err) {
                        Toast.makeText(MoreProfileActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
