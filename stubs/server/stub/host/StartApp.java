// Stand-in for starting the app on a device: the backend and room server stand-ins, then the
// manifest's launcher activity under Robolectric with the real MainApplication; the start-up chain
// runs, and the activity on screen is printed and saved as target/start.png.
// Run: mvn -q test -Dtest=StartApp
package stub.host;

import android.app.Activity;
import android.content.Intent;

import com.syvanor.jellycam.activity.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServers();
        System.out.println("backend " + Host.backend.url() + ", room server " + Host.rooms.url());
        Activity onScreen = Host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.idle(3000);
        for (Activity next = Host.launchNextStarted(); next != null; next = Host.launchNextStarted()) {
            onScreen = next;
            Host.idle(3000);
        }
        System.out.println("on screen: " + onScreen.getClass().getName());
        System.out.println("screenshot: " + Host.screenshot(onScreen, "target/start.png").getAbsolutePath());
    }
}
