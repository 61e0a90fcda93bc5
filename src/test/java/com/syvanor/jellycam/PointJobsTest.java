/*
 * Robolectric tests for the point features: buying points through billing, the point history,
 * cash-back requests, notices and popup notices, the help desk, and the call reward a woman is
 * shown. Each test logs in through login(), which collects the two popup intents the main screen
 * starts into the shared popups list. popup() later looks those intents up by class. Expected
 * balances are checked against the stub backend. Reflection reaches two private fields: Backend's
 * "set" settings object, which withSettings changes and restores, and PointActivity's
 * billingClient, through which fake purchases are delivered.
 */
package com.syvanor.jellycam;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.more.HelpDeskWriteActivity;
import com.syvanor.jellycam.activity.more.NoticeActivity;
import com.syvanor.jellycam.activity.point.ExchangeActivity;
import com.syvanor.jellycam.activity.point.ExchangeReqContentActivity;
import com.syvanor.jellycam.activity.point.ExchangeRequestActivity;
import com.syvanor.jellycam.activity.point.PointActivity;
import com.syvanor.jellycam.activity.point.PointHistoryActivity;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.dialog.DialogLoginIntro;
import com.syvanor.jellycam.dialog.DialogNotice;
import com.syvanor.jellycam.dialog.DialogNotice2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stub.backend.Backend;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 (buying points), 16 (point history), 17 (cash-back), 19 (notices), 20 (help desk) and their rules. */
public class PointJobsTest extends AppTest {

    /** What the main screen asked to start after login: the popup notices. */
    private final List<Intent> popups = new ArrayList<>();

    /**
     * Clears notice state held in MainApplication before each test, so the popups expected after
     * login do not depend on an earlier test in the same process.
     */
    @Before
    public void freshProcess() {
        MainApplication.clearNotice();
    }

    @Test
    public void buyingPointsAddsThePackageOnlyForAPaidPurchaseAndOnlyOnce() throws Exception {
        MainActivity main = login("buyer", "m");
        String me = MainApplication.GetUserID();
        main.findViewById(R.id.tv_point).performClick();
        PointActivity point = (PointActivity) Host.launchNextStarted();
        // Waits for both the package label and the current balance, so the page has loaded its
        // products and points before it is clicked.
        Host.waitFor(() -> "3,300P".equals(text(point, R.id.tv_Point_2)) && "1,000P".equals(text(point, R.id.tv_Point)));
        assertEquals("$3", text(point, R.id.tv_Price_2));
        point.findViewById(R.id.ll_Item2).performClick();
        Host.idle(300);
        // Clicking a package in the test billing setup ends as a cancel, so no points are added
        // and the balance stays at the 1000 given on login.
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, Host.backend.points(me));

        // Builds a purchase from its JSON with a random order id and token. A purchaseState of 0
        // is read by the billing library as purchased.
        Purchase paid = new Purchase("{\"orderId\":\"GPA." + UUID.randomUUID() + "\",\"productId\":\"point_3000\","
                + "\"purchaseToken\":\"" + UUID.randomUUID() + "\",\"purchaseState\":0}", "signature");
        billingClient(point).deliverPurchaseForTest(paid);
        // The point_3000 package shows 3,300P, so 1000 + 3300 = 4300 appears on screen and in the
        // backend.
        Host.waitFor(() -> "4,300P".equals(text(point, R.id.tv_Point)));
        assertEquals(4300, Host.backend.points(me));
        assertEquals(1, recordsOf("purchase", "id", me).size());

        // The same order id is delivered a second time; the balance and the single purchase record
        // must not change.
        billingClient(point).deliverPurchaseForTest(paid);   // the same order again
        Host.idle(800);
        assertEquals(4300, Host.backend.points(me));
        assertEquals(1, recordsOf("purchase", "id", me).size());
    }

    @Test
    public void pointHistoryListsPaidActionsNewestFirstAndLoadsTheNextPageOnScroll() {
        MainActivity main = login("giver", "f");
        String me = MainApplication.GetUserID();
        String peer = otherUser("takerm", "m");
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 21; i++)
            new HttpService(main, "").pointProc("gift", "", me, peer, "10", (ok, reply) -> done.incrementAndGet());
        Host.waitFor(() -> done.get() == 21);

        main.findViewById(R.id.tv_point).performClick();
        PointHistoryActivity history = (PointHistoryActivity) Host.launchNextStarted();
        ListView list = history.findViewById(R.id.lv_List);
        // 21 gifts of 10 points leave 1000 - 210 = 790, and the first page holds 20 rows.
        Host.waitFor(() -> list.getAdapter().getCount() == 20 && "790".equals(text(history, R.id.tv_Point)));
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("takerm" + history.getString(R.string.send_point_persent), text(newest, R.id.tv_Title));
        assertEquals("-10 Point", text(newest, R.id.tv_Point));

        // Scrolling to row 19 loads the next page and brings the count to 22: the 21 gifts plus
        // the login bonus, which sorts last as the oldest entry.
        list.setSelection(19);
        Host.waitFor(() -> list.getAdapter().getCount() == 22);
        View oldest = list.getAdapter().getView(21, null, list);
        assertEquals(history.getString(R.string.login_point), text(oldest, R.id.tv_Title));
        assertEquals("+1,000 Point", text(oldest, R.id.tv_Point));
    }

    @Test
    public void cashBackRequestFromTheMainScreenIsRefusedBelowTheMinimumThenReachesTheBackendAndTheRequestList() {
        MainActivity main = login("earner", "f");
        String me = MainApplication.GetUserID();
        // Gives the user 20,000 points so an amount above the minimum can be requested.
        Host.backend.setPoints(me, 20000);
        main.findViewById(R.id.btn_exchange).performClick();
        DialogLoginIntro intro = (DialogLoginIntro) Host.launchNextStarted();
        intro.findViewById(R.id.btn_refund).performClick();
        ExchangeActivity exchange = (ExchangeActivity) Host.launchNextStarted();
        Host.waitFor(() -> text(exchange, R.id.tv_content).contains("10% of your earned points"));
        exchange.findViewById(R.id.rly_agree).performClick();
        exchange.findViewById(R.id.tv_confirm).performClick();
        ExchangeRequestActivity request = (ExchangeRequestActivity) Host.launchNextStarted();
        Host.waitFor(() -> text(request, R.id.tv_user_point).startsWith("20,000"));

        request.findViewById(R.id.btn_bank_name).performClick();
        Dialog banks = ShadowDialog.getLatestDialog();
        // Idling lets the grid lay out its children, so getChildAt(2) returns the third bank's
        // view.
        Host.idle(100);
        ((GridView) banks.findViewById(R.id.gv_bank_name)).getChildAt(2).performClick();
        // Picking a bank closes the dialog and writes that bank's name into et_bank.
        assertFalse(banks.isShowing());
        assertEquals("Union Bank", text(request, R.id.et_bank));

        ((EditText) request.findViewById(R.id.et_email)).setText("earner@example.com");
        ((EditText) request.findViewById(R.id.et_phone_num)).setText("01012345678");
        EditText amount = request.findViewById(R.id.et_cash_unit);
        // 5000 is refused with small_req_money and an empty amount with select_request_money.
        // 12000 is accepted, shows "12$", and leaves 20000 - 12000 = 8000 points.
        amount.setText("5000");
        request.findViewById(R.id.btn_request).performClick();
        assertEquals(request.getString(R.string.small_req_money), ShadowToast.getTextOfLatestToast());
        amount.setText("");
        request.findViewById(R.id.btn_request).performClick();
        assertEquals(request.getString(R.string.select_request_money), ShadowToast.getTextOfLatestToast());
        amount.setText("12000");
        assertEquals("12$", text(request, R.id.tv_real_money));
        request.findViewById(R.id.btn_request).performClick();
        Host.waitFor(request::isFinishing);
        // Success is shown by starting another activity whose "text" extra carries
        // req_money_success.
        assertEquals(request.getString(R.string.req_money_success), Host.nextStarted().getStringExtra("text"));
        assertEquals(8000, Host.backend.points(me));

        // The earlier exchange screen is still in use here; its request list shows the bank and
        // email together, the amount with digit grouping, and the req_wait status.
        exchange.findViewById(R.id.tv_req_content).performClick();
        ExchangeReqContentActivity requests = (ExchangeReqContentActivity) Host.launchNextStarted();
        ListView rows = requests.findViewById(R.id.lsv_content);
        Host.waitFor(() -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Union Bank earner@example.com", text(row, R.id.tv_req_account));
        assertEquals("12,000", text(row, R.id.tv_req_money));
        assertEquals(requests.getString(R.string.req_wait), text(row, R.id.tv_status));
    }

    @Test
    public void noticesAreListedForTheUsersSexAndPopupNoticesFollowLogin() {
        MainActivity main = login("reader", "m");
        // Each popup is launched from the intent the main screen asked for, found by class through
        // popup().
        DialogNotice2 text = Host.launch(DialogNotice2.class, popup(DialogNotice2.class));
        assertEquals("Charge today and get a 20% bonus.", text(text, R.id.tv_content));
        DialogNotice image = Host.launch(DialogNotice.class, popup(DialogNotice.class));
        // The image notice hides its loading spinner once the image has loaded.
        Host.waitFor(() -> image.findViewById(R.id.pb_loading).getVisibility() == View.GONE);

        main.findViewById(R.id.btn_notice).performClick();
        NoticeActivity notices = (NoticeActivity) Host.launchNextStarted();
        ListView list = notices.findViewById(R.id.lv_List);
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
        View rules = list.getAdapter().getView(1, null, list);
        assertEquals("Point rules", text(rules, R.id.tv_Title));
        rules.findViewById(R.id.lly_title).performClick();
        // The row view is bound again with itself as convertView, so the expanded state from the
        // title click is picked up.
        rules = list.getAdapter().getView(1, rules, list);
        assertEquals(View.VISIBLE, rules.findViewById(R.id.lly_content).getVisibility());
        assertTrue(text(rules, R.id.tv_content).startsWith("Video calls cost 900 points"));
        // Clears the queue of started activities, so the next started activity read is the one the
        // link click opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_content).performClick(); // ":] ... [link]"
        assertEquals("https://example.com/rules", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void popupNoticesSilencedWithDontShowAgainStayAwayOnTheNextMainScreen() {
        login("quiet", "f");
        DialogNotice2 text = Host.launch(DialogNotice2.class, popup(DialogNotice2.class));
        assertEquals("Answer calls today for double rank points.", text(text, R.id.tv_content));
        // Both popups are closed through their "don't show again" buttons.
        text.findViewById(R.id.tv_DontShow).performClick();
        DialogNotice image = Host.launch(DialogNotice.class, popup(DialogNotice.class));
        image.findViewById(R.id.tv_DontShow).performClick();
        assertTrue(text.isFinishing() && image.isFinishing());
        Host.idle(800);
        assertNull(Host.nextStarted());   // no further popup after the opt-out

        // A second main screen stands in for the next visit; after 1.5 s nothing may be started,
        // so both opt-outs were remembered.
        Host.launch(MainActivity.class, new Intent());
        Host.idle(1500);
        assertNull(Host.nextStarted());
    }

    @Test
    public void helpDeskRefusesAnEmptyQuestionAndSendsAFilledOneToTheBackend() {
        MainActivity main = login("asker", "m");
        String me = MainApplication.GetUserID();
        main.findViewById(R.id.btn_helpdesk).performClick();
        HelpDeskWriteActivity help = (HelpDeskWriteActivity) Host.launchNextStarted();
        help.onClickWrite(null);   // the Send button's android:onClick
        // An empty question is refused by starting an alert activity whose "text" extra is
        // helpdesk_input_content.
        Intent alert = Host.nextStarted();
        assertEquals(help.getString(R.string.helpdesk_input_content), alert.getStringExtra("text"));

        ((EditText) help.findViewById(R.id.editArticle)).setText("My points did not arrive.");
        ((EditText) help.findViewById(R.id.edit_email)).setText("asker@example.com");
        help.onClickWrite(null);
        Host.waitFor(help::isFinishing);
        assertEquals(help.getString(R.string.helpdesk_send_success), ShadowToast.getTextOfLatestToast());
        // Exactly one help desk record for this user must exist, holding the question text and
        // email typed above.
        List<Map<String, String>> mails = recordsOf("helpdesk", "id", me);
        assertEquals(1, mails.size());
        assertEquals("My points did not arrive.", mails.get(0).get("content"));
        assertEquals("asker@example.com", mails.get(0).get("email"));
    }

    @Test
    public void callRewardOfferedToAWomanIsTheBackendsPriceTimesItsPercent() throws Exception {
        // With reward_video set to 50, the offer shows the video price times that percent. The
        // notice says video costs 900 points, so 900 * 50 / 100 = 450.
        withSettings(() -> {
            login("hostess", "f");
            ChatContentsViewActivity chat = openChat(otherUser("caller", "m"), "caller");
            chat.findViewById(R.id.tv_QuickVideo).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            assertEquals(chat.getString(R.string.request_videochat_msg3, "450"), ((TextView) confirm.findViewById(R.id.text_content)).getText().toString());
        }, "reward_video", 50);
    }

    // ---- helpers ----

    /** Logs in and takes the two popup notices the main screen asks for. */
    private MainActivity login(String nickname, String sex) {
        MainActivity main = loginAsNewUser(nickname, sex);
        // Polls nextStarted and keeps every non-null intent until two have arrived. The two
        // expected popups are kept in this test instance's list for popup().
        Host.waitFor(() -> {
            Intent next = Host.nextStarted();
            if (next != null)
                popups.add(next);
            return popups.size() == 2;
        });
        return main;
    }

    private Intent popup(Class<?> type) {
        // Matches on the component's class name and fails the test if the main screen never asked
        // for that popup.
        for (Intent i : popups)
            if (i.getComponent().getClassName().equals(type.getName()))
                return i;
        throw new AssertionError("no popup " + type.getSimpleName());
    }

    /** Runs the body with some of the backend's settings changed, then puts them back. */
    private static void withSettings(Runnable body, Object... keyValues) throws Exception {
        // Reads the stub backend's private "set" settings through reflection; keyValues alternates
        // key, value, key, value.
        Field f = Backend.class.getDeclaredField("set");
        f.setAccessible(true);
        JSONObject settings = (JSONObject) f.get(Host.backend);
        JSONObject saved = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Each old value is saved before it is replaced. org.json's get throws when a key is
            // missing, so every key must already exist in the settings.
            saved.put((String) keyValues[i], settings.get((String) keyValues[i]));
            settings.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The saved values are put back in finally, so a failed assertion in the body cannot leave
        // changed prices for later tests.
        try {
            body.run();
        } finally {
            for (java.util.Iterator<String> k = saved.keys(); k.hasNext(); ) {
                String key = k.next();
                settings.put(key, saved.get(key));
            }
        }
    }

    private static BillingClient billingClient(PointActivity point) throws Exception {
        // Reads the activity's private billingClient so a test can push purchases into it with
        // deliverPurchaseForTest.
        Field f = PointActivity.class.getDeclaredField("billingClient");
        f.setAccessible(true);
        return (BillingClient) f.get(point);
    }
}
