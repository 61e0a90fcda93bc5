/*
 * Drives real activities under Robolectric and checks the outcome at the backend. The check goes
 * either through backendProfile, which asks the app's own HttpService for a user's profile, or
 * through records that Host.backend keeps, such as referrer and crash entries. Screens the forms
 * start, namely DialogDropDown and the image capture and crop apps, are answered by hand. The
 * helpers find the recorded start, launch or play the other side, and feed its result back to the
 * form with receiveResult against the same request. Sign-up tests begin from openSignUpForm as an
 * unknown device, while the others begin from loginAsNewUser.
 */
package com.syvanor.jellycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.more.Setting2Activity;
import com.syvanor.jellycam.activity.more.WebViewActivity;
import com.syvanor.jellycam.activity.user.LoginActivity;
import com.syvanor.jellycam.activity.user.SettingActivity;
import com.syvanor.jellycam.commonlib.AndroidBridge;
import com.syvanor.jellycam.commonlib.ConnReceiver;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;
import com.syvanor.jellycam.dialog.DialogDropDown;
import com.syvanor.jellycam.dialog.DialogUserBlock;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 4, 22-27: sign-up, terms pages, settings, profile edit, referrer, connectivity, crash report, user block. */
public class UserJobsTest extends AppTest {

    /**
     * Suffix of every age label in the drop-down and of the age field's text; the backend keeps
     * only the number, so "27" + AGE is picked and "27" is read back.
     */
    private static final String AGE = " years old";

    // ---- job 2: sign-up ----

    @Test
    public void signUpFormRegistersTheUserWithAgeMessageAndPhoto() throws Exception {
        LoginActivity login = openSignUpForm();
        // A two-letter nickname is too short, so the first click must only produce the
        // nickname_input_3min toast.
        fillForm(login, "ab");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.nickname_input_3min), ShadowToast.getTextOfLatestToast());

        // Photo dialog item 0 is answered first with "nopath" and then with "gone"; the photo
        // itself is only checked after the item 1 path below.
        for (String image : new String[]{"nopath", "gone"}) {
            login.findViewById(R.id.imgProfile).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            answerPickWith(login, image);
        }
        login.findViewById(R.id.imgProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 starts an image capture and then a crop, and each is answered with a real picture
        // written where the request asked.
        answerWithPicture(login, MediaStore.ACTION_IMAGE_CAPTURE);
        answerWithPicture(login, "com.android.camera.action.CROP");
        ImageView photo = login.findViewById(R.id.imgProfile);
        // The drawable from before the crop result is kept, so the wait ends only once the form
        // shows a different one.
        Drawable before = photo.getDrawable();
        Host.waitFor(() -> photo.getDrawable() != before);

        // The nickname comes from the clock, for example new48213, so repeated runs against the
        // same backend register different names.
        String nick = "new" + (System.nanoTime() % 100000);
        ((EditText) login.findViewById(R.id.editNickName)).setText(nick);
        login.findViewById(R.id.btn_login).performClick();
        awaitStarted(MainActivity.class);
        // The saved profile must hold what fillForm picked: age 27, the chosen message and an
        // image path under /upload/.
        JSONObject me = backendProfile(MainApplication.GetUserID());
        assertEquals(nick, me.getString("nickname"));
        assertEquals("27", me.getString("age"));
        assertEquals("Let's have a video chat.", me.getString("profile_msg"));
        assertTrue(me.getString("profile_img_url").contains("/upload/"));
    }

    // ---- job 4: terms and policy pages ----

    @Test
    public void termsPageLoadsFromTheBackendAndItsBridgeClosesTheScreen() throws Exception {
        LoginActivity login = openSignUpForm();
        login.findViewById(R.id.tv_position_info).performClick();
        // The position info link must open WebViewActivity on the backend's policy page; that
        // start is only checked, not launched.
        assertEquals(HttpService.HTTP_DOMAIN() + "/web/policy.php", awaitStarted(WebViewActivity.class).getStringExtra("URL"));
        login.findViewById(R.id.tv_use_terms).performClick();
        // The terms link's start is launched so that its title and its JavaScript bridge can be
        // inspected.
        WebViewActivity page = Host.launch(WebViewActivity.class, awaitStarted(WebViewActivity.class));
        assertEquals("Terms and Conditions", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView web = page.findViewById(R.id.wb_content);
        // The page exposes AndroidBridge to JavaScript under the name android; close is called
        // from a separate thread, as page script would call it, and Host.idle lets the main looper
        // run whatever it posted.
        AndroidBridge bridge = (AndroidBridge) shadowOf(web).getJavascriptInterface("android");
        Thread js = new Thread(bridge::close);
        js.start();
        js.join();
        Host.idle(100);
        assertTrue(page.isFinishing());
    }

    // ---- job 22: settings ----

    @Test
    public void settingsStoreAlertsTurnVideoOffAtTheBackendAndLeave() throws Exception {
        MainActivity main = loginAsNewUser("settinguser", "m");
        String id = MainApplication.GetUserID();
        main.findViewById(R.id.btn_setting).performClick();
        Setting2Activity settings = Host.launch(Setting2Activity.class, awaitStarted(Setting2Activity.class));
        CheckBox alert = settings.findViewById(R.id.cb_Alert), sound = settings.findViewById(R.id.cb_Sound);
        // Clicking alerts turns them off, which must uncheck and disable the sound box and store
        // "0" under sound in the setting preferences.
        alert.performClick();
        assertFalse(sound.isChecked() || sound.isEnabled());
        assertEquals("0", settings.getSharedPreferences("setting", 0).getString("sound", ""));

        CheckBox video = settings.findViewById(R.id.cb_Video);
        video.performClick();
        // The wait holds until MainApplication reports "n"; after that the backend profile and the
        // box must agree.
        Host.waitFor(() -> "n".equals(MainApplication.GetUserVideoAllow()));
        assertEquals("n", backendProfile(id).getString("allow_video"));
        assertFalse(video.isChecked());

        // Deleting the account asks through ConfirmCustomDialog; confirming must bring back
        // LoginActivity, and the backend then answers the profile request with msg nouser.
        settings.findViewById(R.id.tv_delete_account).performClick();
        ConfirmCustomDialog confirm = (ConfirmCustomDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        LoginActivity relaunched = Host.launch(LoginActivity.class, awaitStarted(LoginActivity.class));
        Host.waitFor(() -> relaunched.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        assertEquals("nouser", backendProfile(id).getString("msg"));
    }

    // ---- job 23: profile edit ----

    @Test
    public void profileEditSavesTheNewAgeAndMessageAtTheBackend() throws Exception {
        MainActivity main = loginAsNewUser("editor", "f");
        main.findViewById(R.id.btn_profile_edit).performClick();
        SettingActivity edit = Host.launch(SettingActivity.class, awaitStarted(SettingActivity.class));
        EditText nick = edit.findViewById(R.id.editNickName);
        // The test waits for the nickname to appear before reading the age, which must show "25" +
        // AGE for this new user.
        Host.waitFor(() -> "editor".equals(nick.getText().toString()));
        assertEquals("25" + AGE, ((EditText) edit.findViewById(R.id.et_Age)).getText().toString());
        edit.findViewById(R.id.imgProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerPickWith(edit, "nopath");

        // The new age and message are picked through the drop-down, and tv_Send must finish the
        // screen once the edit is saved.
        edit.findViewById(R.id.et_Age).performClick();
        pick(edit, "31" + AGE);
        edit.findViewById(R.id.et_ProfileMsg).performClick();
        pick(edit, "I like music and movies.");
        edit.findViewById(R.id.tv_Send).performClick();
        Host.waitFor(edit::isFinishing);
        // Both the backend and MainApplication's own value must show the new age of 31.
        JSONObject me = backendProfile(MainApplication.GetUserID());
        assertEquals("31", me.getString("age"));
        assertEquals("I like music and movies.", me.getString("profile_msg"));
        assertEquals("31", MainApplication.GetUserAge());
    }

    // ---- job 24: install referrer ----

    @Test
    public void installReferrerBroadcastIsRecordedAtTheBackendAndKept() {
        // A random UUID inside the referrer makes it unique, so a record left by an earlier run
        // cannot satisfy the check.
        String referrer = "utm_source=partner" + UUID.randomUUID() + "&utm_medium=banner";
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Once the referrer is stored under PREF_PID, the backend's referrer records are searched
        // for one whose pid matches it.
        Host.waitFor(() -> referrer.equals(new PreferenceMgr(app()).getValue("PREF_PID", "")));
        boolean recorded = false;
        for (Map<String, String> r : Host.backend.records("referrer")) recorded |= referrer.equals(r.get("pid"));
        assertTrue(recorded);
    }

    // ---- job 25: connectivity log ----

    /** The manifest registers ConnReceiver for the change; it only logs through DLog (off outside debug builds), so it must take the change with and without a network. */
    @Test
    public void connectivityChangeIsReceivedWithAndWithoutANetwork() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The manifest wiring is checked first, since the broadcasts below only reach receivers
        // registered for this action.
        assertTrue(shadowOf(app()).getReceiversForIntent(change).stream().anyMatch(r -> r instanceof ConnReceiver));
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is set by reflection to WIFI, the name NetworkInfo.getTypeName returns.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app().sendBroadcast(change);
        Host.idle(50);
        // A null active network is the no-network case; no assertion follows either broadcast, so
        // the check is only that both are handled without an error.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(change);
        Host.idle(50);
    }

    // ---- job 26: crash report ----

    @Test
    public void uncaughtExceptionIsSentToTheBackendAsACrashLog() throws Exception {
        loginAsNewUser("crashuser", "m");
        // The private mUncaughtExceptionHandler field is set, through reflection, to a handler
        // that ignores whatever exception it is given.
        Field next = MainApplication.class.getDeclaredField("mUncaughtExceptionHandler");
        next.setAccessible(true);
        next.set(app(), (Thread.UncaughtExceptionHandler) (t, e) -> { });
        // A unique marker in the exception message lets crashLog pick this crash out of all the
        // backend's crash records.
        String marker = "crash-" + UUID.randomUUID();
        // The thread dies with the exception uncaught; join returns once it has, and the wait
        // below polls the backend until the report is there.
        Thread crashing = new Thread(() -> { throw new IllegalStateException(marker); });
        crashing.start();
        crashing.join();
        Host.waitFor(() -> crashLog(marker) != null);
        // The crash report must carry the logged-in user's id.
        assertEquals(MainApplication.GetUserID(), crashLog(marker).get("id"));
    }

    // ---- job 27: blocked user notice ----

    @Test
    public void blockedUserIsToldByPushAndRefusedAtTheNextStart() {
        loginAsNewUser("blockeduser", "m");
        String id = MainApplication.GetUserID();
        Host.backend.blockUser(id);
        // Exactly one push, the block notice, must be pending for the user after the backend
        // block.
        assertEquals(1, Host.deliverPushes(id, true));
        Activity notice = Host.launch(DialogUserBlock.class, awaitStarted(DialogUserBlock.class));
        notice.findViewById(R.id.tv_Button).performClick();
        assertTrue(notice.isFinishing());

        // A new start of LoginActivity must refuse the blocked account with an alert whose
        // positive button finishes the login screen.
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This account has been blocked by the operator.", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertTrue(login.isFinishing());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new device (its own advertising id, permissions allowed) that the backend does not know yet. */
    private static LoginActivity openSignUpForm() {
        // A random advertising id gives a device the backend has never seen, and both statics are
        // set before LoginActivity is launched.
        MainApplication.setGoogleADID(UUID.randomUUID().toString());
        MainApplication.setAllowPermission();
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        Host.waitFor(() -> login.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Agrees to the terms, types the nickname, picks male, age 27 and the second message. */
    private static void fillForm(LoginActivity login, String nickname) {
        ((CheckBox) login.findViewById(R.id.check_terms)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.check_location)).setChecked(true);
        ((EditText) login.findViewById(R.id.editNickName)).setText(nickname);
        // The age and message fields each open a DialogDropDown, which pick answers by exact
        // label.
        login.findViewById(R.id.sexmale).performClick();
        login.findViewById(R.id.et_Age).performClick();
        pick(login, "27" + AGE);
        login.findViewById(R.id.et_Msg).performClick();
        pick(login, "Let's have a video chat.");
    }

    /** The drop-down the form opened: the user taps the row with this label, its result goes back. */
    private static void pick(Activity form, String label) {
        // The drop-down's request is taken from the recorded starts and launched, so its result
        // can later be returned to the form for that same request.
        Intent request = awaitStarted(DialogDropDown.class);
        DialogDropDown dropDown = Host.launch(DialogDropDown.class, request);
        LinearLayout rows = dropDown.findViewById(R.id.ll_ItemList);
        // The label must equal a row's tv_ItemName text exactly, for example "27 years old" for
        // pick(login, "27" + AGE); each matching row is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.tv_ItemName)).getText().toString())) {
                row.findViewById(R.id.ll_Item).performClick();
            }
        }
        assertTrue(dropDown.isFinishing());
        // The drop-down's result code and intent are handed back to the form as the result of this
        // request.
        shadowOf(form).receiveResult(request, shadowOf(dropDown).getResultCode(), shadowOf(dropDown).getResultIntent());
    }

    /** The camera or crop app the form started writes a picture where it was told, and answers OK. */
    private static void answerWithPicture(Activity form, String action) throws IOException {
        // Finds the recorded start whose action matches, here ACTION_IMAGE_CAPTURE or the crop
        // action.
        Intent request = awaitStarted(i -> action.equals(i.getAction()));
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is downloaded from the backend's /img/x.png and written to the path of the
        // request's EXTRA_OUTPUT Uri; the OK result carries no data intent.
        try (InputStream in = new URL(Host.backend.url() + "/img/x.png").openStream();
             FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            in.transferTo(out);
        }
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** What the backend now says about a user, asked through the app's own HttpService. */
    private static JSONObject backendProfile(String id) throws Exception {
        // getProfileInfo answers through a callback, so the reply is caught in an AtomicReference
        // and waited for; the ok flag is ignored, so a failure reply such as msg nouser is still
        // parsed and returned.
        AtomicReference<String> reply = new AtomicReference<>();
        http().getProfileInfo(id, (ok, message) -> reply.set(message));
        Host.waitFor(() -> reply.get() != null);
        return new JSONObject(reply.get());
    }

    private static Map<String, String> crashLog(String marker) {
        // Returns the first crash record whose log text contains the marker, or null while there
        // is none, which is the condition the wait polls on.
        List<Map<String, String>> logs = Host.backend.records("crash");
        for (Map<String, String> log : logs) {
            if (log.get("log") != null && log.get("log").contains(marker)) return log;
        }
        return null;
    }
}
