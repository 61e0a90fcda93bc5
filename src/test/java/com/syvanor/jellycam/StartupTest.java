/*
 * Checks the first run of LoginActivity, from the permission panel to the sign-up form, and that a
 * newly registered user reaches MainActivity showing the point balance the backend holds.
 */
package com.syvanor.jellycam;

import android.content.Intent;
import android.view.View;

import android.widget.TextView;

import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.user.LoginActivity;
import com.syvanor.jellycam.commonlib.HttpService;

import org.junit.Test;

import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest extends AppTest {

    @Test
    public void startUpChainShowsPermissionPanelThenSignUpForm() {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        Host.waitFor(() -> login.findViewById(R.id.lly_permission).getVisibility() == View.VISIBLE);
        // Ticks both policy boxes, confirms, and grants whatever the activity requested; after
        // that the sign-up layout must replace the panel.
        login.findViewById(R.id.iv_policy1).performClick();
        login.findViewById(R.id.iv_policy2).performClick();
        login.findViewById(R.id.tv_permission_ok).performClick();
        Host.grantRequestedPermissions(login);
        Host.waitFor(() -> login.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.lly_permission).getVisibility());
    }

    @Test
    public void registeredUserIsLoggedIntoTheMainScreenWithPoints() {
        MainActivity main = loginAsNewUser("loginuser", "m");
        assertEquals("loginuser", MainApplication.GetUserNickName());
        // Commas are stripped because the balance is shown with thousands separators, so 1,000 on
        // screen compares as 1000.
        String shown = ((TextView) main.findViewById(R.id.tv_point)).getText().toString().replace(",", "");
        assertEquals(String.valueOf(Host.backend.points(MainApplication.GetUserID())), shown);
        System.clearProperty("jellycam.server"); // without the setting, the app talks to its own server over TLS
        assertTrue(HttpService.HTTP_DOMAIN().startsWith("https://"));
    }
}
