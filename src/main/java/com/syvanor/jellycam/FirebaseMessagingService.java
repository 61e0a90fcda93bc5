/*
 * Turns push data messages into in-app broadcasts, call prompts or system notifications. A message
 * is ignored unless it carries a "type" and a non-empty "calluserid". Chat, point, block, refusal
 * and read-receipt types each send a broadcast to runtime-registered receivers, usually only when
 * the matching screen shows the same peer, and then return. Call request and response types are
 * handled by whether one of the app's activities is on top. In the foreground they are broadcast.
 * In the background they open a confirm activity, or on Android 10 and later post a notification
 * through setNotification, whose tap opens PushControlActivity. Routing reads shared static state:
 * screen and dialog singletons, Common.call_id, Common.show_accept_dialog and the "setting"
 * preferences.
 */
package com.syvanor.jellycam;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.PushWakeLock;
import com.syvanor.jellycam.dialog.DialogAudioConfirm;
import com.syvanor.jellycam.dialog.DialogAudioIng;
import com.syvanor.jellycam.dialog.DialogVideoConfirm;
import com.syvanor.jellycam.dialog.DialogVideoIng;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.bradarex.apprtc.VideoChatActivity;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    /**
     * Called when a new push token is issued; stores it as the user's push key.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        MainApplication.SetUserPushKey(s);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        // The data payload holds string pairs only. A push without data gives an empty map, so
        // "type" is null and the check below drops it.
        Map<String,String> dataMap = remoteMessage.getData();

        String pushType = null;
        String calluserid = null;
        // Any exception while reading the two required keys drops the whole message silently.
        try {
            pushType = dataMap.get("type");
            calluserid = dataMap.get("calluserid");
        } catch (Exception ignored){
            return;
        }

        // Every type, admin ones included, needs a non-empty calluserid. For example, type
        // "admin_msg" with calluserid "" is ignored here.
        if (pushType == null || calluserid == null || calluserid.length() < 1)
            return;

        boolean isAppForeground;

        // Foreground state is read once, before dispatch. The chat and point branches use it to
        // skip notifications, and the call branches further down choose broadcast or prompt by it.
        isAppForeground = checkRunningTop(this);


        // Each branch from here through "peer_read_chat" returns. Only the call types and unknown
        // types reach the foreground and background section further down. A block broadcast is
        // sent whatever the sender.
        if ("user_block".equals(pushType)){
            Intent intent = new Intent(Common.USER_BLOCK);
            // With this flag only receivers registered at runtime get the intent and none declared
            // in the manifest is started. If no live screen has registered, the broadcast goes
            // nowhere.
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);

            return;
        } else if ("chat_room_out".equals(pushType)) {
            // A room exit only matters to an open chat screen whose peer is the sender. Otherwise
            // the push is dropped without a notification.
            if (ChatContentsViewActivity.getInstance() != null && ChatContentsViewActivity.getInstance().mPeerUserID.equals(calluserid)){
                Intent intent = new Intent(Common.ACT_DELETED_CHAT_ROOM);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                sendBroadcast(intent);

            }

            return;
        } else if ("block_add".equals(pushType)) {
            if (ChatContentsViewActivity.getInstance() != null && ChatContentsViewActivity.getInstance().mPeerUserID.equals(calluserid)){
                Intent intent = new Intent(Common.ACT_ADDED_BLOCK);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                sendBroadcast(intent);
            }

            return;
        } else if (pushType.equals("admin_msg") || pushType.equals("admin_push") || pushType.equals("chat_msg")) {
            setNotification(pushType, dataMap);
            return;
        } else if ("send_chat_contents".equals(pushType)) {
            // When the chat with this sender is open, the screen refreshes and gets the new point
            // value, and a notification is added only in the background. When the chat is not
            // open, a notification is always posted.
            if (ChatContentsViewActivity.getInstance() != null && calluserid.equals(ChatContentsViewActivity.getInstance().mPeerUserID)){
                Intent intent = new Intent(Common.CHAT_REFRESH);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("point", dataMap.get("point"));
                sendBroadcast(intent);

                if (!isAppForeground) {
                    setNotification(pushType, dataMap);
                }

            } else {
                setNotification(pushType, dataMap);
            }

            return;
        } else if ("point_working".equals(pushType)) {
            // The video screen with this sender takes priority and receives UPDATE_POINT, carrying
            // the call kind and the target "chat". Failing that, the open chat screen is
            // refreshed, following the same rules as "send_chat_contents". The notification text
            // for this type is the generic received-message string.
            if (VideoChatActivity.getInstance() != null && calluserid.equals(VideoChatActivity.getInstance().mPeerUserID)){
                Intent intent = new Intent(Common.UPDATE_POINT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", dataMap.get("callkind"));
                intent.putExtra("target", "chat");
                intent.putExtra("point", dataMap.get("point"));
                sendBroadcast(intent);

                if (!isAppForeground) {
                    setNotification(pushType, dataMap);
                }

            } else {

                if (ChatContentsViewActivity.getInstance() != null && calluserid.equals(ChatContentsViewActivity.getInstance().mPeerUserID)){
                    Intent intent = new Intent(Common.CHAT_REFRESH);
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    intent.putExtra("point", dataMap.get("point"));
                    sendBroadcast(intent);

                    if (!isAppForeground) {
                        setNotification(pushType, dataMap);
                    }

                } else {
                    setNotification(pushType, dataMap);
                }
            }

            return;
        } else if ("refuse_video_audio_chat_notenough".equals(pushType)) {
            // This runs before the call_id check, so it records against every sender. The stored
            // value joins the millisecond count and the characters "99999" as text: it is not a
            // numeric sum.
            MainApplication.setPushRecvTime(dataMap.get("calluserid"), System.currentTimeMillis() + "99999");
            // The refusal is broadcast only when its sender equals Common.call_id.
            if (Common.call_id != null && Common.call_id.equals(calluserid)){
                Intent intent = new Intent(Common.REFUSE_VIDEO_AUDIO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", "notenough");
                sendBroadcast(intent);
            }

            return;
        }else if ("busy_video_audio_chat".equals(pushType)) {
            // A busy signal is broadcast with no sender or call_id check.
            Intent intent = new Intent(Common.REFUSE_VIDEO_AUDIO_CHAT);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("kind", "busy");
            sendBroadcast(intent);

            return;
        }else if ("refuse_video_audio_chat".equals(pushType)) {
            MainApplication.setPushRecvTime(dataMap.get("calluserid"), System.currentTimeMillis() + "99999");
            if (Common.call_id != null && Common.call_id.equals(dataMap.get("calluserid"))){
                // With the main activity alive, a broadcast carries the refusal. Without it, any
                // open confirm dialog is closed directly and a toast reports the cancellation.
                if (MainActivity.getInstance() != null){
                    Intent intent = new Intent(Common.REFUSE_VIDEO_AUDIO_CHAT);
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    intent.putExtra("kind", "refuse");
                    sendBroadcast(intent);
                } else {
                    if (DialogVideoConfirm.getInstance() != null)
                        DialogVideoConfirm.getInstance().close();

                    if (DialogAudioConfirm.getInstance() != null)
                        DialogAudioConfirm.getInstance().close();

                    // Message callbacks run off the main thread, so the toast must be posted to
                    // the main looper before it can be shown.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast t = Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.videocall_cancel),
                                    Toast.LENGTH_LONG);
                            t.show();
                        }
                    });
                }
            }

            return;
        } else if ("peer_read_chat".equals(pushType)) {
            // The read receipt reaches only an open chat screen with the same peer, and carries no
            // extras.
            if (ChatContentsViewActivity.getInstance() != null && calluserid.equals(ChatContentsViewActivity.getInstance().mPeerUserID)){
                Intent intent = new Intent(Common.PEER_READ_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                sendBroadcast(intent);
            }

            return;
        }

        // From here only the four call types act. In the foreground any other type does nothing.
        if (isAppForeground){
            // A video request is broadcast only when no video chat is running, the user's video
            // setting is "y", no accept dialog is flagged and no outgoing call dialog is open. Any
            // failed guard drops it silently.
            if (pushType.equals("request_video_chat")) {
                if (VideoChatActivity.getInstance() != null)
                    return;

                if (!MainApplication.GetUserVideoAllow().equals("y"))
                    return;

                if (Common.show_accept_dialog)
                    return;

                if (DialogVideoIng.getInstance() != null || DialogAudioIng.getInstance() != null)
                    return;


                Intent intent = new Intent(Common.REQUEST_VIDEO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("peer_id", dataMap.get("calluserid"));
                intent.putExtra("id", dataMap.get("id"));
                intent.putExtra("nicname", dataMap.get("callnickname"));
                intent.putExtra("age", dataMap.get("age"));
                intent.putExtra("sex", dataMap.get("sex"));
                intent.putExtra("profile_img_url", dataMap.get("profile_img_url"));
                // False marks a request that came in while the app was in front. The background
                // confirm path below sets true.
                intent.putExtra("push", false);

                sendBroadcast(intent);
            } else if (pushType.equals("response_video_chat")) {
                if (VideoChatActivity.getInstance() != null)
                    return;

                if (DialogVideoIng.getInstance() == null)
                    return;


                Intent intent = new Intent(Common.RESPONSE_VIDEO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("videosockid", dataMap.get("videosockid"));
                intent.putExtra("calluserid", dataMap.get("calluserid"));
                intent.putExtra("callnickname", dataMap.get("callnickname"));
                intent.putExtra("callkind", dataMap.get("callkind"));
                intent.putExtra("age", dataMap.get("age"));
                intent.putExtra("sex", dataMap.get("sex"));
                intent.putExtra("profile_img_url", dataMap.get("profile_img_url"));

                sendBroadcast(intent);
            } else if ("request_audio_chat".equals(pushType)) {
                if (VideoChatActivity.getInstance() != null)
                    return;

                if (!MainApplication.GetUserVideoAllow().equals("y"))
                    return;

                if (Common.show_accept_dialog)
                    return;

                if (DialogVideoIng.getInstance() != null || DialogAudioIng.getInstance() != null)
                    return;


                Intent intent = new Intent(Common.REQUEST_AUDIO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("peer_id", dataMap.get("calluserid"));
                intent.putExtra("id", dataMap.get("id"));
                intent.putExtra("nicname", dataMap.get("callnickname"));
                intent.putExtra("age", dataMap.get("age"));
                intent.putExtra("sex", dataMap.get("sex"));
                intent.putExtra("profile_img_url", dataMap.get("profile_img_url"));
                intent.putExtra("push", false);

                sendBroadcast(intent);
            } else if ("response_audio_chat".equals(pushType)) {
                if (VideoChatActivity.getInstance() != null)
                    return;

                if (DialogAudioIng.getInstance() == null)
                    return;


                Intent intent = new Intent(Common.RESPONSE_AUDIO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("videosockid", dataMap.get("videosockid"));
                intent.putExtra("callkind", dataMap.get("callkind"));
                intent.putExtra("calluserid", dataMap.get("calluserid"));
                intent.putExtra("callnickname", dataMap.get("callnickname"));
                intent.putExtra("age", dataMap.get("age"));
                intent.putExtra("sex", dataMap.get("sex"));
                intent.putExtra("profile_img_url", dataMap.get("profile_img_url"));

                sendBroadcast(intent);
            }
        } else {
            // In the background every type that reaches here, unknown ones too, first asks for a
            // chat room list refresh, before any guard runs.
            Intent intent = new Intent(Common.UPDATE_CHAT_ROOM_LIST);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);

            if (pushType.equals("request_video_chat")) {
                if (VideoChatActivity.getInstance() != null)
                    return;

                if (!MainApplication.GetUserVideoAllow().equals("y"))
                    return;

                // Only when the main activity is gone can the "video2" setting block the request,
                // and then only if it is "0". A missing key defaults to "1" and lets it through.
                if (MainActivity.getInstance() == null){
                    if (this.getSharedPreferences("setting", MODE_PRIVATE).getString("video2", "1").equals("0")){
                        return;
                    }
                }

                // Unlike the foreground path, this path does not check for open outgoing call
                // dialogs.
                if (Common.show_accept_dialog)
                    return;

                // From Android 10 the platform restricts activity starts from the background, so a
                // notification stands in for the prompt. The receive time stored here is the plain
                // millisecond count.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MainApplication.setPushRecvTime(dataMap.get("calluserid"), "" + System.currentTimeMillis());
                    setNotification(pushType, dataMap);
                } else {
                    // Older releases open the confirm screen directly as a new task kept out of
                    // recents. Its extra for the picture is "imgurl", not "profile_img_url".
                    Intent confirmIntent = new Intent(this, DialogVideoConfirm.class);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    confirmIntent.putExtra("peer_id", dataMap.get("calluserid"));
                    confirmIntent.putExtra("id", dataMap.get("id"));
                    confirmIntent.putExtra("nicname", dataMap.get("callnickname"));
                    confirmIntent.putExtra("age", dataMap.get("age"));
                    confirmIntent.putExtra("sex", dataMap.get("sex"));
                    confirmIntent.putExtra("imgurl", dataMap.get("profile_img_url"));
                    confirmIntent.putExtra("push", true);

                    startActivity(confirmIntent);
                }
            } else if (pushType.equals("request_audio_chat")) {
                if (VideoChatActivity.getInstance() != null)
                    return;

                if (!MainApplication.GetUserVideoAllow().equals("y"))
                    return;

                if (MainActivity.getInstance() == null){
                   if (this.getSharedPreferences("setting", MODE_PRIVATE).getString("video2", "1").equals("0")){
                       return;
                   }
                }

                if (Common.show_accept_dialog)
                    return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MainApplication.setPushRecvTime(dataMap.get("calluserid"), "" + System.currentTimeMillis());
                    setNotification(pushType, dataMap);
                } else {
                    // The audio prompt also gets "videosockid", which the video prompt above does
                    // not.
                    Intent confirmIntent = new Intent(this, DialogAudioConfirm.class);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    confirmIntent.putExtra("peer_id", dataMap.get("calluserid"));
                    confirmIntent.putExtra("id", dataMap.get("id"));
                    confirmIntent.putExtra("nicname", dataMap.get("callnickname"));
                    confirmIntent.putExtra("age", dataMap.get("age"));
                    confirmIntent.putExtra("sex", dataMap.get("sex"));
                    confirmIntent.putExtra("imgurl", dataMap.get("profile_img_url"));
                    confirmIntent.putExtra("push", true);
                    confirmIntent.putExtra("videosockid", dataMap.get("videosockid"));

                    startActivity(confirmIntent);
                }
            }
        }
    }

    // True when the top activity of the current task belongs to this app.
    private boolean checkRunningTop(Context context) {
        String packageName = context.getPackageName();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, so at most one entry is returned.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // A process woken by the push service has no task, so nothing of the app is on top.
        if (tasks.isEmpty()) {
            return false;
        }
        ComponentName topActivity = tasks.get(0).topActivity;

        // The app counts as foreground when that task's top activity has this app's package name.
        return topActivity.getPackageName().equals(packageName);
    }

    private void setNotification(String pushType, Map<String,String> dataMap){
        String notiText = "";
        String callMode = "";
        String nickname = "";

        // The nickname arrives URL-encoded, and is decoded before it is shown or hashed.
        // Operator pushes may come without a nickname; a badly encoded one is shown as it came.
        nickname = dataMap.get("callnickname") == null ? "" : dataMap.get("callnickname");
        // The sender id is passed on undecoded. The caller has already made sure it is present.
        String calluserid = dataMap.get("calluserid");

        try {
            // Decoding turns "%20" and "+" into spaces, so "a%20b" becomes "a b".
            nickname = URLDecoder.decode(nickname, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // callMode is passed on as "is_video". It is empty for every type except the two call
        // requests.
        if ("request_audio_chat".equals(pushType)){
            callMode = "audio";
            notiText = this.getResources().getString(R.string.send_request_Voice_chat_nick, nickname);
        } else if ("request_video_chat".equals(pushType)){
            callMode = "video";
            notiText = this.getResources().getString(R.string.send_request_video_chat_nick, nickname);
        } else if ("send_chat_contents".equals(pushType)) {
            notiText = this.getResources().getString(R.string.send_request_msg_chat_nick, nickname);
        } else if ("admin_msg".equals(pushType) || "admin_push".equals(pushType)) {
            // The operator text is shown as sent, without URL decoding. It is null when the key is
            // missing.
            notiText = dataMap.get("adminmsg");
        } else {
            // "chat_msg", "point_working" and any other type fall back to the generic
            // received-message text.
            notiText = this.getResources().getString(R.string.recv_message);
        }

        Intent intent;

        // Tapping opens PushControlActivity with the push type, a notification marker and the
        // sender id.
        intent = new Intent(getApplicationContext(), PushControlActivity.class);
        intent.putExtra("pushtype", pushType);
        intent.putExtra("isnoti", true);
        intent.putExtra("calluserid", calluserid);

        // Only call requests carry the caller's profile, socket id and call mode, so that a tap
        // can rebuild the incoming call prompt.
        if ("request_audio_chat".equals(pushType) || "request_video_chat".equals(pushType)){
            intent.putExtra("id", dataMap.get("id"));
            intent.putExtra("callnickname", dataMap.get("callnickname"));
            intent.putExtra("age", dataMap.get("age"));
            intent.putExtra("sex", dataMap.get("sex"));
            intent.putExtra("profile_img_url", dataMap.get("profile_img_url"));
            intent.putExtra("videosockid", dataMap.get("videosockid"));
            intent.putExtra("push", true);
            intent.putExtra("is_video", callMode);
        }

        // The request code and the notification id both come from the decoded nickname's hash. Two
        // pushes from the same nickname therefore reuse one slot, and the later notification
        // replaces the earlier one, its extras too (FLAG_UPDATE_CURRENT). FLAG_ONE_SHOT lets the
        // tap intent fire once only.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), nickname.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // A CPU wake lock is held while the notification is built and posted, and released at the
        // end of this method.
        PushWakeLock.acquireCpuWakeLock(getApplicationContext());

        NotificationCompat.Builder mBuilder;
        // From Android 8.0 a builder needs a channel id, and this one uses "100". Older releases
        // take the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, "100");
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setTicker(getResources().getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(notiText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notiText));

        mBuilder.setContentIntent(pendingIntent);

        // "sound", "vib" and "alert" each default to "1", on, when missing from the "setting"
        // preferences.
        if (this.getSharedPreferences("setting", MODE_PRIVATE).getString("sound", "1").equals("1")){
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            mBuilder.setSound(null);
        }

        if (this.getSharedPreferences("setting", MODE_PRIVATE).getString("vib", "1").equals("1")){
            // The pattern waits 0 ms and then vibrates for 1000 ms. The off pattern has zero
            // length, so there is no vibration.
            mBuilder.setVibrate(new long[]{0, 1000});
        } else {
            mBuilder.setVibrate(new long[] {0, 0});
        }

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // With "alert" off the notification is built but never posted. The id is the decoded
        // nickname's hash, so pushes that share a nickname replace one another, and so do all
        // pushes that have none.
        if (this.getSharedPreferences("setting", MODE_PRIVATE).getString("alert", "1").equals("1"))
            notificationManager.notify(nickname.hashCode(), mBuilder.build());

        PushWakeLock.releaseCpuLock();
    }
}
