/*
 * Acts as an activity with no screen of its own that a push notification opens: it reads the
 * intent extras, starts the right screen and finishes itself. Admin pushes open the login screen
 * only when MainActivity has no instance. Pushes with no is_video value open login, carrying the
 * caller id, or open the chat view directly. Call pushes work out how many seconds of the call
 * window remain from the receive time MainApplication stored for that caller. They then open the
 * chat view once the window has expired, or the video or audio confirmation dialog with the
 * remaining seconds.
 */
package com.syvanor.jellycam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.activity.user.LoginActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.dialog.DialogAudioConfirm;
import com.syvanor.jellycam.dialog.DialogVideoConfirm;

public class PushControlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        Boolean isnoti = getIntent().getBooleanExtra("isnoti", false);
        String calluserid = getIntent().getStringExtra("calluserid");
        String pushtype = getIntent().getStringExtra("pushtype");
        String is_video = getIntent().getStringExtra("is_video");

        if (pushtype.equals("admin_push")) {
            // If MainActivity already has an instance, an admin push starts nothing and the
            // activity just finishes at the end.
            if (MainActivity.getInstance() == null) {
                intent = new Intent(PushControlActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            if (is_video == null || is_video.equals("")) {
                if (MainActivity.getInstance() == null) {
                    intent = new Intent(PushControlActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Passes the notification flag and caller id through login, so they can be
                    // acted on after sign-in.
                    intent.putExtra("isnoti", isnoti);
                    intent.putExtra("calluserid", calluserid);
                    startActivity(intent);
                } else {
                    intent = new Intent(PushControlActivity.this, ChatContentsViewActivity.class);
                    intent.putExtra("calluserid", calluserid);
                    startActivity(intent);
                }
            } else {
                // The stored receive time is parsed as a double and then cast to long, so both
                // integral and decimal text forms are accepted.
                long push_recv_time = (long)Double.parseDouble(MainApplication.getPushRecvTime(calluserid));

                long curtime = System.currentTimeMillis();
                // Integer division truncates: a stored time of 1000000 and a current time of
                // 1012500 give diff 12, and if WAITING_CLOSE_TIME were 30, left_time would be 18.
                int diff = (int)((curtime - push_recv_time) / 1000);
                int left_time = Common.WAITING_CLOSE_TIME - diff;
                // Call window has expired: open the chat instead of the call dialog
                if (left_time <= 0) {
                    intent = new Intent(PushControlActivity.this, ChatContentsViewActivity.class);
                    intent.putExtra("calluserid", calluserid);
                    startActivity(intent);
                    // Returns early after finishing, so the finish call at the end of onCreate is
                    // not reached on this path.
                    this.finish();
                    return;
                }
                // Any is_video value other than "video" is treated as an audio call.
                if (is_video.equals("video")) {
                    intent = new Intent(PushControlActivity.this, DialogVideoConfirm.class);
                    // A new task is needed to open the dialog outside the current stack, and
                    // excluding it from recents keeps the call prompt out of the overview screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    // Extra keys are renamed for the dialog: calluserid becomes peer_id,
                    // callnickname becomes nicname and profile_img_url becomes imgurl, so the
                    // dialog must read these names.
                    intent.putExtra("peer_id", getIntent().getStringExtra("calluserid"));
                    intent.putExtra("id", getIntent().getStringExtra("id"));
                    intent.putExtra("nicname", getIntent().getStringExtra("callnickname"));
                    intent.putExtra("age", getIntent().getStringExtra("age"));
                    intent.putExtra("sex", getIntent().getStringExtra("sex"));
                    intent.putExtra("imgurl", getIntent().getStringExtra("profile_img_url"));
                    intent.putExtra("push", true);
                    intent.putExtra("left_time", left_time);
                    startActivity(intent);
                } else {
                    intent = new Intent(PushControlActivity.this, DialogAudioConfirm.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    intent.putExtra("peer_id", getIntent().getStringExtra("calluserid"));
                    intent.putExtra("id", getIntent().getStringExtra("id"));
                    intent.putExtra("nicname", getIntent().getStringExtra("callnickname"));
                    intent.putExtra("age", getIntent().getStringExtra("age"));
                    intent.putExtra("sex", getIntent().getStringExtra("sex"));
                    intent.putExtra("imgurl", getIntent().getStringExtra("profile_img_url"));
                    intent.putExtra("push", true);
                    // Only the audio dialog receives videosockid; the video branch does not
                    // forward it.
                    intent.putExtra("videosockid", getIntent().getStringExtra("videosockid"));

                    intent.putExtra("left_time", left_time);
                    startActivity(intent);
                }
            }
        }

        // Finishes in every branch that reaches here, so the activity never stays in the back
        // stack.
        this.finish();
    }
}
