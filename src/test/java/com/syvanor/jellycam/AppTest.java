package com.syvanor.jellycam;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.activity.user.LoginActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import stub.host.Host;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Every test runs the real app under Robolectric against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() throws Exception {
        // Runs before every test, so each test starts with the servers up.
        Host.startServers();
    }

    /** A user registered through the backend stand-in's own API; returns the user id. */
    protected static String otherUser(String nickname, String sex) {
        // The random UUID makes a new account on every call, so users never carry over between
        // tests.
        return Host.backend.registerUser(Common.APPID + UUID.randomUUID(), nickname, sex, "25", "us");
    }

    /**
     * Registers this device's user at the backend, then lets the real start-up chain log in:
     * returns the main screen that LoginActivity opens.
     */
    protected static MainActivity loginAsNewUser(String nickname, String sex) {
        // A fresh ad id per call gives every login its own account.
        String adid = UUID.randomUUID().toString();
        MainApplication.setGoogleADID(adid);
        MainApplication.setAllowPermission();
        // Registered under APPID plus the ad id set above, the same id the start-up chain is
        // given.
        Host.backend.registerUser(Common.APPID + adid, nickname, sex, "25", "kr");
        Host.launch(LoginActivity.class, new Intent());
        // Only peeks, so the start stays queued for launchNextStarted to take.
        Host.waitFor(() -> MainActivity.class.getName().equals(peekStarted()));
        MainActivity main = (MainActivity) Host.launchNextStarted();
        // Lets the main screen's first requests finish before the test touches it.
        Host.idle(600);
        return main;
    }

    /** Waits for the app to start one of these activities (others, e.g. popup notices, are passed over). */
    protected static Intent awaitStarted(Class<?>... wanted) {
        return awaitStarted(i -> {
            for (Class<?> c : wanted) if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return true;
            return false;
        });
    }

    /** Waits for an activity start that matches, passing over the others. */
    protected static Intent awaitStarted(Predicate<Intent> wanted) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = {null};
        Host.waitFor(() -> {
            // Drains the started-activity queue: every start that does not match is consumed and
            // lost to later waits.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static <T extends Activity> T launchStarted(Class<T> wanted) {
        return Host.launch(wanted, awaitStarted(wanted));
    }

    /** The row view the list's adapter makes for a position. */
    protected static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each call, apart from what the
        // list shows on screen.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    protected static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The chat screen with the peer, once the peer's profile is loaded. */
    protected static ChatContentsViewActivity openChat(String peerId, String peerNickname) {
        ChatContentsViewActivity chat = Host.launch(ChatContentsViewActivity.class, new Intent().putExtra("calluserid", peerId));
        Host.waitFor(() -> peerNickname.equals(text(chat, R.id.tv_Name)));
        Host.idle(500);
        return chat;
    }

    /** Points the app at a port where no server listens, so its requests fail to connect. */
    protected static void serverDown() throws IOException {
        // Port 0 takes a free port; closing the socket leaves it with no listener, so connections
        // are refused.
        try (ServerSocket gone = new ServerSocket(0)) {
            HttpService.BASE_URL = "http://127.0.0.1:" + gone.getLocalPort() + "/apiv1/";
        }
    }

    /**
     * Answers the gallery pick the activity asked for with an image of a newer Android's gallery:
     * "nopath" has no file path in the legacy data column, "gone" has no row. No crop may follow.
     */
    protected static void answerPickWith(Activity activity, String image) {
        // Registers the provider under the authority the picked URIs below point to.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        Intent pick = awaitStarted(i -> Intent.ACTION_PICK.equals(i.getAction()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/" + image)));
        // Drains every start left after the result; none of them may be a crop.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals("com.android.camera.action.CROP", i.getAction());
        }
    }

    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the requested projection, so the one row's values are all null,
            // including the file path column.
            MatrixCursor rows = new MatrixCursor(projection);
            // A path ending in "gone" gives an empty cursor, as if the image had no row.
            if (!uri.getPath().endsWith("gone")) rows.addRow(new Object[projection.length]);
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The app's own client, as another phone would use it. */
    protected static HttpService http() {
        return new HttpService(RuntimeEnvironment.getApplication(), "");
    }

    /** Sends one request through the app's HttpService and waits for its answer. */
    protected static void await(Consumer<HttpService.ResponseListener> request) {
        // The listener ignores success and body, so a failed request also counts as done.
        boolean[] done = {false};
        request.accept((ok, body) -> done[0] = true);
        Host.waitFor(() -> done[0]);
    }

    /** The view showing exactly this word (views the layout gives no id). */
    protected static View viewWithText(Activity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the loop below keeps only
        // exact matches.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (word.equals(text(v))) return v;
        throw new AssertionError("no view shows " + word);
    }

    /** What the backend logged under the kind with key = value. */
    protected static List<Map<String, String>> recordsOf(String kind, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        // Records without the key never match, because value.equals(null) is false.
        for (Map<String, String> r : Host.backend.records(kind)) if (value.equals(r.get(key))) out.add(r);
        return out;
    }

    private static String peekStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // Null both when nothing is queued and when the intent names no component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
