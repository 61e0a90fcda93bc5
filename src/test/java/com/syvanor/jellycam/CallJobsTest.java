/*
 * Drives the app's video and voice calls end to end, with this device as user A and a second user
 * B played inside the test. B's backend actions are plain form posts sent by as(), and B's call
 * screen is Peer, which joins the same room server as A through the project's signalling and peer
 * connection classes. Pushes the backend queues for A reach the app through Host.deliverPushes,
 * while push() drains B's queue. Calls follow one path: ask opens B's profile and taps call,
 * callAccepted has B join a room and accept, and callAndConnect waits until both sides report a
 * connection. profileOf must run first because it sets me and peer, which the helpers read.
 */
package com.syvanor.jellycam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.activity.user.MoreProfileActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.dialog.DialogAudioConfirm;
import com.syvanor.jellycam.dialog.DialogAudioIng;
import com.syvanor.jellycam.dialog.DialogCharge;
import com.syvanor.jellycam.dialog.DialogVideoConfirm;
import com.syvanor.jellycam.dialog.DialogVideoIng;

import org.bradarex.apprtc.AppRTCClient;
import org.bradarex.apprtc.PeerConnectionClient;
import org.bradarex.apprtc.VideoChatActivity;
import org.bradarex.apprtc.WebSocketRTCClient;
import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stub.host.Host;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: video and voice calls between this app (A) and a second user (B) played here. */
public class CallJobsTest extends AppTest {

    /**
     * me and peer are the user ids of A and B, set by profileOf or by the incoming-call test; room
     * is the name callAccepted creates and callReports filters by.
     */
    private String me, peer, room;
    /**
     * B's side of the current call, or null if the test made none; hangUpLeftovers ends it after
     * each test.
     */
    private Peer bob;
    /**
     * When set before profileOf, A also opens a chat screen with B before the profile, so the call
     * runs with that chat open.
     */
    private boolean chatOpen;

    /**
     * Sets the app's stored last video chat time to zero before each test, so no earlier call is
     * on record.
     */
    @Before
    public void noCallCoolDown() {
        MainApplication.mLastVchatTime = 0;
    }

    /**
     * Ends whatever a test left running: B's connection, A's call screen, and any waiting or
     * confirm dialog still registered as the current instance. It then idles so those closes take
     * effect before the next test starts.
     */
    @After
    public void hangUpLeftovers() {
        if (bob != null) bob.hangUp();
        if (VideoChatActivity.getInstance() != null) VideoChatActivity.getInstance().onClickCallEnd(null);
        if (DialogVideoIng.getInstance() != null) DialogVideoIng.getInstance().close();
        if (DialogAudioIng.getInstance() != null) DialogAudioIng.getInstance().close();
        if (DialogVideoConfirm.getInstance() != null) DialogVideoConfirm.getInstance().close();
        if (DialogAudioConfirm.getInstance() != null) DialogAudioConfirm.getInstance().close();
        Host.idle(300);
    }

    @Test
    public void videoCallFromProfileWithTheChatOpenPaysEndsAndTakesReview() throws Exception {
        chatOpen = true;
        // Moving the looper clock 61 seconds past connection must show a timer starting "01 : 0"
        // and take two 900 deductions from B's 10000, so charging repeats while the call lasts.
        VideoChatActivity call = callAndConnect("video");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(text(call, R.id.tv_chat_time).startsWith("01 : 0"));
        Host.waitFor(() -> Host.backend.points(peer) == 10000 - 2 * 900);
        // A's score, as the backend reports it to B's profile request.
        assertEquals("100", as("api_otherInfo.php", "id", me).getString("all_score"));

        viewWithText(call, "End").performClick();
        // Tapping End must close B's signalling channel, which sets closed through onChannelClose,
        // and leave a dialog showing; that dialog is used below as the review.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(bob.closed);
        assertEquals(List.of("start", "end"), callReports());
        // A's balance is the 1000 the assertions start from plus two amounts of 306, and the point
        // value the app caches must equal the backend's.
        assertEquals(1000 + 2 * 306, Host.backend.points(me));
        assertEquals(String.valueOf(Host.backend.points(me)), MainApplication.GetUserPoint());

        Dialog review = ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.ID_RB_STAR)).setRating(4);
        assertEquals("4", text(review.findViewById(R.id.tv_star)));
        review.findViewById(R.id.btn_evaluation).performClick();
        // The submitted review is stored under B's id, with the star count and this call's room.
        Map<String, String> record = recorded("review", "r_id", peer);
        assertEquals(List.of("4", room), List.of(record.get("stars"), record.get("v_roomid")));
        assertFalse(review.isShowing());
    }

    @Test
    public void voiceCallFromProfilePaysSendsBalloonAndPeerEndsThenReportIsSent() throws Exception {
        VideoChatActivity call = callAndConnect("audio");
        // After 31 seconds of voice call, B's balance shows a single 600 deduction.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        Host.waitFor(() -> Host.backend.points(peer) == 10000 - 600);

        // Picking the second balloon option and sending it must report three balloons in A's toast
        // and in the point_working push B receives.
        viewWithText(call, "Gift").performClick();
        call.findViewById(R.id.lly_balloon_2).performClick();
        call.findViewById(R.id.BN_SEND_STAR_GIFT).performClick();
        Host.waitFor(() -> "You sent 3 balloons.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("3", push(peer, "point_working").get("point"));

        bob.hangUp();
        // B hanging up must finish A's call screen without a tap and show the after-call dialog,
        // whose report button is pressed next.
        Host.waitFor(() -> call.isFinishing() && ShadowDialog.getLatestDialog() != null);
        assertEquals(List.of("start", "end"), callReports());
        assertEquals(1000 + 204 - 300, Host.backend.points(me));

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
        // The report dialog replaces the end dialog as the latest one; the second reason is
        // chosen, and the stored record must hold that reason's text, the room and the call mode.
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.lly_radio2).performClick();
        report.findViewById(R.id.btn_report).performClick();
        Map<String, String> record = recorded("report", "r_id", peer);
        assertEquals(List.of(call.getString(R.string.report_reason2), room, "audio"), List.of(record.get("r_reason"), record.get("v_roomid"), record.get("v_mode")));
    }

    @Test
    public void incomingVideoCallIsAcceptedConnectsAndShowsReceivedBalloons() throws Exception {
        // Here the call comes in, so A is a woman logged in fresh and B is a new male user.
        loginAsNewUser("cara", "f");
        me = MainApplication.GetUserID();
        peer = otherUser("dan", "m");
        // B's call request goes through the backend, which queues a push for A; delivering it
        // makes the app start the confirm dialog showing B's nickname.
        as("api_videoInfo.php", "type", "send", "id", peer, "peer_id", me, "kind", "video");
        Host.deliverPushes(me, true);
        DialogVideoConfirm confirm = launchStarted(DialogVideoConfirm.class);
        assertEquals("dan", text(confirm, R.id.txt_nic));

        confirm.findViewById(R.id.btn_ok).performClick();
        VideoChatActivity call = launchStarted(VideoChatActivity.class);
        // Accepting sends B a response_video_chat push whose videosockid names the room, and B
        // joins that room only after A has accepted.
        Map<String, String> answer = push(peer, "response_video_chat");
        bob = new Peer(true, answer.get("videosockid"));
        Host.waitFor(() -> bob.connected && connected(call));
        // Once both sides are connected, the waiting overlay must be hidden.
        assertEquals(View.INVISIBLE, call.findViewById(R.id.ID_RL_WAITING).getVisibility());

        // B records a five-balloon gift at the backend, then pushes point_working to A, as B's app
        // would.
        as("api_balloonInfo.php", "type", "send", "kind", "balloon", "sendId", peer, "receiveId", me, "balloon_count", "5");
        as("api_fcmPush.php", "type", "point_working", "calluserid", peer, "callnickname", "dan", "callkind", "balloon_send",
                "point", "5", "friendUserId", me);
        Host.deliverPushes(me, true);
        Host.idle(300);
        ImageView gift = call.findViewById(R.id.gift_animation_img);
        // For five balloons, the gift animation must use the balloons_3 drawable, identified by
        // the resource it was created from.
        assertEquals(R.drawable.balloons_3, shadowOf(gift.getDrawable()).getCreatedFromResId());
        assertEquals("You received 5 balloons.", ShadowToast.getTextOfLatestToast());

        MainApplication.setBalloonList("1:3:5"); // a server may list fewer than six balloons
        // With the shorter balloon list in place, a seven-balloon gift must still reach the toast.
        as("api_fcmPush.php", "type", "point_working", "calluserid", peer, "callnickname", "dan", "callkind", "balloon_send",
                "point", "7", "friendUserId", me);
        Host.deliverPushes(me, true);
        Host.idle(300);
        assertEquals("You received 7 balloons.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hangingUpBeforeTheRoomAnswersEndsTheCall() throws Exception {
        VideoChatActivity call;
        synchronized (Host.rooms) { // the room server holds A's join until A has hung up
            call = callAccepted("video");
            viewWithText(call, "End").performClick();
        }
        // Once the lock is released, the screen must finish. After a second of idling, no call
        // screen instance may remain.
        Host.waitFor(call::isFinishing);
        Host.idle(1000);
        assertNull(VideoChatActivity.getInstance());
    }

    @Test
    public void refusalClosesTheWaitingDialogAndTellsTheCaller() throws Exception {
        // B's refusal arrives as a refuse_video_audio_chat push. The waiting dialog must finish,
        // clear its instance and toast the cancel text.
        DialogVideoIng waiting = (DialogVideoIng) ask("video", "f", "m");
        as("api_fcmPush.php", "type", "refuse_video_audio_chat", "calluserid", peer, "callnickname", "bob", "friendUserId", me);
        Host.deliverPushes(me, true);
        Host.idle(300);
        assertTrue(waiting.isFinishing());
        assertNull(DialogVideoIng.getInstance());
        assertEquals(waiting.getString(R.string.videocall_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peerAlreadyInACallIsBusy() throws Exception {
        MoreProfileActivity profile = profileOf("f", "m");
        // A running video call between B and a third user makes B busy; the nanoTime suffix gives
        // a room id no other test uses.
        as("api_videoInfo.php", "type", "videostate_v2", "id", peer, "peerid", otherUser("carol", "f"),
                "room_id", "busy" + System.nanoTime(), "kind", "start", "chat_type", "video");
        // Tapping video must then only show the busy toast: no waiting dialog starts and B's push
        // queue stays empty.
        profile.findViewById(R.id.iv_video).performClick();
        Host.waitFor(() -> profile.getString(R.string.videocall_busy).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextOf(DialogVideoIng.class));
        assertTrue(Host.backend.takePushes(peer).isEmpty());
    }

    @Test
    public void cancelledVoiceCallTellsThePeerAndLeavesRoomForTheNextIncomingCall() throws Exception {
        DialogAudioIng waiting = (DialogAudioIng) ask("audio", "f", "m");
        // Closing the waiting dialog must send B a refusal, and push() blocks until it arrives.
        waiting.findViewById(R.id.txt_close).performClick();
        push(peer, "refuse_video_audio_chat");
        Host.idle(300);
        assertNull(DialogAudioIng.getInstance());
        // After the cancel, a voice call from a third user must still reach A's confirm dialog
        // with that caller's nickname.
        as("api_videoInfo.php", "type", "send", "id", otherUser("carl", "m"), "peer_id", me, "kind", "audio");
        Host.deliverPushes(me, true);
        assertEquals("carl", text(launchStarted(DialogAudioConfirm.class), R.id.txt_nic));
    }

    @Test
    public void callerWithoutPointsIsOfferedTheChargeScreen() throws Exception {
        MoreProfileActivity profile = profileOf("m", "f");
        // Both the backend balance and the app's cached balance are zeroed, so the two cannot
        // disagree.
        Host.backend.setPoints(me, 0);
        MainApplication.SetUserPoint("0"); // the balance the app keeps from its last point check
        profile.findViewById(R.id.iv_video).performClick();
        Intent charge = awaitStarted(DialogCharge.class);
        assertEquals(profile.getString(R.string.ask_video_point_charge), charge.getStringExtra("message"));
        // Idling before reading B's queue gives a late push the chance to show up in the empty
        // check.
        Host.idle(300);
        assertTrue(Host.backend.takePushes(peer).isEmpty());
    }

    @Test
    public void unansweredCallClosesTheWaitingDialog() throws Exception {
        DialogVideoIng waiting = (DialogVideoIng) ask("video", "f", "m");
        // After 22 seconds with no answer, the waiting dialog must finish, toast the absent
        // message and leave Common.call_id empty.
        Host.idle(22000);
        assertTrue(waiting.isFinishing());
        assertEquals(waiting.getString(R.string.retry_by_absent), ShadowToast.getTextOfLatestToast());
        assertEquals("", Common.call_id);
    }

    @Test
    public void endingFromBothSidesFinishesAndChargesOnce() throws Exception {
        VideoChatActivity call = callAndConnect("video");
        // After 6 seconds only the first 900 charge has been taken. B then hangs up and A taps End
        // right after, so both end paths run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.waitFor(() -> Host.backend.points(peer) == 10000 - 900);
        bob.hangUp();
        viewWithText(call, "End").performClick();
        Host.waitFor(call::isFinishing);
        Host.idle(1000);
        // Another 31 simulated seconds after the finish would take a further charge if any timer
        // still ran; B must still be down by exactly 900.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        Host.idle(600);
        assertEquals(10000 - 900, Host.backend.points(peer));
        assertEquals(List.of("start", "end"), callReports());
        // Counts the RESPONSE_VIDEO_AUDIO_END broadcasts recorded by Robolectric's application
        // shadow; ending from both sides must send one.
        long ends = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Common.RESPONSE_VIDEO_AUDIO_END.equals(i.getAction())).count();
        assertEquals(1, ends);
    }

    // ---- the shared call path ----

    /** A (female) asks male B for a call from his profile; B joins a room and accepts; both connect. */
    private VideoChatActivity callAndConnect(String mode) throws Exception {
        // Both B's ICE connection and A's timer text must be in place before a test goes on.
        VideoChatActivity call = callAccepted(mode);
        Host.waitFor(() -> bob.connected && connected(call));
        return call;
    }

    /** A asks B, B joins the room and accepts: A's call screen, before it has run its looper. */
    private VideoChatActivity callAccepted(String mode) throws Exception {
        // ask logs A in as a woman and opens a man's profile, so A is the caller on this path.
        ask(mode, "f", "m");
        // B gets 10000 points so the tests can read call charges off his balance.
        Host.backend.setPoints(peer, 10000);
        // Waits for A's request push to B, request_video_chat or request_audio_chat by mode.
        push(peer, "request_" + mode + "_chat");
        // The room is B's id without dashes and dots, followed by the current milliseconds; for
        // example, id "a-b.c" at 42 gives "abc42".
        room = peer.replaceAll("[-.]", "") + System.currentTimeMillis();
        // B joins the room before A is told of the acceptance.
        bob = new Peer("video".equals(mode), room);
        // B's acceptance goes through the backend, which queues a push for A carrying the room as
        // videosockid; delivering it makes A's app start the call screen.
        as("api_videoInfo.php", "type", "receive", "kind", mode, "id", peer, "calluserid", peer, "peerid", me,
                "videosockid", room, "callnickname", "bob", "callkind", "send");
        Host.deliverPushes(me, true);
        return launchStarted(VideoChatActivity.class);
    }

    /** Logs A in, opens B's profile and taps the call button; returns A's waiting dialog. */
    private Activity ask(String mode, String mySex, String peerSex) {
        MoreProfileActivity profile = profileOf(mySex, peerSex);
        // The button tapped and the waiting dialog expected both follow the mode: video or
        // otherwise audio.
        profile.findViewById("video".equals(mode) ? R.id.iv_video : R.id.iv_audio).performClick();
        Class<? extends Activity> waiting = "video".equals(mode) ? DialogVideoIng.class : DialogAudioIng.class;
        return launchStarted(waiting);
    }

    /**
     * Logs in a new user, waits until the app holds a non-empty video price, registers B and opens
     * his profile with the extras that screen reads. If chatOpen is set, a chat with B is launched
     * first.
     */
    private MoreProfileActivity profileOf(String mySex, String peerSex) {
        loginAsNewUser("anna", mySex);
        Host.waitFor(() -> MainApplication.getVideoPrice() != null && !MainApplication.getVideoPrice().isEmpty());
        me = MainApplication.GetUserID();
        peer = otherUser("bob", peerSex);
        if (chatOpen) Host.launch(ChatContentsViewActivity.class, new Intent().putExtra("calluserid", peer));
        Intent intent = new Intent().putExtra("peer_id", peer).putExtra("nickname", "bob").putExtra("sex", peerSex)
                .putExtra("age", "25").putExtra("profile_img_url", "").putExtra("confirm", "1");
        MoreProfileActivity profile = Host.launch(MoreProfileActivity.class, intent);
        Host.idle(300);
        return profile;
    }

    /**
     * The call screen counts as connected once its timer text has the " : " separator, as in "01 :
     * 00".
     */
    private static boolean connected(VideoChatActivity call) {
        return text(call, R.id.tv_chat_time).contains(" : ");
    }

    /**
     * Lists the kinds of the call records for this test's room, in the order the backend returns
     * them; the tests expect start, then end.
     */
    private List<String> callReports() {
        List<String> kinds = new ArrayList<>();
        for (Map<String, String> r : Host.backend.records("call")) if (room.equals(r.get("room_id"))) kinds.add(r.get("kind"));
        return kinds;
    }

    /** Waits for a push of the type the backend queued for the user (other pushes are dropped). */
    static Map<String, String> push(String user, String type) {
        // Each poll takes B's whole queue, so pushes of other types are lost; if several match,
        // only the first is returned.
        List<Map<String, String>> got = new ArrayList<>();
        Host.waitFor(() -> {
            for (Map<String, String> p : Host.backend.takePushes(user)) if (type.equals(p.get("type"))) got.add(p);
            return !got.isEmpty();
        });
        return got.get(0);
    }

    /** What B's app would post to the backend (a plain form; the backend also takes it unencrypted). */
    static JSONObject as(String api, String... kv) throws Exception {
        // Every form carries the app id first, and kv alternates keys and values. An odd trailing
        // key is skipped, so {"type","send","id"} adds only type=send.
        FormBody.Builder form = new FormBody.Builder().add("appid", Common.APPID);
        for (int i = 0; i + 1 < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request request = new Request.Builder().url(HttpService.BASE_URL + api).post(form.build()).build();
        // The whole response body is parsed as one JSON object, so a body that isn't a JSON object
        // makes the constructor throw.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    static Intent nextOf(Class<?> cls) {
        // Consumes started intents until one of the class appears; the others are gone afterwards,
        // and null means none matched.
        for (Intent i; (i = Host.nextStarted()) != null; ) if (cls.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /** Waits for what the backend logged under the kind with key = value. */
    private static Map<String, String> recorded(String kind, String key, String value) {
        // Polls until a matching record exists, then returns the first match from a fresh read.
        Host.waitFor(() -> !recordsOf(kind, key, value).isEmpty());
        return recordsOf(kind, key, value).get(0);
    }

    /** B's call screen, reduced to the project's signalling and peer connection classes. */
    private static class Peer implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
        /**
         * pc comes from PeerConnectionClient.getInstance(), and rtc's signalling runs on its own
         * LooperExecutor with B's callbacks.
         */
        final PeerConnectionClient pc = PeerConnectionClient.getInstance();
        final AppRTCClient rtc = new WebSocketRTCClient(this, new LooperExecutor());
        /**
         * Callbacks come from other threads, hence volatile. params stays null until
         * onConnectedToRoom, and the description callbacks read it, so they rely on the room
         * having been joined first.
         */
        volatile AppRTCClient.SignalingParameters params;
        volatile boolean connected, closed, hungUp;

        /**
         * The factory is set up before the room is joined, so it is in place when
         * onConnectedToRoom creates the peer connection; the video flag is passed through from the
         * call mode.
         */
        Peer(boolean video, String room) {
            pc.createPeerConnectionFactory(null, new PeerConnectionClient.PeerConnectionParameters(video, false, false,
                    0, 0, 0, 1700, "VP8", true, false, 32, "OPUS", false, false, false), this);
            rtc.connectToRoom(new AppRTCClient.RoomConnectionParameters(Host.rooms.url(), room, false));
        }

        /**
         * The hungUp flag, checked under the lock, lets a test and hangUpLeftovers both call this
         * while the room is left and the connection closed only once.
         */
        synchronized void hangUp() {
            if (!hungUp) {
                hungUp = true;
                rtc.disconnectFromRoom();
                pc.close();
            }
        }

        /**
         * As initiator, B sends an offer and returns before adding any candidates. Otherwise B
         * answers an offer already stored with the room, then adds the ICE candidates that came
         * with the join.
         */
        @Override public void onConnectedToRoom(AppRTCClient.SignalingParameters p) {
            params = p;
            pc.createPeerConnection(EglBase.create().getEglBaseContext(), null, null, p);
            if (p.initiator) {
                pc.createOffer();
                return;
            }
            if (p.offerSdp != null) {
                pc.setRemoteDescription(p.offerSdp);
                pc.createAnswer();
            }
            for (IceCandidate c : p.iceCandidates) pc.addRemoteIceCandidate(c);
        }

        /**
         * B answers a later remote description only when it did not initiate; as initiator, the
         * description is A's answer and is just set.
         */
        @Override public void onRemoteDescription(SessionDescription sdp) {
            pc.setRemoteDescription(sdp);
            if (!params.initiator) pc.createAnswer();
        }

        @Override public void onRemoteIceCandidate(IceCandidate candidate) { pc.addRemoteIceCandidate(candidate); }
        /**
         * The first test reads this flag to see that A's End reached B.
         */
        @Override public void onChannelClose() { closed = true; }
        @Override public void onChannelError(String description) { System.err.println("B channel error: " + description); }
        /**
         * Sends the SDP as an offer or as an answer, by B's role in the room.
         */
        @Override public void onLocalDescription(SessionDescription sdp) {
            if (params.initiator) rtc.sendOfferSdp(sdp); else rtc.sendAnswerSdp(sdp);
        }
        @Override public void onIceCandidate(IceCandidate candidate) { rtc.sendLocalIceCandidate(candidate); }
        /**
         * callAndConnect and the incoming-call test wait on this flag.
         */
        @Override public void onIceConnected() { connected = true; }
        @Override public void onIceDisconnected() { }
        @Override public void onPeerConnectionClosed() { }
        @Override public void onPeerConnectionStatsReady(StatsReport[] reports) { }
        @Override public void onPeerConnectionError(String description) { System.err.println("B peer error: " + description); }
    }
}
