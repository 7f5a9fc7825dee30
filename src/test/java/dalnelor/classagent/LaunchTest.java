/*
 * Checks that the package's launch intent opens the login screen in its starting state: login
 * button present, server button gone, progress spinner hidden, logo sized for the screen density.
 */
package dalnelor.classagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalnelor.classagent.keystore.StandInKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensLoginScreen() {
        // Installed before setup() so the login activity's creation runs with
        // StandInKeyStoreProvider in place.
        StandInKeyStoreProvider.install();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dalnelor.classagent");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull((Button) login.findViewById(R.id.loginBtn));
        assertEquals(View.GONE, login.findViewById(R.id.serverBtn).getVisibility());
        assertEquals(View.INVISIBLE, ((ProgressBar) login.findViewById(R.id.notify)).getVisibility());
        ImageView logo = login.findViewById(R.id.imageView);
        // The logo is 120dp in pixels, with the cast truncating. At density 1.5 that is (int)
        // 180.0 = 180 px.
        assertEquals((int) (120 * login.getResources().getDisplayMetrics().density), logo.getLayoutParams().height);
    }
}
