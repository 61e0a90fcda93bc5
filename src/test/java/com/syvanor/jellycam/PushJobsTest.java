/*
 * Drives the app's push handling under Robolectric. Each test logs in a fresh user, sets up
 * backend state, then has Host deliver the pushes pending for that user, with the app either in
 * the foreground or in the background. Foreground deliveries are checked through broadcasts,
 * toasts and chat screens that finish. Background ones are checked through the notifications
 * posted and the PushControlActivity intent that tapping each one would start. The fields me and
 * bob are only set by loginAs, so it runs first in every test, and the @After hook closes any call
 * confirm dialog a test left open.
 */
package com.syvanor.jellycam;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.dialog.DialogAudioConfirm;
import com.syvanor.jellycam.dialog.DialogUserBlock;
import com.syvanor.jellycam.dialog.DialogVideoConfirm;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stub.host.Host;

import static com.syvanor.jellycam.CallJobsTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: each push type FirebaseMessagingService handles, grouped by where it leads. */
public class PushJobsTest extends AppTest {

    /**
     * The Robolectric application, used both to resolve expected string resources and to reach
     * system services such as the notification and activity managers.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Backend ids of the logged-in user and of the second user bob, filled by loginAs.
     */
    private String me, bob;

    /**
     * Both confirm dialogs are reached through a static getInstance, so one opened by a test can
     * still be registered afterwards; closing it here keeps the next test from starting with it.
     */
    @After
    public void closeCallDialogs() {
        if (DialogVideoConfirm.getInstance() != null) DialogVideoConfirm.getInstance().close();
        if (DialogAudioConfirm.getInstance() != null) DialogAudioConfirm.getInstance().close();
    }

    @Test
    public void chatPushesInForegroundReachTheOpenChatAndTheOperatorBlockOpensItsNotice() throws Exception {
        loginAs("anna");
        // The chat screen is kept so that its finishing can be checked once the block push
        // arrives.
        ChatContentsViewActivity chat = openChat(bob, "bob");
        as("api_chatInfo.php", "type", "send", "id", me, "peer_id", bob, "kind", "text", "pay_type", "no", "content", "hello");
        // bob's app: its message push, then bob reads anna's message
        as("api_fcmPush.php", "type", "send_chat_contents", "calluserid", bob, "callnickname", "bob", "friendUserId", me);
        as("api_chatInfo.php", "type", "get_chat", "id", bob, "peer_id", me);
        // Passing true delivers in the foreground, and Host.idle lets the work the app posted run
        // before the checks.
        Host.deliverPushes(me, true);
        Host.idle(300);
        // In the foreground the chat pushes surface as the CHAT_REFRESH and PEER_READ_CHAT
        // broadcasts, and no notification is posted.
        assertTrue(broadcasts().containsAll(List.of(Common.CHAT_REFRESH, Common.PEER_READ_CHAT)));
        assertEquals(0, shadowOf(notifications()).size());

        // When bob blocks anna, the open chat must finish and show the chatting_room_block toast.
        as("api_friendInfo.php", "type", "block", "id", bob, "peer_id", me);
        Host.deliverPushes(me, true);
        Host.idle(300);
        assertTrue(chat.isFinishing());
        assertEquals(app.getString(R.string.chatting_room_block), ShadowToast.getTextOfLatestToast());

        // A new chat screen is opened because the first has already finished; bob leaving the room
        // must close it with the chatting_room_delete toast.
        ChatContentsViewActivity again = openChat(bob, "bob");
        as("api_chatInfo.php", "type", "chat_room_out", "id", bob, "peer_id", me);
        Host.deliverPushes(me, true);
        Host.idle(300);
        assertTrue(again.isFinishing());
        assertEquals(app.getString(R.string.chatting_room_delete), ShadowToast.getTextOfLatestToast());

        // An operator block of anna herself leads to the DialogUserBlock screen rather than a
        // toast.
        Host.backend.blockUser(me);
        Host.deliverPushes(me, true);
        awaitStarted(DialogUserBlock.class);
    }

    @Test
    public void messagePushesInBackgroundPostNotificationsThatOpenTheChat() throws Exception {
        loginAs("anna");
        as("api_newMessage.php", "id", bob, "peer_id", me, "content", "hi anna");
        // Passing false delivers in the background, so the message is posted as a notification
        // under bob's nickname.
        Host.deliverPushes(me, false);
        assertEquals(app.getString(R.string.send_request_msg_chat_nick, "bob"), textOf("bob"));
        Host.launch(PushControlActivity.class, routeOf("bob"));
        assertEquals(bob, awaitStarted(ChatContentsViewActivity.class).getStringExtra("calluserid"));

        // A gift point push from the same sender lands under the same nickname hash, so bob's
        // notification now shows the generic recv_message text.
        as("api_fcmPush.php", "type", "point_working", "calluserid", bob, "callnickname", "bob", "callkind", "gift_send",
                "point", "50", "friendUserId", me);
        Host.deliverPushes(me, false);
        assertEquals(app.getString(R.string.recv_message), textOf("bob"));

        // Each row holds the operator push type, the message sent and the text the admin
        // notification must show; for chat_msg that text is recv_message rather than "Hi there".
        String[][] operator = {{"admin_msg", "Hello", "Hello"}, {"chat_msg", "Hi there", app.getString(R.string.recv_message)},
                {"admin_push", "New event", "New event"}};
        for (String[] push : operator) {
            Host.backend.operatorPush(me, push[0], push[1]);
            Host.deliverPushes(me, false);
            assertEquals(push[2], textOf("admin"));
        }
        // Drains every recorded activity start, so the null check after the admin route sees only
        // what that launch started, and it must start nothing.
        while (Host.nextStarted() != null) { }
        Host.launch(PushControlActivity.class, routeOf("admin"));
        assertNull(Host.nextStarted());

        // the push service wakes the app when it has no task; an operator push may carry no nickname
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        // With the task list emptied the service is created directly; the message has no
        // callnickname, so its notification is found under the hash of the empty nickname and
        // shows the adminmsg value.
        Robolectric.setupService(FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of("type", "admin_push", "calluserid", "admin", "adminmsg", "Sale")));
        assertEquals("Sale", textOf(""));
    }

    @Test
    public void callRequestsInBackgroundPostNotificationsThatOpenTheConfirmDialogs() throws Exception {
        loginAs("anna");
        // A third user, so that the video and audio requests come from different senders and land
        // in separate notifications.
        String carl = otherUser("carl", "m");
        as("api_newMessage.php", "id", bob, "peer_id", me, "content", "call me?");
        as("api_videoInfo.php", "type", "send", "id", bob, "peer_id", me, "kind", "video");
        as("api_videoInfo.php", "type", "send", "id", carl, "peer_id", me, "kind", "audio");
        // One background delivery posts both call notifications; bob's earlier message is
        // superseded, as his notification ends up showing the video request text.
        Host.deliverPushes(me, false);
        assertEquals(app.getString(R.string.send_request_video_chat_nick, "bob"), textOf("bob"));
        assertEquals(app.getString(R.string.send_request_Voice_chat_nick, "carl"), textOf("carl"));

        // The route for bob's video request carries his id, his nickname and "video" in is_video;
        // launching it must start DialogVideoConfirm.
        Intent video = routeOf("bob");
        assertEquals(List.of(bob, "bob", "video"), Arrays.asList(video.getStringExtra("calluserid"),
                video.getStringExtra("callnickname"), video.getStringExtra("is_video")));
        Host.launch(PushControlActivity.class, video);
        DialogVideoConfirm videoConfirm = launchStarted(DialogVideoConfirm.class);
        assertEquals("bob", text(videoConfirm, R.id.txt_nic));
        // The countdown in tv_count must parse as an integer above 15 right after the dialog
        // opens.
        assertTrue(Integer.parseInt(text(videoConfirm, R.id.tv_count)) > 15);
        // Closed before carl's audio route is launched; the @After hook also closes it if an
        // assertion fails first.
        videoConfirm.close();

        Host.launch(PushControlActivity.class, routeOf("carl"));
        assertEquals("carl", text(launchStarted(DialogAudioConfirm.class), R.id.txt_nic));
    }

    // ---- helpers ----

    private void loginAs(String nickname) {
        // Registers and logs in a new user under the nickname, keeps her id in me, then sets up
        // bob as the second user.
        loginAsNewUser(nickname, "f");
        me = MainApplication.GetUserID();
        bob = otherUser("bob", "m");
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification posted for pushes from this nickname (its id is the nickname's hash). */
    private Notification notification(String nickname) {
        Notification n = shadowOf(notifications()).getNotification(nickname.hashCode());
        // A missing notification fails here with the nickname named, rather than as a null pointer
        // in the caller.
        assertTrue("no notification for " + nickname, n != null);
        return n;
    }

    private String textOf(String nickname) {
        // String.valueOf turns a missing EXTRA_TEXT into "null", so the comparison fails with a
        // message instead of throwing.
        return String.valueOf(notification(nickname).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** What tapping the notification starts. */
    private Intent routeOf(String nickname) {
        // Reads the intent saved in the notification's PendingIntent, so a test can launch exactly
        // what a tap would start.
        Intent route = shadowOf(notification(nickname).contentIntent).getSavedIntent();
        assertEquals(PushControlActivity.class.getName(), route.getComponent().getClassName());
        return route;
    }

    private static List<String> broadcasts() {
        // Actions of every broadcast the application has sent so far, in order, including those
        // from earlier in the same test.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }
}
