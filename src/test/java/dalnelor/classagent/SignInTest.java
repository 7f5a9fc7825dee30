/*
 * Robolectric tests of the login screen's flows: the version check, signing in, the hidden server
 * selector and the EULA screen. Each test starts LoginActivity through inherited AppHost helpers
 * and changes or reads the in-memory server's JSON through server.data(). It calls runServices()
 * before any assertion that depends on a server reply. Results are read from Robolectric shadows:
 * the latest AlertDialog or PopupWindow, and the activities started. getNextStartedActivity
 * removes the intent it returns, so a second call sees only a later start.
 */
package dalnelor.classagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, sign in, the debug server selector, the EULA. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHost {

    @Test
    public void startAsksCriticalVersionAndAlertsWhenTooOld() {
        ActivityController<LoginActivity> login = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The minimum is raised only after the first launch showed no dialog, so the alert checked
        // below can only come from the request made when the activity resumes.
        server.data().addProperty("minimumVersion", "2.4");
        login.pause().resume();
        runServices();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Version 2.4 or later is required"));
        // The static flag is expected to stay set once the app has learned that the installed
        // version is below the minimum.
        assertTrue(VolunteerConstants.isUpdateRequired);
    }

    @Test
    public void signInOpensTabsWithBrandingOrEula() throws Exception {
        ActivityController<LoginActivity> login = launch();
        signIn(login, "ann.agent@example.org");
        // The login reply carries the user's eula flag (see ServerState.login); this account is
        // expected to have agreed already, so the tab screen starts.
        assertEquals(ClassAgentTabActivity.class.getName(),
                shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        // The static colours are expected to be parsed from the primaryColor and secondaryColor
        // fields that ServerState.login copies from the client into its reply.
        assertEquals(Color.parseColor("#1f4e79"), LoginActivity.primaryColor);
        assertEquals(Color.parseColor("#f2a900"), LoginActivity.secondaryColor);

        // This account is expected not to have agreed yet, so the same login path starts the EULA
        // screen instead of the tabs.
        signIn(login, "ben.newcomer@example.org");
        assertEquals(EulaActivity.class.getName(),
                shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownTokenShowsLoginError() {
        ActivityController<LoginActivity> login = launch();
        // A deep link whose token the server does not recognise is expected to fail the login
        // rather than sign anyone in.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dalnelor.classagent://auth_success?token=forged")));
        runServices();
        assertEquals("There was an error trying to log in, please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A null here proves the failed login opened no screen behind the error dialog.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }

    @Test
    public void tenLogoTapsShowServerSelector() {
        LoginActivity login = launch().get();
        Button serverBtn = login.findViewById(R.id.serverBtn);
        // Nine taps must leave the button hidden and the tenth must reveal it, which pins the
        // threshold at exactly ten.
        for (int i = 0; i < 9; i++) {
            login.findViewById(R.id.imageView).performClick();
        }
        assertEquals(View.GONE, serverBtn.getVisibility());
        login.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, serverBtn.getVisibility());

        serverBtn.performClick();
        // The selector is a PopupWindow rather than a dialog, so it is fetched from the
        // application's shadow.
        PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
        ((RadioButton) popup.getContentView().findViewById(R.id.test)).setChecked(true);
        popup.getContentView().findViewById(R.id.serverSubmitBtn).performClick();
        // The button's label reflects the database chosen in the popup.
        assertEquals("Selected DB: TEST", serverBtn.getText().toString());
        assertTrue(!popup.isShowing());
    }

    @Test
    public void eulaAgreeRecordsItAndDeclineReturnsToLogin() throws Exception {
        ActivityController<LoginActivity> login = launch();
        signIn(login, "ben.newcomer@example.org");
        EulaActivity eula = next(login.get(), EulaActivity.class).get();

        eula.findViewById(R.id.eulaAgreeButton).performClick();
        // The tab screen waits for the server to record the agreement.
        assertNull(shadowOf(eula).getNextStartedActivity());
        runServices();
        assertTrue(server.data().getAsJsonObject("users").getAsJsonObject("ben.newcomer@example.org").get("eula").getAsBoolean());
        // The reply reached EulaListener, which opens the tab screen, once.
        assertEquals(ClassAgentTabActivity.class.getName(),
                shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(eula).getNextStartedActivity());

        eula.findViewById(R.id.eulaDoNotAgreeButton).performClick();
        AlertDialog declined = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eula Declined", shadowOf(declined).getTitle().toString());
        // Confirming the decline should finish the EULA activity, which returns the user to the
        // login screen beneath it.
        declined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(eula.isFinishing());
    }
}
