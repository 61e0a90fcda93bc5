package com.syvanor.jellycam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.user.LoginActivity;
import com.syvanor.jellycam.commonlib.Common;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import stub.host.Host;

/** Every test runs the real app under Robolectric against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() throws Exception {
        Host.startServers();
    }

    /** A user registered through the backend stand-in's own API; returns the user id. */
    protected static String otherUser(String nickname, String sex) {
        return Host.backend.registerUser(Common.APPID + UUID.randomUUID(), nickname, sex, "25", "us");
    }

    /**
     * Registers this device's user at the backend, then lets the real start-up chain log in:
     * returns the main screen that LoginActivity opens.
     */
    protected static MainActivity loginAsNewUser(String nickname, String sex) {
        String adid = UUID.randomUUID().toString();
        MainApplication.setGoogleADID(adid);
        MainApplication.setAllowPermission();
        Host.backend.registerUser(Common.APPID + adid, nickname, sex, "25", "kr");
        Host.launch(LoginActivity.class, new Intent());
        Host.waitFor(() -> MainActivity.class.getName().equals(peekStarted()));
        MainActivity main = (MainActivity) Host.launchNextStarted();
        Host.idle(600);
        return main;
    }

    /** Waits for the app to start one of these activities (others, e.g. popup notices, are passed over). */
    protected static Intent awaitStarted(Class<?>... wanted) {
        Intent[] found = {null};
        Host.waitFor(() -> {
            for (Intent i = Host.nextStarted(); i != null; i = Host.nextStarted()) {
                for (Class<?> c : wanted) {
                    if (c.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        return true;
                    }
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
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String peekStarted() {
        Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
