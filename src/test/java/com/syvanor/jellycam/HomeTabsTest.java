/*
 * Checks the main screen's tabs and favourites drawer by driving the real activity and reading its
 * views and adapters. Each test logs in a new user with loginAsNewUser, may register other users
 * first with otherUser so they appear in the lists, and then waits on view state with Host.waitFor
 * or Host.idle. Backend effects are read from Host.backend. serverDown and a silent local socket
 * make requests fail or hang, and drawUntil draws frames so drawer animations advance. The list
 * helpers build rows through the adapter instead of reading on-screen children, so they see every
 * position.
 */
package com.syvanor.jellycam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.syvanor.jellycam.activity.home.ChatRoomListItem;
import com.syvanor.jellycam.activity.home.CommunityListItem;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.home.RankingListAdapter;
import com.syvanor.jellycam.activity.home.RankingListItem;
import com.syvanor.jellycam.activity.user.LoginActivity;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.dialog.DialogCharge;
import com.syvanor.jellycam.dialog.DialogSendTalk;
import com.syvanor.jellycam.dialog.DialogVideoProfile;
import com.syvanor.jellycam.dialog.DialogWriteTalk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stub.host.Host;

import static com.syvanor.jellycam.CallJobsTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's four tabs (live, community, ranking, chat rooms) and the favourites drawer. */
public class HomeTabsTest extends AppTest {

    /**
     * The two arrays run in parallel: TABS[i] is the tab button for fragment container
     * FRAGMENTS[i], in the order live, community, ranking, chat rooms.
     */
    private static final int[] TABS = {R.id.tab_live, R.id.tab_talk, R.id.tab_ranking, R.id.tab_chat};
    private static final int[] FRAGMENTS = {R.id.fragment_live, R.id.fragment_talk, R.id.fragment_ranking, R.id.fragment_chatroom};

    @Test
    public void tabClickShowsOnlyThatTabsFragment() {
        MainActivity main = loginAsNewUser("tabber", "m");
        // Visiting tabs in the order 2, 1, 3, 0 makes each click leave a different tab. After each
        // click, only the clicked tab's fragment may be visible and only its tab view selected.
        for (int t : new int[]{2, 1, 3, 0}) {
            main.findViewById(TABS[t]).performClick();
            Host.idle(100);
            for (int i = 0; i < TABS.length; i++) {
                assertEquals("tab " + t + ", fragment " + i, i == t, fragment(main, FRAGMENTS[i]).isVisible());
                assertEquals("tab " + t + ", tab view " + i, i == t, main.findViewById(TABS[i]).isSelected());
            }
        }
    }

    @Test
    public void liveListShowsUsersOfTheChosenSexAndOpensTheProfilePopup() throws Exception {
        // Random suffixes keep these names apart from every other name in the list.
        String her = "Liv" + tag(), him = "Leo" + tag();
        otherUser(him, "m");
        String herId = otherUser(her, "f");
        MainActivity main = loginAsNewUser("viewer", "m");
        View live = fragment(main, R.id.fragment_live).getView();
        ListView list = live.findViewById(R.id.live_list);
        // A male viewer's list starts out showing women: the woman just registered comes first,
        // and the new man is absent.
        assertEquals(her, liveNames(list).get(0));
        assertFalse(liveNames(list).contains(him));
        live.findViewById(R.id.tv_male).performClick();
        Host.waitFor(() -> liveNames(list).contains(him) && !liveNames(list).contains(her));
        live.findViewById(R.id.tv_female).performClick();
        Host.waitFor(() -> liveNames(list).indexOf(her) == 0);
        // Tapping the first slot of the first row must open the profile popup for that user, with
        // her id and nickname.
        list.getChildAt(0).findViewById(R.id.ll_Item_Under_1).performClick();
        Activity popup = launchStarted(DialogVideoProfile.class);
        assertEquals(herId, popup.getIntent().getStringExtra("peer_id"));
        assertEquals(her, text(popup.getWindow().getDecorView(), R.id.text_nickname));
        popup.findViewById(R.id.ID_RL_PRO_CLOSE).performClick();
        assertTrue(popup.isFinishing());

        RecyclerView strip = live.findViewById(R.id.rv_recon);
        // The strip has items at first. Once the server is unreachable, its reload fails, and
        // after a scroll it must show no child.
        assertTrue(strip.getChildCount() > 0);
        serverDown();
        live.findViewById(R.id.tv_male).performClick(); // the strip's reload cannot connect
        Host.idle(500);
        strip.scrollBy(2000, 0);
        Host.idle(300);
        assertEquals(0, strip.getChildCount());
    }

    @Test
    public void liveListAsksForTheNextPageAtItsEndAndNoMoreAfterTheLast() {
        List<String> mine = new ArrayList<>();
        // Sixteen new women are more than the 15 names one page holds.
        for (int i = 0; i < 16; i++) {
            mine.add("Pag" + tag());
            otherUser(mine.get(i), "f");
        }
        MainActivity main = loginAsNewUser("pager", "m");
        ListView list = fragment(main, R.id.fragment_live).getView().findViewById(R.id.live_list);
        assertEquals(15, liveNames(list).size()); // one page: the backend's page_live
        // Eight scrolls to the end must bring each of the sixteen in exactly once, so no page is
        // skipped or loaded twice; two further scrolls must change nothing.
        for (int i = 0; i < 8; i++) {
            scrollToEnd(list);
        }
        List<String> all = liveNames(list);
        for (String name : mine) {
            assertEquals(name, 1, Collections.frequency(all, name));
        }
        scrollToEnd(list); // past the last page nothing more comes in
        scrollToEnd(list);
        assertEquals(all, liveNames(list));
    }

    @Test
    public void communityPostIsWrittenAndDeletedAndAPaidMessageReachesAPoster() throws Exception {
        MainActivity main = loginAsNewUser("poster", "m");
        String me = MainApplication.GetUserID();
        main.findViewById(R.id.tab_talk).performClick();
        View talk = fragment(main, R.id.fragment_talk).getView();
        ListView posts = talk.findViewById(R.id.community_list);
        Host.waitFor(() -> posts.getChildCount() > 0);
        View shown = posts.getChildAt(0);
        // other is whichever of the first two positions isn't the known poster's. Its photo is
        // evicted from Picasso's cache so that it loads late.
        int hana = postBy(posts, "Hana");
        int other = hana == 0 ? 1 : 0;
        Picasso.get().invalidate(((CommunityListItem) posts.getAdapter().getItem(other)).getProfileImgUrl());
        posts.getAdapter().getView(other, shown, posts); // its author's photo starts loading
        posts.getAdapter().getView(hana, shown, posts); // the row is reused for a post whose photo is unconfirmed
        Host.idle(1500);
        // After loading settles, the reused row must show the default woman drawable, not the
        // other author's photo arriving late.
        assertEquals(R.drawable.default_woman, shadowOf(((ImageView) shown.findViewById(R.id.iv_profile)).getDrawable()).getCreatedFromResId());

        // Nine authors with five posts each add 45 posts.
        for (int u = 0; u < 9; u++) { // three pages of posts
            String id = otherUser("Bulk" + u, "f");
            for (int k = 0; k < 5; k++) as("api_talkInfo.php", "type", "write", "id", id, "content", "Post " + u + "-" + k);
        }
        talk.findViewById(R.id.rly_write).performClick();
        Activity write = launchStarted(DialogWriteTalk.class);
        String text = "Hello from " + tag();
        ((EditText) write.findViewById(R.id.editArticle)).setText(text);
        write.findViewById(R.id.tv_Send).performClick();
        // The new post must appear at the top.
        Host.waitFor(() -> text.equals(text(row(posts, 0), R.id.community_title)));
        // Two scrolls to the end load further pages, taking the list past 40 rows.
        scrollToEnd(posts);
        scrollToEnd(posts);
        assertTrue(posts.getAdapter().getCount() > 40);
        row(posts, 0).findViewById(R.id.btn_delete).performClick();
        confirm();
        Host.waitFor(() -> !text.equals(text(row(posts, 0), R.id.community_title)));
        assertEquals("Post 8-4", text(row(posts, 0), R.id.community_title)); // the list starts again at page one
        // A count of 20 after the delete shows that only the first page came back.
        assertEquals(20, posts.getAdapter().getCount());
        // Messaging the first post by another woman opens the send dialog; sending costs 100
        // points, seen both at the backend and in the app's cached balance.
        row(posts, firstPostBy(posts, "f")).findViewById(R.id.btn_chat).performClick();
        Activity send = launchStarted(DialogSendTalk.class);
        ((EditText) send.findViewById(R.id.et_Msg)).setText("Hi there");
        send.findViewById(R.id.tv_Send).performClick();
        Host.waitFor(send::isFinishing);
        assertEquals(1000 - 100, Host.backend.points(me));
        assertEquals("900", MainApplication.GetUserPoint());
    }

    @Test
    public void paidMessageWithTooFewPointsOpensTheChargeDialog() {
        MainActivity main = loginAsNewUser("broke", "m");
        Host.backend.setPoints(MainApplication.GetUserID(), 0);
        Host.launch(LoginActivity.class, new Intent()); // the app starts again and logs in with 0 points
        // The relaunch makes the app's cached balance 0, and that is the balance the chat button
        // checks.
        Host.waitFor(() -> "0".equals(MainApplication.GetUserPoint()));
        main.findViewById(R.id.tab_talk).performClick();
        ListView posts = fragment(main, R.id.fragment_talk).getView().findViewById(R.id.community_list);
        row(posts, firstPostBy(posts, "f")).findViewById(R.id.btn_chat).performClick();
        // Either dialog ends the wait, so the next assertion tells which one opened; the backend
        // balance must stay untouched.
        Intent next = awaitStarted(DialogCharge.class, DialogSendTalk.class);
        assertEquals(DialogCharge.class.getName(), next.getComponent().getClassName());
        assertEquals(0, Host.backend.points(MainApplication.GetUserID()));
    }

    @Test
    public void rankingShowsDailyAndWeeklyBySexTheRealTimeStripAndTheRewards() throws Exception {
        MainActivity main = loginAsNewUser("ranker", "m");
        RecyclerView strip = fragment(main, R.id.fragment_live).getView().findViewById(R.id.rv_recon);
        main.findViewById(R.id.tab_ranking).performClick();
        View tab = fragment(main, R.id.fragment_ranking).getView();
        RankingListAdapter ranking = (RankingListAdapter) ((RecyclerView) tab.findViewById(R.id.rv_rank)).getAdapter();
        // The wait also needs the top entry's text view, which the tab shows apart from the list
        // rows.
        Host.waitFor(() -> !ranking.mItems.isEmpty() && tab.findViewById(R.id.tv_nickName_1) != null);
        List<RankingListItem> today = new ArrayList<>(ranking.mItems);
        assertTrue(nicknames(today).containsAll(List.of("Yui", "Mina", "Emily", "Maria", "Linh")));
        // Today's list holds only women, in non-increasing point order. Its top entry also heads
        // the tab's top text and the live tab's strip.
        for (int i = 0; i < today.size(); i++) {
            assertEquals("f", today.get(i).getSex());
            assertTrue(i == 0 || Long.parseLong(today.get(i - 1).getPoint()) >= Long.parseLong(today.get(i).getPoint()));
        }
        assertEquals(today.get(0).getNickName(), text(tab, R.id.tv_nickName_1));
        assertEquals(today.get(0).getNickName(), text(strip.getChildAt(0), R.id.tv_nickname));
        RecyclerView rows = tab.findViewById(R.id.rv_rank);
        rows.scrollToPosition(1);
        Host.idle(300);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(1);
        int hana = nicknames(today).indexOf("Hana");
        // other is index 3 or 4, whichever isn't the known user's. Adapter positions passed to
        // bindViewHolder are two less than the index in today; for example, index 5 binds position
        // 3.
        int other = hana == 3 ? 4 : 3;
        Picasso.get().invalidate(today.get(other).getProfileImgUrl());
        ranking.bindViewHolder(row, other - 2); // another user's photo starts loading
        ranking.bindViewHolder(row, hana - 2); // the row is reused for Hana, whose photo is unconfirmed
        Host.idle(1500);
        // The reused row must end with the default woman drawable, not the other user's late
        // photo.
        assertEquals(R.drawable.default_woman, shadowOf(((ImageView) row.itemView.findViewById(R.id.community_image)).getDrawable()).getCreatedFromResId());
        tab.findViewById(R.id.tv_last_week).performClick();
        // Last week's list must be empty, with the first top entry hidden. This week must contain
        // everyone from today, and the male filter must drop the women.
        Host.waitFor(() -> ranking.mItems.isEmpty() && tab.findViewById(R.id.lly_info_1).getVisibility() == View.INVISIBLE);
        tab.findViewById(R.id.tv_this_week).performClick();
        Host.waitFor(() -> nicknames(ranking.mItems).containsAll(nicknames(today)));
        tab.findViewById(R.id.tv_male).performClick();
        Host.waitFor(() -> !nicknames(ranking.mItems).contains("Yui"));
        for (RankingListItem item : ranking.mItems) assertEquals("m", item.getSex());
        tab.findViewById(R.id.iv_banner).performClick();
        // The rewards dialog opened by the banner must show the weekly and daily first-place
        // amounts.
        Dialog rewards = ShadowDialog.getLatestDialog();
        assertEquals("30,000", text(rewards.getWindow().getDecorView(), R.id.tv_week_one));
        assertEquals("10,000", text(rewards.getWindow().getDecorView(), R.id.tv_daily_one));
        rewards.dismiss();

        try (ServerSocket silent = new ServerSocket(0)) { // a ranking request that has no answer yet
            HttpService.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/apiv1/";
            tab.findViewById(R.id.tv_female).performClick();
            main.finish(); // the user leaves the screen
            Host.idle(300);
        } // then the request fails
        Host.idle(1000);
        // The activity must end up destroyed, with the late failure raising nothing in the test.
        assertTrue(main.isDestroyed());
    }

    @Test
    public void chatRoomsListFilterReadAllLeaveOneAndDeleteAll() {
        // Both women message the user, and only the first becomes a friend. The "all" filter then
        // shows two rooms, the last sender first, each with an unread badge, while the friend
        // filter shows only the friend.
        String ann = otherUser("Ann", "f"), bea = otherUser("Bea", "f");
        MainActivity main = loginAsNewUser("roomer", "m");
        String me = MainApplication.GetUserID();
        HttpService http = new HttpService(main, "");
        await(l -> http.sendMsg(ann, me, "hello from Ann", l));
        await(l -> http.sendMsg(bea, me, "hello from Bea", l));
        await(l -> http.addFriend(me, ann, l));
        main.findViewById(R.id.tab_chat).performClick();
        ListView rooms = main.findViewById(R.id.chatroom_list);
        main.findViewById(R.id.tv_all).performClick();
        Host.waitFor(() -> rooms.getAdapter().getCount() == 2);
        assertEquals(bea, room(rooms, 0).getPeerId());
        assertEquals(2, unreadBadges(rooms));
        main.findViewById(R.id.tv_friend).performClick();
        Host.waitFor(() -> rooms.getAdapter().getCount() == 1 && ann.equals(room(rooms, 0).getPeerId()));
        main.findViewById(R.id.tv_all).performClick();
        Host.waitFor(() -> rooms.getAdapter().getCount() == 2);
        // Read-all clears every badge. A long press on the top room, once confirmed, leaves only
        // the friend's room; delete-all then empties the list and shows the empty notice.
        main.findViewById(R.id.rly_all_read).performClick();
        confirm();
        Host.waitFor(() -> unreadBadges(rooms) == 0);
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, row(rooms, 0), 0, 0);
        confirm();
        Host.waitFor(() -> rooms.getAdapter().getCount() == 1 && ann.equals(room(rooms, 0).getPeerId()));
        main.findViewById(R.id.rly_all_delete).performClick();
        confirm();
        Host.waitFor(() -> rooms.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_chat_room).getVisibility());
    }

    @Test
    public void likedUserIsListedInTheFavouritesDrawerAndCanBeDeleted() {
        String fav = "Fav" + tag(), fav2 = "Fav" + tag();
        String fav2Id = otherUser(fav2, "m");
        otherUser(fav, "f");
        MainActivity main = loginAsNewUser("liker", "m");
        ListView live = fragment(main, R.id.fragment_live).getView().findViewById(R.id.live_list);
        assertEquals(fav, liveNames(live).get(0));
        // Liking the first live user from her popup must raise its like count to 1. The second
        // user is liked through the app's client, so the drawer lists two favourites.
        live.getChildAt(0).findViewById(R.id.iv_Item_Profile_1).performClick();
        Activity popup = launchStarted(DialogVideoProfile.class);
        popup.findViewById(R.id.ID_BN_PRO_LIKE).performClick();
        Host.waitFor(() -> "1".equals(text(popup.getWindow().getDecorView(), R.id.tv_ulike)));
        popup.findViewById(R.id.ID_RL_PRO_CLOSE).performClick();
        await(l -> http().setUserLike(MainApplication.GetUserID(), fav2Id, l));
        main.findViewById(R.id.iv_menu).performClick();
        ListView favs = main.findViewById(R.id.lsv_popularity);
        drawUntil(main, () -> favs.getAdapter().getCount() == 2);
        assertEquals(fav, text(row(favs, 0), R.id.tv_name));
        View delete = row(favs, 0).findViewById(R.id.tv_delete);
        delete.performClick();
        // After the double tap, exactly one row is removed. Deleting the last row shows the empty
        // notice.
        delete.performClick(); // tapped twice before the answer: the server deletes one, refuses the other
        Host.idle(1000);
        assertEquals(1, favs.getAdapter().getCount());
        assertEquals(fav2, text(row(favs, 0), R.id.tv_name));
        row(favs, 0).findViewById(R.id.tv_delete).performClick();
        Host.waitFor(() -> favs.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lly_popularity_empty).getVisibility());
        // Closing and reopening the drawer must not bring the deleted favourites back.
        main.drawerLayout.closeDrawer(main.drawerView);
        drawUntil(main, () -> !main.drawerLayout.isDrawerVisible(main.drawerView));
        main.findViewById(R.id.iv_menu).performClick();
        drawUntil(main, () -> main.drawerLayout.isDrawerOpen(main.drawerView));
        Host.idle(1000);
        assertEquals(0, favs.getAdapter().getCount());
    }

    // ---- helpers ----

    private static String tag() {
        // The first six characters of a random UUID, for example "3f9a1c", used as a name suffix.
        return UUID.randomUUID().toString().substring(0, 6);
    }

    private static Fragment fragment(MainActivity main, int id) {
        return main.getSupportFragmentManager().findFragmentById(id);
    }

    private static ChatRoomListItem room(ListView rooms, int position) {
        return (ChatRoomListItem) rooms.getAdapter().getItem(position);
    }

    /**
     * Counts rooms whose read_count view is visible, building each row through the adapter.
     */
    private static int unreadBadges(ListView rooms) {
        int shown = 0;
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            if (row(rooms, i).findViewById(R.id.read_count).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    /** The nicknames the live list shows, three to a row. */
    private static List<String> liveNames(ListView list) {
        // Each row has three slots, and hidden slots are skipped. For example, 16 names fill five
        // full rows plus one row with a single visible slot.
        int[] slots = {R.id.ll_Item_1, R.id.ll_Item_2, R.id.ll_Item_3};
        int[] names = {R.id.tv_Item_NickName_1, R.id.tv_Item_NickName_2, R.id.tv_Item_NickName_3};
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            for (int s = 0; s < 3; s++) {
                if (row.findViewById(slots[s]).getVisibility() == View.VISIBLE) shown.add(text(row, names[s]));
            }
        }
        return shown;
    }

    /**
     * Draws the screen frame after frame until the condition holds, as the display does: Host.idle
     * runs the looper but draws nothing, and the drawer only slides while frames are drawn.
     */
    private static void drawUntil(Activity activity, BooleanSupplier condition) {
        // One bitmap the size of the decor view serves as the canvas for every frame. The view
        // must already have a non-zero size, since createBitmap rejects a zero width or height.
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Host.waitFor(() -> {
            root.draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last row scrolls it into view, which is where the list asks for its next
        // page; the idle lets that answer arrive.
        list.setSelection(list.getAdapter().getCount() - 1);
        Host.idle(400);
    }

    /**
     * Returns the first post by the given sex that isn't the logged-in user's own, so the message
     * goes to someone else; throws when there is none.
     */
    private static int firstPostBy(ListView posts, String sex) {
        for (int i = 0; i < posts.getAdapter().getCount(); i++) {
            CommunityListItem post = (CommunityListItem) posts.getAdapter().getItem(i);
            if (sex.equals(post.getSex()) && !post.getUserid().equals(MainApplication.GetUserID())) return i;
        }
        throw new AssertionError("no post by " + sex);
    }

    /**
     * Returns the first post whose author has the nickname, or throws.
     */
    private static int postBy(ListView posts, String nickname) {
        for (int i = 0; i < posts.getAdapter().getCount(); i++) {
            if (nickname.equals(((CommunityListItem) posts.getAdapter().getItem(i)).getNickName())) return i;
        }
        throw new AssertionError("no post by " + nickname);
    }

    private static List<String> nicknames(List<RankingListItem> items) {
        List<String> l = new ArrayList<>();
        for (RankingListItem item : items) l.add(item.getNickName());
        return l;
    }

    /** Presses OK on the confirmation the app shows. */
    private static void confirm() {
        // Takes the latest dialog to be the app's confirmation and presses its btn_confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }
}
