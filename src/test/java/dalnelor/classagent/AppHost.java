package dalnelor.classagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import dalnelor.classagent.keystore.StandInKeyStoreProvider;
import dalnelor.classagent.server.StandInServer;

/**
 * The host's part in the tests: the stand-in server and keystore, running the recorded
 * AppWebService intents, and the browser that signs an agent in.
 */
public abstract class AppHost {
    protected StandInServer server;

    @Before
    public void startHost() {
        StandInKeyStoreProvider.install();
        server = new StandInServer(0, 30 * 60 * 1000L);
        server.start();
        System.setProperty("classagent.server", server.baseUrl());
        User.setUser(new User());
        VolunteerConstants.debug = false;
        VolunteerConstants.isUpdateRequired = false;
    }

    @After
    public void stopHost() {
        server.stop();
        System.clearProperty("classagent.server");
    }

    /** Runs every recorded service intent, delivering each reply, until none is left. */
    protected static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        for (Intent next = app.getNextStartedService(); next != null; next = app.getNextStartedService()) {
            AppWebService service = Robolectric.buildService(AppWebService.class, next).create().get();
            service.onHandleIntent(next);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ActivityController<LoginActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dalnelor.classagent");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        runServices();
        return login;
    }

    /** Plays the browser: opens the sign-in page the app launched and posts the agent's email. */
    protected static void signIn(ActivityController<LoginActivity> login, String email) throws Exception {
        login.get().findViewById(R.id.loginBtn).performClick();
        Intent page = shadowOf(login.get()).getNextStartedActivity();
        HttpURLConnection conn = (HttpURLConnection) new URL(page.getData().toString()).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("email=" + email).getBytes(StandardCharsets.UTF_8));
        }
        String redirect = conn.getHeaderField("Location");
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        runServices();
    }

    /** Builds and starts the activity that the given one asked to start last. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, started).setup();
    }
}
