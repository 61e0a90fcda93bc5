/*
 * Robolectric tests that drive the peer-facing screens (a peer's profile, the chat room, the
 * friend and block lists, and the user report form) by clicking their views. Each test then checks
 * the screen and also the stub backend's records, point balances and pushes queued for the peer.
 * Every test logs in a fresh user and creates peers through the AppTest helpers. Host.waitFor
 * polls across asynchronous replies, so an assertion only runs once the network round trip has
 * landed. The helpers at the end build profile intents, find camera and crop requests, read push
 * types and write a small JPEG where the app expects camera output.
 */
package com.syvanor.jellycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.more.FriendActivity;
import com.syvanor.jellycam.activity.more.ReportUserActivity;
import com.syvanor.jellycam.activity.point.GiftPointActivity;
import com.syvanor.jellycam.activity.user.ChatContentListItem;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.activity.user.MoreProfileActivity;
import com.syvanor.jellycam.activity.user.PhotoViewPagerActivity;
import com.syvanor.jellycam.dialog.DialogSendTalk;
import com.syvanor.jellycam.dialog.DialogVideoIng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 (peer profile), 11 (chat), 18 (friends and blocks) and 21 (report a user). */
public class PeerJobsTest extends AppTest {

    // Prices and the gift reward share from backend-data.json.
    private static final int PRICE_CHAT = 100, PRICE_PHOTO = 200, REWARD_GIFT_PERCENT = 50;

    /**
     * Clicks each action on one profile screen in turn, so each step runs on the state the
     * previous one left.
     */
    @Test
    public void profileButtonsMessageCallAddFriendReportAndBlock() {
        loginAsNewUser("profme", "m");
        String peer = otherUser("profpeer", "f");
        MoreProfileActivity profile = Host.launch(MoreProfileActivity.class, profileOf(peer, "profpeer", "f"));
        // Waits until tv_mark has text, which shows the profile finished loading before any button
        // is clicked.
        Host.waitFor(() -> ((TextView) profile.findViewById(R.id.tv_mark)).length() > 0);
        profile.findViewById(R.id.iv_message).performClick();
        assertEquals(peer, awaitStarted(DialogSendTalk.class).getStringExtra("targetId"));
        // The static is shared across tests in the process, so it is zeroed here to give the video
        // click a known starting value.
        MainApplication.mLastVchatTime = 0;
        profile.findViewById(R.id.iv_video).performClick();
        assertEquals(peer, awaitStarted(DialogVideoIng.class).getStringExtra("mPeerUserID"));
        assertTrue(pushTypes(peer).contains("request_video_chat"));
        profile.findViewById(R.id.rly_add_friend).performClick();
        Host.waitFor(() -> profile.getString(R.string.success_reg_friend).equals(ShadowToast.getTextOfLatestToast()));
        profile.findViewById(R.id.rly_report).performClick();
        // getLatestDialog returns the dialog shown most recently, which is the confirmation that
        // the report button just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
        // last() gives an empty map when no report exists yet, so get returns null and the wait
        // keeps polling instead of throwing.
        Host.waitFor(() -> peer.equals(last(Host.backend.records("report")).get("r_id")));
        profile.findViewById(R.id.rly_block).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Host.waitFor(() -> profile.getString(R.string.alert_user_block).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pushTypes(peer).contains("block_add"));
    }

    /**
     * A message is sent before the chat opens, so the first load must show it as a single row on
     * the peer's side.
     */
    @Test
    public void chatLoadsMessagesChargesPaidTextAndTakesThePeersReadReceipt() {
        loginAsNewUser("chatme", "m");
        String me = MainApplication.GetUserID(), peer = otherUser("chatpeer", "f");
        await(l -> http().sendChatAPI(peer, me, "text", "no", "hello there", "", l));
        ChatContentsViewActivity chat = Host.launch(ChatContentsViewActivity.class, new Intent().putExtra("calluserid", peer));
        ListView list = chat.findViewById(R.id.memo_list);
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("hello there", text(row(list, 0), R.id.peer_chat_content));
        // The balance is read after login, so the charge check is relative to whatever points the
        // new account starts with.
        int points = Host.backend.points(me);
        ((EditText) chat.findViewById(R.id.edit_intput_content)).setText("paid hello");
        chat.findViewById(R.id.btn_write_complete).performClick();
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("paid hello", text(row(list, 1), R.id.my_chat_content));
        assertEquals(points - PRICE_CHAT, Host.backend.points(me));
        // The app caches the balance as a String, so the expected value is turned into text, e.g.
        // 1000 - 100 becomes "1000" minus PRICE_CHAT = "900".
        assertEquals("" + (points - PRICE_CHAT), MainApplication.GetUserPoint());
        ChatContentListItem sent = (ChatContentListItem) list.getAdapter().getItem(1);
        // Right after sending, the item's read flag is "1". The peer then fetches the chat list
        // and my pushes are delivered, and the same object held by the adapter must change to "0"
        // in place.
        assertEquals("1", sent.getReadShow());
        await(l -> http().getChatContentsList(peer, me, "after", "0", "0", l));
        Host.deliverPushes(me, true);
        Host.waitFor(() -> "0".equals(sent.getReadShow()));
    }

    @Test
    public void voiceCallAskedInAChatOpenedWithoutTheMainScreenIsRefusedWithAMessage() {
        MainActivity main = loginAsNewUser("callme", "m");
        String peer = otherUser("callpeer", "f");
        main.finish(); // as after a tap on an expired call notification, only the chat is open
        // Gives the finished main screen time to go away before the chat opens on its own.
        Host.idle(300);
        ChatContentsViewActivity chat = openChat(peer, "callpeer");
        chat.findViewById(R.id.tv_QuickVoice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // With no main screen left, confirming a voice call must end in the fail_msg toast.
        assertEquals(chat.getString(R.string.fail_msg), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the first menu item and answers it with "gone", then takes the camera item; only one
     * row appears at the end, so the first branch adds no message.
     */
    @Test
    public void photoFromCameraIsUploadedPaidAndOpensInTheViewer() throws IOException {
        loginAsNewUser("photome", "m");
        String me = MainApplication.GetUserID(), peer = otherUser("photopeer", "f");
        ChatContentsViewActivity chat = openChat(peer, "photopeer");
        int points = Host.backend.points(me);
        chat.findViewById(R.id.btn_send_extra).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        answerPickWith(chat, "gone");
        chat.findViewById(R.id.btn_send_extra).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The camera and crop intents name the file the activity will read, through EXTRA_OUTPUT
        // and "output". writeImage fills each file before its result is returned.
        Intent camera = startedForResult(chat, MediaStore.ACTION_IMAGE_CAPTURE);
        writeImage(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent crop = startedForResult(chat, "com.android.camera.action.CROP");
        writeImage(crop.getParcelableExtra("output"));
        shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent());
        ListView list = chat.findViewById(R.id.memo_list);
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        // The photo costs PRICE_PHOTO (200) once, even though it passed through both the camera
        // and crop steps.
        assertEquals(points - PRICE_PHOTO, Host.backend.points(me));
        row(list, 0).findViewById(R.id.my_chat_photo).performClick();
        Intent viewer = awaitStarted(PhotoViewPagerActivity.class);
        // The viewer gets a URL on the backend's /upload/ path, so the photo was uploaded before
        // it was shown.
        assertTrue(viewer.getStringExtra("photo_url").startsWith(Host.backend.url() + "/upload/"));
    }

    @Test
    public void giftFromChatMovesPointsAndPostsTheGiftMessage() {
        loginAsNewUser("giftme", "m");
        String me = MainApplication.GetUserID(), peer = otherUser("giftpeer", "f");
        ChatContentsViewActivity chat = openChat(peer, "giftpeer");
        int mine = Host.backend.points(me), theirs = Host.backend.points(peer);
        chat.findViewById(R.id.tv_QuickGift).performClick();
        Intent request = awaitStarted(GiftPointActivity.class);
        // The gift screen is launched with the intent the chat started, so its result can be
        // handed back as a reply to that request.
        GiftPointActivity gift = Host.launch(GiftPointActivity.class, request);
        viewWithText(gift, "300").performClick();
        viewWithText(gift, "Send gift").performClick();
        Host.waitFor(gift::isFinishing);
        // The gift screen's result code and intent are passed to the chat by hand, as if the gift
        // screen had returned to it.
        shadowOf(chat).receiveResult(request, shadowOf(gift).getResultCode(), shadowOf(gift).getResultIntent());
        ListView list = chat.findViewById(R.id.memo_list);
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(text(row(list, 0), R.id.my_chat_content).startsWith(chat.getString(R.string.send_gift, "300")));
        assertEquals(mine - 300, Host.backend.points(me));
        // The sender loses the full 300 while the peer gets REWARD_GIFT_PERCENT of it in integer
        // math: 300 * 50 / 100 = 150.
        assertEquals(theirs + 300 * REWARD_GIFT_PERCENT / 100, Host.backend.points(peer));
        assertEquals(String.valueOf(mine - 300), MainApplication.GetUserPoint());
    }

    @Test
    public void blockAndLeaveFromChatCloseItAndTellThePeer() {
        loginAsNewUser("leaveme", "m");
        String blocked = otherUser("blockpeer", "f"), left = otherUser("leftpeer", "f");
        ChatContentsViewActivity chat = openChat(blocked, "blockpeer");
        chat.findViewById(R.id.tv_QuickBlock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Confirming the block closes the chat, and the peer is sent a block_add push.
        Host.waitFor(chat::isFinishing);
        assertTrue(pushTypes(blocked).contains("block_add"));
        ChatContentsViewActivity other = openChat(left, "leftpeer");
        other.findViewById(R.id.tv_Delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Host.waitFor(other::isFinishing);
        // Leaving the room also closes the chat, and the peer is sent a chat_room_out push.
        assertTrue(pushTypes(left).contains("chat_room_out"));
    }

    @Test
    public void friendListDeletesAFriendAndBlockListClearsABlock() {
        loginAsNewUser("friendme", "m");
        String me = MainApplication.GetUserID(), pal = otherUser("pal", "f"), foe = otherUser("foe", "f");
        // One friend and one block are created through the API, so each list starts with exactly
        // one row.
        await(l -> http().addFriend(me, pal, l));
        await(l -> http().addBlockFriend(me, foe, l));
        FriendActivity friends = Host.launch(FriendActivity.class, new Intent().putExtra("type", "friend"));
        ListView list = friends.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("pal", text(row(list, 0), R.id.text_msg));
        // The screen's btn_modify turns on edit mode, and the same id inside the row is then that
        // row's delete button.
        friends.findViewById(R.id.btn_modify).performClick();
        row(list, 0).findViewById(R.id.btn_modify).performClick();
        // Deleting the only friend empties the list, so the empty placeholder must become visible.
        Host.waitFor(() -> friends.findViewById(R.id.lly_friend_list_empty).getVisibility() == View.VISIBLE);
        FriendActivity blocks = Host.launch(FriendActivity.class, new Intent().putExtra("type", "block"));
        ListView blockList = blocks.findViewById(R.id.list);
        Host.waitFor(() -> blockList.getAdapter().getCount() == 1);
        assertEquals("foe", text(row(blockList, 0), R.id.text_msg));
        row(blockList, 0).findViewById(R.id.btn_modify).performClick();
        Host.waitFor(() -> blockList.getAdapter().getCount() == 0);
        // A fresh launch checks that the block was removed on the backend, because the new screen
        // loads an empty list and shows lly_block_list_empty.
        FriendActivity again = Host.launch(FriendActivity.class, new Intent().putExtra("type", "block"));
        Host.waitFor(() -> again.findViewById(R.id.lly_block_list_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void reportUserFromProfileRefusesEmptyTextAndRecordsTheReport() {
        loginAsNewUser("reporter", "m");
        String peer = otherUser("reported", "f");
        MoreProfileActivity profile = Host.launch(MoreProfileActivity.class, profileOf(peer, "reported", "f"));
        profile.findViewById(R.id.rly_report_user).performClick();
        // The intent the profile started is launched for real, so the report screen runs with the
        // extras it was given.
        ReportUserActivity report = Host.launch(ReportUserActivity.class, awaitStarted(ReportUserActivity.class));
        int before = Host.backend.records("report").size();
        viewWithText(report, "Report").performClick();
        // Idling gives any request time to arrive, so an unchanged record count shows that empty
        // text sent nothing.
        Host.idle(300);
        assertEquals(report.getString(R.string.intput_content), ShadowToast.getTextOfLatestToast());
        assertEquals(before, Host.backend.records("report").size());
        ((EditText) report.findViewById(R.id.edit_report_content)).setText("rude words");
        viewWithText(report, "Report").performClick();
        Host.waitFor(report::isFinishing);
        // This form records the peer under report_id, while the profile dialog's report was
        // checked under r_id.
        assertEquals(peer, last(Host.backend.records("report")).get("report_id"));
        assertEquals("rude words", last(Host.backend.records("report")).get("content"));
    }

    @Test
    public void friendListPagedToTheEndKeepsItsRowsAndNoEmptyNotice() {
        loginAsNewUser("manyfriends", "m");
        String me = MainApplication.GetUserID();
        // 21 friends are added, one more than the 20 rows the first page shows, so exactly one
        // extra page is needed.
        for (int i = 0; i < 21; i++) {
            String pal = otherUser("pal" + i, "f");
            await(l -> http().addFriend(me, pal, l));
        }
        FriendActivity friends = Host.launch(FriendActivity.class, new Intent().putExtra("type", "friend"));
        ListView list = friends.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter().getCount() == 20);
        // Selecting row 19 (the last of page one) loads the next page and brings the count to 21.
        // Selecting row 20 (the new end) asks again and gets nothing, and the rows and hidden
        // empty notice must stay as they are.
        list.setSelection(19);
        Host.waitFor(() -> list.getAdapter().getCount() == 21);
        list.setSelection(20);
        Host.idle(1500);
        assertEquals(21, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, friends.findViewById(R.id.lly_friend_list_empty).getVisibility());
    }

    // ---- helpers ----

    private static Intent profileOf(String peerId, String nickname, String sex) {
        // Profile extras with a fixed age of "25", an empty image URL and confirm "1"; only the
        // id, nickname and sex change per test.
        return new Intent().putExtra("peer_id", peerId).putExtra("nickname", nickname).putExtra("sex", sex)
                .putExtra("age", "25").putExtra("profile_img_url", "").putExtra("confirm", "1");
    }

    /** The implicit intent (camera, crop) the activity started for a result last with this action. */
    private static Intent startedForResult(Activity activity, String action) {
        // Takes entries from the shadow's queue of started-for-result activities until one has the
        // given action, and returns that first match. Entries it skips are consumed. If no entry
        // matches, it fails with an AssertionError.
        for (var started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
             started = shadowOf(activity).getNextStartedActivityForResult()) {
            if (action.equals(started.intent.getAction())) return started.intent;
        }
        throw new AssertionError("nothing started for " + action);
    }

    private static List<String> pushTypes(String userId) {
        List<String> types = new ArrayList<>();
        // Keeps only the "type" field of each push taken for the user, which is what the tests
        // compare against.
        for (Map<String, String> push : Host.backend.takePushes(userId)) types.add(push.get("type"));
        return types;
    }

    private static Map<String, String> last(List<Map<String, String>> records) {
        // An empty list gives an empty map, so callers can read keys without checking for null
        // records first.
        return records.isEmpty() ? Map.of() : records.get(records.size() - 1);
    }

    private static void writeImage(Uri uri) throws IOException {
        // The file path is taken from uri.getPath, so the Uri must point to a local file. Parent
        // folders are created because the camera target may not exist yet.
        File file = new File(uri.getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes an 8x8 ARGB bitmap as a JPEG at quality 90, just enough for the activity to
            // decode a real image.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
